package au.gov.briravik.clapi.common;

import java.util.StringTokenizer;

/**
 * Used as a wrapper for Oid's.
 */
public class Oid {

    protected String oid;

    public Oid(String oid) {
        // Rejects null, empty and malformed strings before any subclass check runs, so subclasses
        // only ever see well-formed values.
        if (!validateOID(oid))
            throw new IllegalArgumentException("Oid(String) - The supplied parameter is not a valid Oid.");

        this.oid = oid;
    }

    /**
     * Return the string value of the Oid.
     *
     * @return The string value of the oid.
     */
    public String getValue() {
        return oid;
    }

    /**
     * Convert the Oid into an int array.
     *
     * @return An int array containing the oid broken up in to its parts.
     */
    public int[] toIntArray() {
        StringTokenizer st = new StringTokenizer(oid, ".");
        int[] array = new int[st.countTokens()];
        int ix = 0;
        while (st.hasMoreTokens()) {
            // Cannot fail for a constructed Oid, because validateOID already parsed every arc as
            // an int.
            array[ix++] = Integer.parseInt(st.nextToken());
        }
        return array;
    }

    /**
     * determine if this oid starts with the value of the passed in Oid.
     *
     * @param oid the tested parent Oid.
     * @return true if this oid starts with the value of the passed in Oid.
     */
    public boolean isASubOrdinateOf(Oid oid) {
        return this.oid.startsWith(oid.getValue())
                && (this.oid.length() == oid.getValue().length() || this.oid.charAt(oid.getValue().length()) == '.');
    }

    public boolean equals(Object o) {
        if (o == null) return false;
        if (o instanceof Oid) {
            return oid.equals(((Oid) o).getValue());
        } else if (o instanceof String) {
            return oid.equals((String) o);
        } else return false;
    }

    public int hashCode() {
        // Uses the same hash as the underlying string, consistent with equals between two Oids.
        return oid.hashCode();
    }

    /**
     * Return the string representation of the Oid.
     *
     * @return String representation of the Oid.
     */
    public String toString() {
        return oid;
    }

    /**
     * Validate that the string is a well-formed OID.
     *
     * @param oid The oid to be validated.
     * @return true if the oid is valid, false otherwise.
     */
    public static boolean validateOID(String oid) {
        if (oid == null || oid.length() == 0)
            return false;

        StringTokenizer st = new StringTokenizer(oid, ".");
        int count = st.countTokens();

        // An OID consists of at least two integers
        if (count < 2)
            return false;
        try {
            // The first arc must be 0-2; the second must be 0-39, or 0-47 when the first is 2.
            int arc1 = Integer.parseInt(st.nextToken());
            // Both arcs are parsed before the range checks, so a non-numeric second arc ends in
            // the catch below. For example, 2.47 passes and 1.40 fails.
            int arc2 = Integer.parseInt(st.nextToken());
            if (arc1 < 0 || arc1 > 2)
                return false;
            if (arc1 != 2 && (arc2 < 0 || arc2 > 39))
                return false;
            if (arc1 == 2 && (arc2 < 0 || arc2 > 47))
                return false;
            // The remaining arcs must all be integers.
            while (st.hasMoreTokens()) {
                // An arc above Integer.MAX_VALUE also throws here and makes the OID invalid.
                Integer.parseInt(st.nextToken());

            }
        }
        catch (NumberFormatException e) {
            // Something was not a number (ie. service.3.a)
            return false;
        }
        return true;
    }

}
