package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.GeneralizedTime;
import au.gov.briravik.clapi.asn1.UtcTime;

/**
 * Wrapper class for the ASN1Choice: Time ::= CHOICE { utcTime UTCTime,
 * generalisedTime GeneralizedTime }
 */
public final class Time extends Choice {
	/**
	 * Constructor.
	 */
	public Time() {
		// UTCTime is added before GeneralizedTime. The value constructors keep this order and
		// select the instance they were given.
		addChoice(new UtcTime());
		addChoice(new GeneralizedTime());
	}

	/**
	 * Constructor for creating Time.UTCTime
	 * 
	 * @param time
	 *            the UTCTime to set the choice
	 */
	public Time(UtcTime time) {
		if (time == null) {
			throw new IllegalArgumentException("Time(ASN1UTCTime) - The supplied ASN1UTCTime is null.");
		}
		addChoice(time);
		addChoice(new GeneralizedTime());
		setChoice(time);
	}

	/**
	 * Constructor for creating Time.GeneralizedTime.
	 * 
	 * @param generalizedTime
	 *            the GeneralizedTime to set the choice
	 */
	public Time(GeneralizedTime generalizedTime) {
		if (generalizedTime == null) {
			throw new IllegalArgumentException("Time.Time(ASN1GeneralizedTime) - The supplied ASN1GeneralizedTime is null.");
		}
		addChoice(new UtcTime());
		addChoice(generalizedTime);
		setChoice(generalizedTime);
	}

}
