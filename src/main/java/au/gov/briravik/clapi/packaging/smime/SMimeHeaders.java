package au.gov.briravik.clapi.packaging.smime;

import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class contains all the S/MIME headers associated with an S/MIME message.
 */
public final class SMimeHeaders
{

	/**
	 * Constant used to denote that headers belong to a signed message.
	 */
	public static final int SIGNED = 1;

	/**
	 * Constant used to denote that headers belong to an enveloped message.
	 */
	public static final int ENVELOPED = 2;

	/**
	 * Constant used to denote that headers belong to a multipart/signed message.
	 */
	public static final int MULTIPART = 3;

	/**
	 * Constant used to denote that headers belong to a Certs-Only message.
	 */
	public static final int CERTS_ONLY = 4;

	/**
	 * Constant used to denote that headers belong to an unknown message type.
	 */
	public static final int UNKNOWN = 5;


	/**
	 * Map to store the headers.
	 */
	private Map map = new HashMap();

	/**
	 * Read only while the constructor runs; the stream is left positioned just after the empty
	 * line that ends the headers.
	 */
	private InputStream in = null;

	private boolean firstLine = true;

	/**
	 * Constructs a new SMimeHeaders from the given InputStream.
	 *
	 * @param input the stream to extract the headers from.
	 * @throws IOException if a problem occurs reading from the stream.
	 */
	public SMimeHeaders(InputStream input)
		throws IOException
	{
		if (input == null)
		{
			throw new IllegalArgumentException("SMimeHeaders(InputStream) - InputStream is null.");
		}

		in = input;

		// Read the headers into the map.
		boolean done = false;
		// Each line is parsed into map by readLine as it is read; an empty line ends the loop.
		while (!done)
		{
			String line = readLine();


			// A CRLF pair ends a line, so "Content-Type: a\r\n\r\n" gives "Content-Type: a" and
			// then "". The empty line parses to no tokens and adds nothing to map.
			done = line.equals("");

			// End of stream before the empty line means the header block never finished.
			if (line.equals("EOF"))
			{
				throw new BadMessageFormatException("SMimeHeaders(InputStream) : " +
					"The stream does not contain a valid S/MIME message.");
			}
		}

		// Do some preliminary checks to ensure headers are valid
		if (getValue("Content-Type") == null)
		{
			// Required because getMessageType dereferences this value without a null check.
			throw new BadMessageFormatException("SMimeHeaders(InputStream) : " +
				"S/MIME headers do not contain \"Content-Type\"");
		}

		return;
	}

	/**
	 * Returns the S/MIME message type for these headers. This will be one of the
	 * constants defined in this class (IE. SIGNED, ENVELOPED, etc).
	 *
	 * @return the S/MIME message type for these headers.
	 */
	public int getMessageType()
	{
		// Is it a multipart message?
		if (getValue("Content-Type").equals("multipart/signed"))
		{
			// Exact, case-sensitive match. parseLine splits at ';', so "multipart/signed;
			// micalg=sha-1" stores only "multipart/signed" under Content-Type.
			return MULTIPART;
		}
		else
		{
			// Else must be singlepart message.
			String smimeType = getValue("smime-type");

			if (smimeType == null)
			{
				// No smime-type gives UNKNOWN, which the enveloped and signed readers both still
				// accept.
				return UNKNOWN;
			}
			else
			{
				if (smimeType.equals("signed-data"))
				{
					return SIGNED;
				}
				else if (smimeType.equals("enveloped-data"))
				{
					return ENVELOPED;
				}
				else if (smimeType.equals("certs-only"))
				{
					return CERTS_ONLY;
				}
				else
				{
					return UNKNOWN;
				}
			}
		}
	}

	/**
	 * Returns the value of the given header.
	 *
	 * @param varName the name of the header.
	 * @return the value of the header.
	 */
	public String getValue(String varName)
	{
		// Header names and parameter names share one map, so "boundary" and "micalg" are looked up
		// here as well. Names are case-sensitive, and a repeated name keeps its last value.
		return (String) map.get(varName);
	}

	/**
	 * Returns the entries of the S/MIME headers map.
	 *
	 * @return the entry set of the S/MIME headers.
	 */
	public Set getMapValues()
	{
		// This is a view backed by map, not a copy.
		return map.entrySet();
	}

	/**
	 * Reads one header line from the stream. A line ends after two consecutive
	 * CR or LF characters.
	 *
	 * @return the next line of the S/MIME header, "EOF" if the end of the stream is reached,
	 *         or "" if an empty line was read.
	 * @throws IOException if a problem occurs reading the headers from the stream.
	 */
	private String readLine()
		throws IOException
	{
		// Have we reached the end of the line (signified by 2 line break characters)?
		boolean done = false;

		// Have we reached the end of the byte stream?
		boolean end = false;

		StringBuffer buffer = new StringBuffer();
		int count = 0;

		// count tracks consecutive CR or LF bytes, and any other byte resets it. Two in a row end
		// the line, so CRLF, LFLF and CRCR all do.
		while (!done && !end)
		{
			int currentByte = in.read();

			// Strip line breaks
			if (!((currentByte == '\r') || (currentByte == '\n')))
			{
				// Check that we haven't reached the end of the bytestream
				if (currentByte == -1)
				{
					// -1 anywhere, even after text, returns "EOF" and drops the partial line.
					end = true;
				}
				else
				{
					// Transfer the value into the array
					buffer.append((char) currentByte);
					// Each byte becomes one char, so only single-byte text survives unchanged.
					count = 0;
				}
			}
			else
			{
				count++;

				if (count == 2)
				{
					done = true;
				}
			}
		}

		// If not at the end, parse the line.
		if (!end)
		{
			String line = buffer.toString();
			parseLine(line);
			return line;
		}
		else
		{
			return "EOF";
		}
	}

	/**
	 * Parses a single line of S/MIME headers.
	 *
	 * @param line the line of S/MIME headers.
	 * @throws IOException if any problem occurs parsing the S/MIME header.
	 */
	private void parseLine(String line)
		throws IOException
	{
		// Each ';' segment becomes one entry, e.g. "Content-Type: multipart/signed; micalg=sha-1"
		// gives Content-Type=multipart/signed and micalg=sha-1. Empty segments are skipped by
		// StringTokenizer.
		StringTokenizer tokens = new StringTokenizer(line, ";");

		while (tokens.hasMoreTokens())
		{

			String token = tokens.nextToken();
			String divider = null;

			// First check for the EQUALS, then check for the colon.
			if (token.indexOf("=") != -1)
			{
				// '=' wins over ':', so a segment containing both splits at the first '='.
				divider = "=";
			}
			else if (token.indexOf(":") != -1)
			{
				divider = ":";
			}
			else
			{
				// Any non-empty segment with neither character, even one holding only spaces,
				// rejects the whole header block.
				throw new BadMessageFormatException("SMimeHeaders.parseLine() : Invalid S/MIME " +
					"headers supplied.");
			}

			// Divide into name and value
			String name = token.substring(0, token.indexOf(divider));
			// The value is whatever follows the first divider. For "Content-Type: text", the name
			// has length 12 and substring(13) gives " text", trimmed to "text".
			String value = token.substring(name.length() + 1).trim();

			// A parameter value may be a quoted string (boundary="...").
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
			{
				// Exactly one pair of surrounding quotes is removed; a ';' inside quotes has
				// already split the value.
				value = value.substring(1, value.length() - 1);
			}

			// Enter into map
			map.put(name.trim(), value);
		}

		return;
	}

	/**
	 * Debug method that prints out S/MIME headers map.
	 */
	protected void printMap()
	{
		Iterator it = map.entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();

			System.out.println("Name: " + (String) entry.getKey() +
				" Value: " + (String) entry.getValue());
		}
	}

}
