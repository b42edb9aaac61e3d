/*
 * Keeps, in order, the ByteArray snapshots that transforms record while a chain runs, and prints
 * them numbered from 1. For example, two entries print as "Transform 1", the first entry,
 * "Transform 2", then the second entry, each on its own CRLF-ended line.
 */
package au.gov.briravik.clapi.packaging.xml.signature.transforms;

import au.gov.briravik.common.ByteArray;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TransformHistory
{

    private final List entries;

    public TransformHistory()
    {
        // Vector synchronizes each add and iterator call.
        entries = new Vector();
    }

    public void addTransform(ByteArray ba)
    {
        if(ba == null)
        {
            throw new IllegalArgumentException("TransformHistory.addTransform(ByteArray) - The supplied ByteArray is null.");
        } else
        {
            entries.add(ba);
            return;
        }
    }

    public String toString()
    {
        int counter = 0;
        StringBuffer sb = new StringBuffer();
        // The loop update appends each entry after the body has written its header, so every
        // header comes before its entry.
        for(Iterator i = entries.iterator(); i.hasNext(); sb.append((new StringBuffer()).append(i.next().toString()).append("\r\n").toString()))
        {
            sb.append((new StringBuffer()).append("Transform ").append(++counter).append("\r\n").toString());
        }

        return sb.toString();
    }
}
