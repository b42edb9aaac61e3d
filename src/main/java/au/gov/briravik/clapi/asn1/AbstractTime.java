package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 *  ASN1Time
 *
 */
public abstract class AbstractTime extends ASN1Primitive {

    /**
     * This is the instance of calendar encoded by this object.
     */
    public Calendar value;

    /**
     * The value encoding of the time.
     */
    ByteArray encoding;

    /**
     * Shared zone for all times; getValueEncoding accepts only a zone with zero raw offset.
     */
    static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Choice.addChoice sets this to true when this time is added as an alternative.
     */
    public boolean inChoice = false;

    /**
     *  Only constructor; sets the tag and the value to the current UTC time.
     *
     *  @param tag  The tag represented by this encoding
     *
     */
    protected AbstractTime(Asn1Tag tag) {
        super(tag);
        // Defaults to now in UTC, so a fresh instance encodes without throwing.
        this.setValue(Calendar.getInstance(utcZone));
    }

    /**
     *  Simple setter method for the date object.
     *
     *  @param date  The date to be encoded to ASN.1.
     *
     */
    public final void setValue(Calendar date) {
        if (date == null)
            throw new IllegalArgumentException("ASN1Time.setValue(Calendar) - The parameter is null.");
        // The calendar is kept by reference. Later changes made through the caller's Calendar
        // change this value but leave a cached encoding unchanged.
        this.value = date;
        this.encoding = null;
    }


    /**
     * @return  Returns a ByteArray of the value of the ASN.1 Time.
     *
     * @throws java.io.UnsupportedEncodingException if the calendar is not in UTC
     *
     */
    public final ByteArray getValueEncoding() throws UnsupportedEncodingException {
        if (this.encoding == null) {
            // Zones are rejected by raw offset, e.g. a zone at UTC+10 has 36000000 and throws.
            if (this.value.getTimeZone().getRawOffset() != 0) {
                throw new UnsupportedEncodingException("ASN1Time.getValueEncoding() - We do not support the encoding of an ASN1Time that has a TimeZone, set the TimeZone of all Calendar Objects passed to ASN1Time and it's decendants to be UTC.");
            }
            // The text comes from the subclass's toString. It uses the default charset, which is
            // harmless for digits and 'Z'.
            this.encoding = new ByteArray(this.toString().getBytes());
        }
        return this.encoding;
    }

    /**
     *  Public setter for the ASN.1 encoding of this AbstractTime. The value
     *  is set from the decoded encoding.
     *
     *  @param encoding The ASN.1 encoding of this Date
     *
     */
    public abstract void setEncoding(ByteArray encoding) throws DecodeException;


    /**
     *  Equals method, returns true when the calendar values of both times are
     *  equal, thereby disregarding the tags and encodings associated with these
     *  objects.
     *
     *  @param obj  Object to compare for equality
     *
     *  @return True if the obj parameter equals this instance.
     */
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj instanceof AbstractTime == false) {
            return false;
        }
        else {
            final AbstractTime date = (AbstractTime)obj;
            // Calendar.equals also compares zone and calendar settings, not only the instant.
            return this.value.equals(date.value);
        }
    }

    /**
     *  ASN.1 Visitor method.
     *
     *  @param visitor  The ASN.1 Visitor to accept
     *
     *  @throws java.io.IOException
     *  @throws au.gov.briravik.clapi.asn1.coders.CoderException
     *
     */
    public final void accept(ASN1Visitor visitor) throws IOException, CoderException {
        if (visitor == null) {
            throw new IllegalArgumentException("ASN1Time.accept(ASN1Visitor) - The ASN1Visitor is null.");
        }
        visitor.visit(this);
    }
}
