/*
 * Encodes and decodes a time as UTC digit text, holding it as a UTC calendar with whole seconds.
 * setEncoding parses the four accepted layouts, converts any offset to UTC and keeps the received
 * bytes as the value encoding. toString builds the YYMMDDhhmmssZ form, which the inherited
 * getValueEncoding uses when no bytes are kept. Both constructors drop milliseconds, so the
 * calendar holds only what the text can carry.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.common.ByteArray;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * ASN1UTCTime
 */
public class UtcTime extends AbstractTime {

    /**
     *  Constructor: sets the value of this date to now.
     *
     */
    public UtcTime() {
        super(Asn1Tag.UTC_TIME);
        // The base constructor has already stored the current UTC time; only its milliseconds are
        // cleared here.
        this.value.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Constructor: Sets the value of this ASN1 UTC Time to the value of
     * the calendar supplied.
     *
     * @param value the value of this UTC time.
     */
    public UtcTime(Calendar value) {
        super(Asn1Tag.UTC_TIME);
        if (value == null) {
            throw new IllegalArgumentException("ASN1UTCTime(Calendar) - calendar is null.");
        }
        // Working on a clone leaves the caller's calendar untouched; the UTC zone is needed
        // because getValueEncoding rejects a zone with a nonzero raw offset.
        final Calendar vCal = (Calendar)value.clone();
        vCal.set(Calendar.MILLISECOND, 0);
        vCal.setTimeZone(utcZone);
        this.setValue(vCal);
    }

    public final void setEncoding(ByteArray aoEncoding) throws DecodeException {
        if (aoEncoding == null) {
            throw new IllegalArgumentException("ASN1UTCTime.setEncoding(ByteArray) - The encoding is null.");
        }
        final byte[] bytes = aoEncoding.getBytes();
       final int length = aoEncoding.length();
        // Accepted layouts by length: 11 is YYMMDDhhmmZ, 13 is YYMMDDhhmmssZ, 15 is YYMMDDhhmm
        // followed by a sign and hhmm, and 17 is YYMMDDhhmmss followed by a sign and hhmm.
        if (length != 11 && length != 13 && length != 15 && length != 17) {
            throw new DecodeException("ASN1UTCTime.setEncoding(ByteArray) - length != 11 && length != 13 && length != 15 && length != 17");
        }
        if (length == 11 && bytes[10] != 'Z') {
            throw new DecodeException("ASN1UTCTime.setEncoding(ByteArray) - length == 11 && bytes[10] != 'Z'");
        }
        if (length == 13 && bytes[12] != 'Z') {
            throw new DecodeException("ASN1UTCTime.setEncoding(ByteArray) - length == 13 && bytes[12] != 'Z'");
        }
        if (length == 15 && bytes[10] != '+' && bytes[10] != '-') {
            throw new DecodeException("ASN1UTCTime.setEncoding(ByteArray) - length == 15 && (bytes[10] != '+' || bytes[10] != '-')");
        }
        if (length == 17 && bytes[12] != '+' && bytes[12] != '-') {
            throw new DecodeException("ASN1UTCTime.setEncoding(ByteArray) - length == 17 && (bytes[12] != '+' || bytes[12] != '-')");
        }

        // Each field is two ASCII digits, each turned into its value by subtracting 48, the code
        // of '0'; the month is lowered by one because Calendar months count from 0.
        final int year = (((int) bytes[0]) - 48)*10 + (((int) bytes[1]) - 48);
        final int month = (((int) bytes[2]) - 48)*10 + (((int) bytes[3]) - 48) - 1;
        final int day = (((int) bytes[4]) - 48)*10 + (((int) bytes[5]) - 48);
        final int hour = (((int) bytes[6]) - 48)*10 + (((int) bytes[7]) - 48);
        final int minute = (((int) bytes[8]) - 48)*10 + (((int) bytes[9]) - 48);
        // Two-digit years below 50 fall in 2000-2049 and the rest in 1950-1999, so 49 gives 2049
        // and 50 gives 1950.
        final int realYear = (year < 50 ? 2000 : 1900) + year;
        GregorianCalendar tmp = null;
        switch (length) {
            case 11:
                tmp = new GregorianCalendar(realYear, month, day, hour, minute);
                // The calendar is switched to UTC before any field is read, so the digits are
                // taken as UTC time.
                tmp.setTimeZone(utcZone);
                break;
            case 13: {
                int second = (((int) bytes[10]) - 48)*10 + (((int) bytes[11]) - 48);
                tmp = new GregorianCalendar(realYear, month, day, hour, minute, second);
                tmp.setTimeZone(utcZone);
                break;
            }
            case 15: {
                tmp = new GregorianCalendar(realYear, month, day, hour, minute);
                tmp.setTimeZone(utcZone);

                int hoursDelta = (((int) bytes[11]) - 48)*10 + (((int) bytes[12]) - 48);
                int minutesDelta = (((int) bytes[13]) - 48)*10 + (((int) bytes[14]) - 48);
                int delta = hoursDelta*60 + minutesDelta;

                // The offset is undone to reach UTC. For 0102030405+0100, local 04:05 at +01:00,
                // delta is 60, so 60 minutes are subtracted, giving 03:05 UTC; a minus sign adds
                // the minutes instead.
                boolean addDelta = bytes[10] == '-';
                tmp.add(Calendar.MINUTE, addDelta ? +delta : -delta);
                break;
            }
            case 17: {
                int second = (((int) bytes[10]) - 48)*10 + (((int) bytes[11]) - 48);
                tmp = new GregorianCalendar(realYear, month, day, hour, minute, second);
                tmp.setTimeZone(utcZone);

                int hoursDelta = (((int) bytes[13]) - 48)*10 + (((int) bytes[14]) - 48);
                int minutesDelta = (((int) bytes[15]) - 48)*10 + (((int) bytes[16]) - 48);
                int delta = hoursDelta*60 + minutesDelta;

                boolean addDelta = bytes[12] == '-';
                tmp.add(Calendar.MINUTE, addDelta ? +delta : -delta);
                break;
            }
        }
        tmp.set(Calendar.MILLISECOND, 0);
        this.setValue(tmp);
        // Set after setValue, which clears encoding, so the received bytes are returned as given
        // instead of being rebuilt in the 13-character form.
        this.encoding = aoEncoding;
    }
   /**
     * Display this UTC Time as a string.
     *
     * @return a String representation of this UTC time
     *
     */
    public final String toString() {

        final StringBuffer buffer = new StringBuffer();

        // Every field is zero padded to two digits, giving 13 characters, and fields are read in
        // the calendar's own zone; 2049-02-03 04:05:06 becomes 490203040506Z.
        int field = this.value.get(Calendar.YEAR)%100;
        buffer.append((field < 10 ? "0" : "") + field);

        field = this.value.get(Calendar.MONTH)+1;
        buffer.append((field < 10 ? "0" : "") + field);

        field = this.value.get(Calendar.DATE);
        buffer.append((field < 10 ? "0" : "") + field);

        field = this.value.get(Calendar.HOUR_OF_DAY);
        buffer.append((field < 10 ? "0" : "") + field);

        field = this.value.get(Calendar.MINUTE);
        buffer.append((field < 10 ? "0" : "") + field);

        field = this.value.get(Calendar.SECOND);
        buffer.append((field < 10 ? "0" : "") + field);

        buffer.append("Z");

        return buffer.toString();
    }
}
