package au.gov.briravik.clapi.asn1.coders;

/**
 * <p>
 * Thrown when an encoding or decoding error occurs.
 * </p>
 */
public final class CoderException extends Exception {

	public CoderException(String s) {
		super(s);
	}

	public CoderException(String err, Throwable t) {
		// A null message or cause becomes empty, so both null gives " - ".
		super((err != null ? err : "") + " - " + ((t != null ? t.toString() : "")));
	}

}
