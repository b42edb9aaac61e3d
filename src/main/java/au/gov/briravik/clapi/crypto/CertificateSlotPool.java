package au.gov.briravik.clapi.crypto;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Shared slot pool for the whole process; acquire and release lock on this class.
 */
class CertificateSlotPool
{
	private static List pool = Collections.synchronizedList(new LinkedList());

	static
	{
		// Preallocates ten slots with one-byte keys 0 to 9.
		for (int i = 0; i < 10; i++) {
			byte[] cert = new byte[1];
			cert[0] = (byte) i;
			CertificateSlot bucket = new CertificateSlot(cert);
			pool.add(bucket);
		}
	}

	/**
	 * Takes the slot with the given key out of the pool, or any free slot
	 * if none matches.
	 * @param cert the key of the wanted slot, may be null
	 * @return A certificate slot
	 */
	public static synchronized CertificateSlot acquire(byte[] cert)
	{
		// try to locate existing slot
		if (cert != null) {
			for (Iterator it = pool.iterator(); it.hasNext();) {
				CertificateSlot bucket= (CertificateSlot) it.next();
				// Keys are compared by content. A matching slot is removed from the pool and
				// marked in use.
				if (Arrays.equals(cert, bucket.key)) {
					pool.remove(bucket);
					bucket.inUse = true;
					return bucket;
				}
			} 
		}
		// slot not found, get from pool
		int index = pool.size() - 1;
		
		if (index < 0) {
			// pool is empty, allocate a new slot
			cert = new byte[1];
			cert[0] = 1;
			return new CertificateSlot(cert);
		} else {
			CertificateSlot bucket = (CertificateSlot) pool.get(index);
			pool.remove(index);
			return bucket;
		}
	}
	
	public static synchronized void release(CertificateSlot slot)
	{
		slot.inUse = false;
		pool.add(slot);
	}

}
