package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.ASN1Interface;

/**
 * Identity-keyed chained hash table holding each object's VisitState. Buckets come from
 * getUniqueID, but a match also requires the very same key instance.
 */
final class NodeVisitTable {
    /**
     * The hash table data.
     */
    private transient NodeVisitTableEntry buckets[];
    /**
     * The total number of entries in the hash table.
     */
    private transient int count;
    /**
     * The table is rehashed when the number of entries reaches this threshold.
     */
    private int threshold;
    /**
     * The load factor for the NodeVisitTable.
     */
    private final float loadFactor;
    /**
     * Creates a new, empty NodeVisitTable with the default capacity.
     */
    NodeVisitTable()
    {
        loadFactor = 0.75F;
        buckets = new NodeVisitTableEntry[11];
        // 11 buckets at 0.75 load give a first threshold of 8 entries.
        threshold = (int)(11F * loadFactor);
    }
    
    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param	key	a key in the hashtable.
     * @return  the value to which the key is mapped in this hashtable; <code>null</code> if
     * 			the key is not mapped to any value in this hashtable.
     */
    public synchronized Object get(ASN1Interface key)
    {
        if(key == null)
        {
        	throw new IllegalArgumentException("ASN1Hashtable.get(ASN1Interface) - The supplied key is null.");
        }
        
        NodeVisitTableEntry tab[] = buckets;
    	// The hash is recomputed on every call. If getUniqueID changed since put, the entry lands
    	// in another bucket and is not found.
    	int hash = key.getUniqueID();
        // Masking off the sign bit keeps the modulo, and so the bucket index, non-negative for
        // negative IDs.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        
        for(NodeVisitTableEntry e = tab[index]; e != null; e = e.next)
        {
            if(e.hash == hash && key == e.key)
            {
                return e.value;
            }
        }

        return null;
    }

    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable. Neither the key nor the
     * value can be <code>null</code>.<p>
     *
     * The value can be retrieved by calling the <code>get</code> method
     * with a key that is equal to the original key.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     the previous value of the specified key in this hashtable,
     *             or <code>null</code> if it did not have one.
     * @exception  IllegalArgumentException  if the key or value is
     *               <code>null</code>.
     * @see     #get(ASN1Interface)
     */
    public synchronized Object put(ASN1Interface key, Object value)
    {
        if(key == null)
        {
        	throw new IllegalArgumentException("ASN1Hashtable.put(ASN1Interface, Object) - The supplied key is null.");
        }
        if(value == null)
        {
        	throw new IllegalArgumentException("ASN1Hashtable.put(ASN1Interface, Object) - The supplied value is null.");
        }

        NodeVisitTableEntry tab[] = buckets;
    	int hash = key.getUniqueID();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        
        NodeVisitTableEntry e = tab[index];
        
        // An existing key has its value replaced without growing the table or changing count.
        for(; e != null; e = e.next)
        {
            if(e.hash == hash && key == e.key)
            {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }

        // Growth is checked only when a new key is added. The bucket index is recomputed because
        // the table length changes.
        if(count >= threshold)
        {
            //Looks like we need to rehash
        	rehash();

            tab = buckets;
        	index = (hash & 0x7FFFFFFF) % tab.length;
        }

        // Creates the new entry.
        NodeVisitTableEntry newEntry = new NodeVisitTableEntry(hash, key, value, tab[index]);

        tab[index] = newEntry;
        count++;

        return null;
    }
    
    /**
     * Removes the key (and its corresponding value) from this
     * hashtable. This method does nothing if the key is not in the hashtable.
     *
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable,
     *          or <code>null</code> if the key did not have a mapping.
     */
    public synchronized Object remove(ASN1Interface key)
    {
    	if(key == null)
    	{
    		return null;
    	}
    	NodeVisitTableEntry tab[] = buckets;
    	int hash = key.getUniqueID();
    	
    	int index = (hash & 0x7FFFFFFF) % tab.length;
    	// Unlinks the first entry matching the key by identity and clears its value. A null key
    	// returns null.
    	NodeVisitTableEntry e = tab[index], prev = null;
    	
        for(; e != null; e = e.next)
        {
            if(e.hash == hash && key == e.key)
            {
                if(prev != null)
                {
                	prev.next = e.next;
                }
                else
                {
                	tab[index] = e.next;
                }
                
                Object oldValue = e.value;

                // Clear the removed entry's value
                
                e.value = null;

                return oldValue;
            }
            prev = e;
        }
        return null;
    }
    
    /**
     * Rehashes the contents of the ASN1Hashtable into a bigger ASN1Hashtable when the threashold
     * is exceeded.
     */
    private void rehash()
    {
        NodeVisitTableEntry oldTable[] = buckets;
        
        int oldCapacity = oldTable.length;
        // Capacity grows as 2n+1, 11 to 23 to 47, with the threshold following, e.g.
        // (int)(23*0.75) = 17.
        int newCapacity = oldCapacity * 2 + 1;
        
        NodeVisitTableEntry newTable[] = new NodeVisitTableEntry[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        buckets = newTable;
        // Entries are relinked into new chains in place using their stored hash, so no entry
        // objects are allocated.
        for(int i = oldCapacity ; i-- > 0 ;)
        {
            for(NodeVisitTableEntry old = oldTable[i] ; old != null ; )
            {
                NodeVisitTableEntry e = old;
                old = old.next;

                int index = (e.hash & 0x7FFFFFFF) % newCapacity;

                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }
}
