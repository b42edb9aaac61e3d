package au.gov.briravik.clapi.crypto;

import java.math.BigInteger;
import java.security.SignatureException;

/**
 * Implements the ASN.1 type:
 * <PRE>
 * DSAsignature ::= SEQUENCE (
 *   r INTEGER,
 *   s INTEGER
 * )
 * </PRE>
 */
class DsaSignatureData 
{
	private BigInteger r;
	private BigInteger s;

	/**
	 * Creates a new instance of the class from the supplied data.
	 * @param data	the DER-encoded DSAsignature structure
	 * @throws		SignatureException	if problems occur extracting the values from the data
	 */
	public DsaSignatureData(byte[] data) throws SignatureException
	{
		try {
			int index = 0;
			// Each byte is compared as a signed value, so the total length must be a single
			// short-form byte matching the bytes that follow; any total above 127 fails here.
			if(data[index++] != 0x30 || data[index++] != data.length - 2 || data[index++] != 0x02) {
				throw new SignatureException("Corrupted signature data");
			}
			byte length = data[index++];
			// Each integer is limited to 21 bytes of content.
			if (length > 21) {
				throw new SignatureException("Corrupted signature data");
			}
			byte[] r = new byte[length];
			for (int i = 0; i < length; i++) {
				r[i] = data[index++];
			}
			if(data[index++] != 0x02) {
				throw new SignatureException("Corrupted signature data");
			}
			length = data[index++];
			if (length > 21) {
				throw new SignatureException("Corrupted signature data");
			}
			byte[] s = new byte[length];
			for (int i = 0; i < length; i++) {
				s[i] = data[index++];
			}
			this.r = new BigInteger(r);
			this.s = new BigInteger(s);
			// Every byte must be consumed, and both values must be strictly positive, so trailing
			// data or a zero or negative r or s is rejected.
			if(index != data.length || this.r.signum() != 1 || this.s.signum() != 1) {
				throw new SignatureException("Corrupted signature data");
			}
		} catch(NullPointerException e) {
			throw new SignatureException("Corrupted signature data");
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new SignatureException("Corrupted signature data");
		}
	}
	/**
	 * Accepts only non-null, strictly positive r and s, the same rule the parsing constructor
	 * applies.
	 */
	public DsaSignatureData(BigInteger r, BigInteger s) throws SignatureException {
		if(r == null || s == null) {
			throw new SignatureException("Invalid signature");
		}
		if(r.signum() != 1 || s.signum() != 1) {
			throw new SignatureException("Invalid signature");
		}
		this.r = r;
		this.s = s;
	}

	/**
	 * Gets the value of the r integer.
	 * @return	the value of the r integer
	 */
	public BigInteger getR() {
		return r;
	}

	/**
	 * Gets the value of the s integer.
	 * @return	the value of the s integer
	 */
	public BigInteger getS() {
		return s;
	}

	/**
	 * Gets the DSAsignature structure data.
	 * @return	the DER-encoded DSAsignature structure
	 */
	public byte[] getData() {
		// toByteArray gives the minimal two's-complement form, adding a leading zero when the top
		// bit is set, so r = 128 encodes as 02 02 00 80 and stays positive.
		byte[] r = this.r.toByteArray();
		byte[] s = this.s.toByteArray();
		byte[] data = new byte[2 + 2 + r.length + 2 + s.length];
		int index = 0;
		data[index++] = 0x30;
		// Lengths are written as single short-form bytes, the same form the parsing constructor
		// reads back.
		data[index++] = (byte) (data.length - 2);
		data[index++] = 0x02;
		data[index++] = (byte) r.length;
		for (int i = 0; i < r.length; i++) {
			data[index++] = r[i];
		}
		data[index++] = 0x02;
		data[index++] = (byte) s.length;
		for (int i = 0; i < s.length; i++) {
			data[index++] = s[i];
		}
		return data;
	}
}
