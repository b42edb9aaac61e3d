/*
 * Turns GeneralizedTime text into a calendar value and back. setEncoding strips a Z or a
 * +hhmm/-hhmm offset and finds where any fraction starts, which shows whether the hour, minute or
 * second was the last unit given. It then reads the fixed-width digit fields and shifts the result
 * by the offset before storing it, and it also keeps the raw encoding. toString always writes
 * seconds and a Z, and adds a fraction only for non-zero milliseconds.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.common.ByteArray;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * ASN1GeneralizedTime
 */
public class GeneralizedTime extends AbstractTime {

    /**
     *  Constructor: sets the value of this date to now.
     *
     */
    public GeneralizedTime() {
        super(Asn1Tag.GENERALIZED_TIME);
        // Clearing the milliseconds lets a new value print without a fraction.
        this.value.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Sets the value from an encoding of the form YYYYMMDDHH[MM[SS[.fff]]]Z,
     * or the same without the Z (local time, taken as UTC) or with a +hhmm /
     * -hhmm offset.
     */
    public final void setEncoding(ByteArray aoEncoding) throws DecodeException {
        if (aoEncoding == null) {
            throw new IllegalArgumentException("ASN1GeneralizedTime.setEncoding(ByteArray) - The encoding is null.");
        }
        final String text = new String(aoEncoding.getBytes(), 0, aoEncoding.length());
        int end = text.length();
        int offsetMinutes = 0;

        // A sign five characters from the end marks an offset. For example, +1000 gives hh 10 and
        // mm 0, so offsetMinutes is 600, and -0130 gives -90.
        if (end > 0 && text.charAt(end - 1) == 'Z') {
            end--;
        }
        else if (end >= 5 && (text.charAt(end - 5) == '+' || text.charAt(end - 5) == '-')) {
            final int hh = digits(text, end - 4, 2);
            final int mm = digits(text, end - 2, 2);
            offsetMinutes = (hh*60 + mm) * (text.charAt(end - 5) == '-' ? -1 : 1);
            end -= 5;
        }

        int fractionStart = end;
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == '.' || text.charAt(i) == ',') {
                fractionStart = i;
                break;
            }
        }
        // The fraction, or the end, must follow exactly 10, 12 or 14 digits, that is, precision to
        // the hour, minute or second.
        if (fractionStart != 10 && fractionStart != 12 && fractionStart != 14) {
            throw new DecodeException("ASN1GeneralizedTime.setEncoding(ByteArray) - Invalid time '" + text + "'");
        }

        final int year = digits(text, 0, 4);
        final int month = digits(text, 4, 2) - 1;
        final int day = digits(text, 6, 2);
        final int hour = digits(text, 8, 2);
        final int minute = fractionStart >= 12 ? digits(text, 10, 2) : 0;
        final int second = fractionStart >= 14 ? digits(text, 12, 2) : 0;
        int millis = 0;
        if (fractionStart < end) {
            // Only a fraction of the last unit given is accepted, read to milliseconds
            if (fractionStart != 14 || end - fractionStart < 2) {
                throw new DecodeException("ASN1GeneralizedTime.setEncoding(ByteArray) - Invalid fraction in '" + text + "'");
            }
            final String fraction = (text.substring(fractionStart + 1, end) + "00").substring(0, 3);
            millis = digits(fraction, 0, 3);
        }
        // Second 60 is let through for a leap second. The day is checked only against 31.
        if (month < 0 || month > 11 || day < 1 || day > 31 || hour > 23 || minute > 59 || second > 60) {
            throw new DecodeException("ASN1GeneralizedTime.setEncoding(ByteArray) - Invalid time '" + text + "'");
        }

        final GregorianCalendar tmp = new GregorianCalendar(utcZone);
        tmp.clear();
        tmp.set(year, month, day, hour, minute, second);
        tmp.set(Calendar.MILLISECOND, millis);
        // Subtracting the offset turns local time into UTC. For example, 10:00 at +1000 becomes
        // 00:00.
        tmp.add(Calendar.MINUTE, -offsetMinutes);
        this.setValue(tmp);
        this.encoding = aoEncoding;
    }

    private static int digits(String text, int start, int count) throws DecodeException {
        int result = 0;
        for (int i = start; i < start + count; i++) {
            // Reading past the end yields a non-digit, so a short string throws DecodeException
            // rather than an index error.
            final char c = i < text.length() ? text.charAt(i) : 'x';
            if (c < '0' || c > '9') {
                throw new DecodeException("ASN1GeneralizedTime.setEncoding(ByteArray) - Invalid time '" + text + "'");
            }
            result = result*10 + (c - '0');
        }
        return result;
    }

   /**
     * Display this Generalized Time as a string, YYYYMMDDHHMMSSZ with the
     * milliseconds added as a fraction when they are not 0 (as DER asks).
     *
     * @return a String representation of this Generalized Time
     *
     */
    public final String toString() {

        final StringBuffer buffer = new StringBuffer();

        int field = this.value.get(Calendar.YEAR);
        // Pads the year to four digits with leading zeros.
        buffer.append(field < 1000 ? (field < 100 ? (field < 10 ? "000" : "00") : "0") : "").append(field);

        final int[] fields = { Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
        for (int i = 0; i < fields.length; i++) {
            // Calendar months run from 0 to 11, so MONTH is shifted up by one.
            field = this.value.get(fields[i]) + (fields[i] == Calendar.MONTH ? 1 : 0);
            buffer.append((field < 10 ? "0" : "") + field);
        }

        field = this.value.get(Calendar.MILLISECOND);
        if (field != 0) {
            // Adding 1000 gives three digits with leading zeros. For example, 50 ms becomes 1050,
            // then 050, and dropping trailing zeros leaves .05.
            String fraction = String.valueOf(1000 + field).substring(1);
            while (fraction.endsWith("0")) {
                fraction = fraction.substring(0, fraction.length() - 1);
            }
            buffer.append('.').append(fraction);
        }

        buffer.append("Z");

        return buffer.toString();
    }
}
