package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.coders.DerEncoder;
import au.gov.briravik.common.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This a class implementation of the ASN.1 type OCTET STRING.
 * <p>
 * An OCTET STRING in the primitive form holds its value; one in the
 * constructed form (BER) is a list of OCTET STRING fragments whose values
 * make up the value.  A constructed OCTET STRING can be streamed: after
 * {@link #setConstructed()} the BER encoding stops at it, the data written to
 * {@link #getOutputStream2()} is written as fragments, and
 * {@link #finishEncoding()} ends it.
 */
public class OctetString extends ConstructedOf
{
	/**
	 * The size of the fragments written by the stream of getOutputStream2().
	 */
	private static final int FRAGMENT_SIZE = 1000;

	/**
	 * Holds the value only in the primitive form. In the constructed form the fragments in
	 * components hold it, and this field is not read.
	 */
	private ByteArray value;
	/**
	 * Created on first use and then reused, so bytes still pending survive between calls to
	 * getOutputStream2 until finishEncoding flushes them.
	 */
	private FragmentOutputStream outputStream;

	/**
	 * Constructs an empty <code>OctetString</code>.
	 */
	public OctetString()
	{
		super(Asn1Tag.OCTET_STRING, OctetString.class);

		this.value = new ByteArray();
	}

	/**
	 * @throws IllegalArgumentException if the value is null.
	 */
	public OctetString(ByteArray value)
	{
		this();

		setValue(value);
	}

	/**
	 * @throws IllegalArgumentException if the value is null.
	 */
	public OctetString(byte[] value)
	{
		this();

		if (value == null)
			throw new IllegalArgumentException("ASN1OctetString(byte[]) - The value is null.");

		setValue(new ByteArray(value));
	}

	/**
	 * Sets the value; the string is then in the primitive form.
	 * 
	 * @throws IllegalArgumentException if the value is null.
	 */
	public final void setValue(ByteArray value)
	{
		if (value == null)
			throw new IllegalArgumentException("ASN1OctetString.setValue(ByteArray) - The value is null.");

		// The fragments are dropped before switching to the primitive form, so getValue never
		// joins old fragments in place of the new value.
		clearComponents();
		getTag().setConstructed(false);
		this.value = value;
	}

	/**
	 * Returns the value, decoding it first if needed.  The value of a
	 * constructed string is the values of its fragments joined.
	 * 
	 * @throws ASN1RuntimeException if the value cannot be decoded.
	 */
	public final ByteArray getValue()
	{
		try
		{
			// Decoding first makes sure all fragments of a constructed string are present before
			// they are joined below.
			decodeFully();
		}
		catch (IOException e)
		{
			throw new ASN1RuntimeException("ASN1OctetString.getValue()", e);
		}
		catch (CoderException e)
		{
			throw new ASN1RuntimeException("ASN1OctetString.getValue()", e);
		}

		if (!isConstructedForm())
			return value;

		// A new joined value is built on every call. A fragment that is itself constructed is
		// joined through its own getValue.
		final ByteArray joined = new ByteArray();
		for (int i = 0; i < components.size(); i++)
			joined.append(((OctetString)components.elementAt(i)).getValue());
		return joined;
	}

	/**
	 * Puts the string in the constructed form and makes a BER encoding stop at
	 * it, so that its value can be streamed through {@link #getOutputStream2()}.
	 */
	public final void setConstructed()
	{
		getTag().setConstructed(true);
		this.stopEncodingAt = true;
	}

	/**
	 * Returns a stream over the value.  A constructed string that is still
	 * being decoded is read one fragment at a time, without keeping the
	 * fragments.
	 */
	public final InputStream getInputStream2()
	{
		// A primitive string, or a constructed one whose decoding has ended, is read from its
		// whole value at once.
		if (!isConstructedForm() || decoder == null)
		{
			final ByteArray bytes = getValue();
			return new ByteArrayInputStream(bytes.getBytes(), 0, bytes.length());
		}

		return new InputStream()
		{
			private ByteArray fragment = new ByteArray();
			private int position = 0;

			public int read() throws IOException
			{
				if (!nextFragment())
					return -1;
				// Masks to 0..255 because read() may return -1 only at the end of the stream.
				return fragment.byteAt(position++) & 0xFF;
			}

			public int read(byte[] buffer, int offset, int length) throws IOException
			{
				// A zero-length read returns 0 even at the end of the string, as InputStream
				// requires.
				if (length == 0)
					return 0;
				if (!nextFragment())
					return -1;
				final int count = Math.min(length, fragment.length() - position);
				System.arraycopy(fragment.getBytes(), position, buffer, offset, count);
				position += count;
				return count;
			}

			// Makes sure unread bytes are in the fragment, false at the end of the string
			private boolean nextFragment() throws IOException
			{
				// Loops so that an empty fragment is skipped rather than taken as the end of the
				// string.
				while (position >= fragment.length())
				{
					if (decoder == null)
						return false;
					try
					{
						// Asks for the component at index components.size(), which is the one
						// after those already held.
						fragment = ((OctetString)getComponentOrDecode(components.size(), false)).getValue();
						position = 0;
					}
					catch (IndexOutOfBoundsException e)
					{
						// Running past the last fragment ends the string. Clearing decoder makes
						// every later read return -1 without decoding again.
						decoder = null;
						return false;
					}
					catch (CoderException e)
					{
						throw new IOException("ASN1OctetString.getInputStream2() - " + e.getMessage());
					}
				}
				return true;
			}
		};
	}

	/**
	 * Returns a stream that writes to the value.  While the string is being
	 * BER encoded (see {@link #setConstructed()}) the data is written out as
	 * fragments; otherwise it is added to the value.
	 */
	public final OutputStream getOutputStream2()
	{
		if (outputStream == null)
			outputStream = new FragmentOutputStream();
		return outputStream;
	}

	/**
	 * Writes the data still held by the stream of {@link #getOutputStream2()}
	 * and ends the streamed encoding of this string.
	 */
	public void finishEncoding() throws IOException, CoderException
	{
		// The pending bytes must go out before super.finishEncoding ends the encoding, or the last
		// partial fragment would be lost.
		if (outputStream != null)
			outputStream.flush();

		super.finishEncoding();
	}

	/**
	 * Two OCTET STRINGs are equal when their values are equal.
	 */
	public boolean equals(Object other)
	{
		// Compares the joined values, so a primitive and a constructed string with the same bytes
		// are equal. Like hashCode, this may decode and throw ASN1RuntimeException.
		if (!(other instanceof OctetString))
			return false;

		return getValue().equals(((OctetString)other).getValue());
	}

	public int hashCode()
	{
		return getValue().hashCode();
	}

	/**
	 * Collects the streamed data and writes it as fragments.
	 */
	private final class FragmentOutputStream extends OutputStream
	{
		private final ByteArray pending = new ByteArray();

		public void write(int b) throws IOException
		{
			pending.append((byte)b);
			// A fragment is written once at least FRAGMENT_SIZE bytes are pending. Writing 1500
			// bytes in one call gives one fragment of 1500 bytes, not 1000 plus 500.
			if (pending.length() >= FRAGMENT_SIZE)
				writeFragment();
		}

		public void write(byte[] bytes, int offset, int length) throws IOException
		{
			pending.append(bytes, offset, length);
			if (pending.length() >= FRAGMENT_SIZE)
				writeFragment();
		}

		public void flush() throws IOException
		{
			writeFragment();
		}

		public void close() throws IOException
		{
			flush();
		}

		private void writeFragment() throws IOException
		{
			// An empty buffer writes nothing, so flush and close never produce an empty fragment.
			if (pending.length() == 0)
				return;

			final OctetString fragment = new OctetString(new ByteArray(pending.getDefensiveBytes(), false));
			if (encoder != null)
			{
				try
				{
					fragment.accept(encoder);
				}
				catch (CoderException e)
				{
					throw new IOException("ASN1OctetString.getOutputStream2() - " + e.getMessage());
				}
				if (encoder instanceof DerEncoder)
					((DerEncoder)encoder).clearVisitState(fragment);
			}
			else if (isConstructedForm())
			{
				// Without an encoder a constructed string keeps the fragment as a component, and a
				// primitive one adds its bytes to the value.
				addComponent(fragment);
			}
			else
			{
				value.append(fragment.value);
			}
			pending.reset();
		}
	}
}
