/*
 * Checks the ASN.1 value types and their DER/BER coding through round trips, fixed hex encodings
 * and comparison with openssl and the JDK. values and tagged build the same ASN1Sequence layout
 * twice: filled when set is true and left empty or differently valued when it is false. The second
 * copy is the decode template, which decode fills in place and returns so that its components can
 * be compared by name with the original. openssl asn1parse and keytool run in a test directory to
 * check the bytes from outside this code. Further tests cover BER indefinite lengths, a streamed
 * constructed OCTET STRING, and malformed input that must raise CoderException or DecodeException.
 */
package au.gov.briravik.clapi.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.coders.DerEncoder;
import au.gov.briravik.clapi.certs.CsiX509Certificate;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Utils;
import au.gov.briravik.testutil.Pki;

class Asn1EngineTest
{
	// what openssl asn1parse prints for the encoding of values(true), in order
	private static final String[] OPENSSL = { "prim: NULL", "BOOLEAN           :255", "INTEGER           :-81", "ENUMERATED        :012C",
		"OCTET STRING      [HEX DUMP]:0080FF", "l=   2 prim: BIT STRING", "OBJECT            :emailAddress",
		"PRINTABLESTRING   :Ab 1'()+,-./:=?", "IA5STRING         :a@b.example", "UTF8STRING        :Zoë €", "l=  10 prim: BMPSTRING",
		"l=  20 prim: UNIVERSALSTRING", "UTCTIME           :310203040506Z", "GENERALIZEDTIME   :20310203040506Z" };

	/**
	 * Adds one component of each type under a fixed name, in the order OPENSSL expects. With set
	 * true, INTEGER -129 encodes as the two octets FF7F and asn1parse prints it as -81 (hex of
	 * 129); ENUMERATED 300 prints as 012C; BOOLEAN true is the DER octet FF, shown as 255.
	 */
	private static ASN1Sequence values(boolean set)
	{
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() resets every field, milliseconds included, so the time encodes as exactly
		// 310203040506Z.
		time.clear();
		time.set(2031, Calendar.FEBRUARY, 3, 4, 5, 6);
		ASN1Sequence s = new ASN1Sequence();
		s.addComponent(new Null(), "null");
		s.addComponent(new ASN1Boolean(set), "boolean");
		s.addComponent(new Asn1Integer(set ? new BigInteger("-129") : BigInteger.ZERO), "integer");
		s.addComponent(new Enumerated(set ? 300 : 0), "enumerated");
		s.addComponent(set ? new OctetString(new byte[] { 0, (byte)0x80, (byte)0xFF }) : new OctetString(), "octets");
		s.addComponent(set ? new ASN1BitString(new ByteArray(new byte[] { (byte)0xA0 }), 5) : new ASN1BitString(), "bits");
		s.addComponent(set ? new ASN1ObjectIdentifier(new Oid("1.2.840.113549.1.9.1")) : new ASN1ObjectIdentifier(), "oid");
		s.addComponent(set ? new PrintableString("Ab 1'()+,-./:=?") : new PrintableString(), "printable");
		s.addComponent(set ? new IA5String("a@b.example") : new IA5String(), "ia5");
		s.addComponent(set ? new Utf8String("Zoë €") : new Utf8String(), "utf8");
		// "Zoë €" is 5 characters of two octets each, the l= 10 that asn1parse reports.
		s.addComponent(set ? new BmpString("Zoë €") : new BmpString(), "bmp");
		// The surrogate pair is one code point, so the string holds 5 code points of four octets
		// each, the l= 20 in OPENSSL.
		s.addComponent(set ? new UniversalString("Zoë \uD83D\uDE00") : new UniversalString(), "universal");
		s.addComponent(set ? new UtcTime(time) : new UtcTime(), "utc");
		GeneralizedTime generalized = new GeneralizedTime();
		// Left unset when set is false, so the empty copy serves as a decode template.
		if (set)
			generalized.setValue(time);
		s.addComponent(generalized, "generalized");
		return s;
	}

	private static ASN1Sequence decode(ASN1Sequence template, byte[] der) throws Exception
	{
		// Fills the template's components in place; returning the template lets callers read them
		// by name.
		template.decode(new ByteArray(der));
		return template;
	}

	@Test
	void everyValueTypeRoundTripsAndOpensslReadsTheSameTypes() throws Exception
	{
		ASN1Sequence original = values(true);
		byte[] der = original.encode().getBytes();
		// The empty layout's component types tell the decoder what each element must be.
		ASN1Sequence back = decode(values(false), der);
		for (String name : new String[] { "null", "boolean", "integer", "enumerated", "octets", "bits", "oid", "printable", "ia5",
			"utf8", "bmp", "universal", "utc", "generalized" })
			assertEquals(original.getComponent(name), back.getComponent(name), name);
		// Re-encoding the decoded copy must give the same bytes, since DER allows only one
		// encoding per value.
		assertArrayEquals(der, back.encode().getBytes());

		File dir = Pki.dir("asn1");
		Files.write(new File(dir, "v.der").toPath(), der);
		String parsed = Pki.run(dir, "openssl", "asn1parse", "-inform", "DER", "-in", "v.der");
		int at = 0;
		for (String line : OPENSSL)
		{
			// Each search starts at the previous match, so the lines must appear in this order; at
			// > 0 also fails on the -1 of a missing line.
			at = parsed.indexOf(line, at);
			assertTrue(at > 0, line + " missing or out of order in\n" + parsed);
		}
	}

	@Test
	void taggedOptionalDefaultAndChoiceMembersRoundTrip() throws Exception
	{
		ASN1Sequence s = tagged(true);
		byte[] der = s.encode().getBytes();
		// [0] EXPLICIT INTEGER 5, [1] IMPLICIT OCTET STRING, absent OPTIONAL [2], present OPTIONAL [3] IMPLICIT BOOLEAN,
		// DEFAULT FALSE left out, DEFAULT 0 with 7, CHOICE of INTEGER / [5] IMPLICIT IA5String
		assertEquals("3014A003020105810201028301FF020107850378797A", Utils.toHex(der));

		// The template holds different values (0, empty, 99, true), so the assertions below show
		// that decoding replaced them.
		ASN1Sequence back = decode(tagged(false), der);
		assertEquals(new Asn1Integer(5), ((ASN1Explicit)back.getComponent("explicit")).getPrimitive());
		assertEquals(new OctetString(new byte[] { 1, 2 }), ((ASN1Implicit)back.getComponent("implicit")).getWrapped());
		// No [2] element is in the bytes, so the Optional reports it absent even though the
		// template held a value.
		assertFalse(((Optional)back.getComponent("absent")).exists);
		Optional present = (Optional)back.getComponent("present");
		assertTrue(present.exists);
		assertTrue(((ASN1Boolean)present.getPrimitive()).value);
		// The boolean was left out of the encoding, so the decoder falls back to its default.
		assertTrue(((ASN1Default)back.getComponent("defaultBoolean")).hasDefaultValue());
		assertEquals(new Asn1Integer(7), ((ASN1Default)back.getComponent("defaultInteger")).getPrimitive());
		Choice choice = (Choice)back.getComponent("choice");
		assertEquals("xyz", choice.getPrimitive().toString());
		// The [5] tag in the bytes selects the implicitly tagged IA5String alternative rather than
		// the untagged INTEGER.
		assertTrue(choice.getChoice() instanceof ASN1Implicit);
		assertArrayEquals(der, back.encode().getBytes());

		// DER sorts the members of a SET OF by their encodings (X.690 11.6), unsigned byte by byte
		SetOf set = new SetOf(Asn1Integer.class);
		for (int v : new int[] { -1, 128, 1, 127 })
			set.addComponent(new Asn1Integer(v));
		// -1 encodes as 0201FF, 127 as 02017F, 1 as 020101 and 128 as 02020080. Compared unsigned
		// they sort 020101, 02017F, 0201FF, 02020080, with 128 last because its length octet 02
		// exceeds 01. The set's length 0D is 3+3+3+4 = 13.
		assertEquals("310D020101" + "02017F" + "0201FF" + "02020080", Utils.toHex(set.encode().getBytes()));
	}

	/**
	 * Builds the tagged layout either for encoding (set true) or as a decode template (set false).
	 */
	private static ASN1Sequence tagged(boolean set)
	{
		ASN1Sequence s = new ASN1Sequence();
		s.addComponent(new ASN1Explicit(new Asn1Integer(set ? 5 : 0), 0), "explicit");
		s.addComponent(new ASN1Implicit(set ? new OctetString(new byte[] { 1, 2 }) : new OctetString(), 1), "implicit");
		s.addComponent(new Optional(new ASN1Implicit(new Asn1Integer(9), 2), false), "absent");
		s.addComponent(new Optional(new ASN1Implicit(new ASN1Boolean(set), 3), set), "present");
		// With set true the value is false, equal to its default, so DER leaves it out.
		s.addComponent(new ASN1Default(new ASN1Boolean(!set), Boolean.FALSE), "defaultBoolean");
		// 7 differs from the default 0, so it is encoded; the template's 99 must be replaced on
		// decoding.
		s.addComponent(new ASN1Default(new Asn1Integer(set ? 7 : 99), BigInteger.ZERO), "defaultInteger");
		Choice choice = new Choice();
		choice.addChoice(new Asn1Integer());
		choice.addChoice(new ASN1Implicit(new IA5String(set ? "xyz" : ""), 5));
		s.addComponent(choice, "choice");
		return s;
	}

	@Test
	void aKeytoolCertificateReencodesToTheJdkBytes() throws Exception
	{
		File dir = Pki.dir("asn1cert");
		// The multi-valued RDN, the non-ASCII text and the four extensions make the re-encoding
		// cover more than a bare certificate. A validity of 40000 days ends past 2049, so notAfter
		// is written as a GeneralizedTime.
		Pki.run(dir, "keytool", "-genkeypair", "-keystore", "k.p12", "-storepass", "secret1", "-alias", "a", "-keyalg", "EC",
			"-dname", "CN=Zoë+CN=Üli, OU=T€st, O=Example, C=AU", "-validity", "40000", "-ext", "bc:c=ca:true,pathlen:2",
			"-ext", "ku:c=digitalSignature,keyCertSign", "-ext", "san=email:a@b.example,dns:b.example", "-ext", "eku=clientAuth");
		Pki.run(dir, "keytool", "-exportcert", "-keystore", "k.p12", "-storepass", "secret1", "-alias", "a", "-file", "a.cer");
		byte[] der = Pki.read(new File(dir, "a.cer"));
		X509Certificate jdk = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));

		CsiX509Certificate cert = new CsiX509Certificate(new ByteArrayInputStream(der));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DerEncoder encoder = new DerEncoder(out);
		// The certificate parsed by the CSI class is written back through the DER visitor; flush
		// must run before out is read.
		cert.accept(encoder);
		encoder.flush();
		assertArrayEquals(jdk.getEncoded(), out.toByteArray());
	}

	@Test
	void anOidArcAndAnEnumeratedOf128EncodeAsDer() throws Exception
	{
		// SEQUENCE { OID 1.2.128: the arc's low seven bits are zero; ENUMERATED 128: its high bit needs a leading zero }
		ASN1Sequence s = new ASN1Sequence();
		s.addComponent(new ASN1ObjectIdentifier(new Oid("1.2.128")), "oid");
		s.addComponent(new Enumerated(128), "enumerated");
		byte[] der = s.encode().getBytes();
		// 2a is 40*1+2 for the first two arcs. Arc 128 in base 128 is 81 00, where the first octet
		// carries the continuation bit. ENUMERATED 128 needs 0080, since a lone 80 would read as
		// -128.
		assertEquals("3009" + "06032a8100" + "0a020080", Utils.toHex(der).toLowerCase());
		File dir = Pki.dir("asn1");
		Files.write(new File(dir, "arc.der").toPath(), der);
		assertTrue(Pki.run(dir, "openssl", "asn1parse", "-inform", "DER", "-in", "arc.der").contains(":1.2.128"));
	}

	@Test
	void berIndefiniteLengthsAndAFragmentedOctetStringDecode() throws Exception
	{
		// SEQUENCE (indefinite) { OCTET STRING (constructed, indefinite) { "ab", "c" }, INTEGER 5 }
		byte[] ber = ByteArray.fromHexString("3080" + "2480" + "04026162" + "040163" + "0000" + "020105" + "0000").getBytes();
		ASN1Sequence s = new ASN1Sequence();
		s.addComponent(new OctetString(), "octets");
		s.addComponent(new Asn1Integer(), "integer");
		s.decode(new ByteArray(ber));
		OctetString octets = (OctetString)s.getComponent("octets");
		// The fragments "ab" and "c" arrive in constructed form and the value joins them.
		assertTrue(octets.isConstructedForm());
		assertEquals("abc", octets.getValue().toString());
		assertEquals(BigInteger.valueOf(5), ((Asn1Integer)s.getComponent("integer")).value);

		// streamed, as CMS writes its content: fragments inside an indefinite length, read back through the stream
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		OctetString streamed = new OctetString();
		// setConstructed makes encode(out) write fragments under an indefinite length. The data
		// must go through getOutputStream2 after encode and before finishEncoding closes the
		// value, and flush moves the bytes into out.
		streamed.setConstructed();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.io.OutputStream encoder = streamed.encode(out);
		streamed.getOutputStream2().write(data);
		streamed.finishEncoding();
		encoder.flush();
		byte[] encoded = out.toByteArray();
		// 24 is the constructed OCTET STRING tag and 80 the indefinite length.
		assertEquals("2480", Utils.toHex(encoded, 0, 2));
		OctetString read = new OctetString();
		read.decode(new ByteArrayInputStream(encoded));
		// 2500 bytes of i mod 256 must come back whole through the decoder's stream.
		assertArrayEquals(data, read.getInputStream2().readAllBytes());
	}

	@Test
	void malformedTagsAndLengthsAreReported() throws Exception
	{
		String[] integerInputs = {
			"040105", // OCTET STRING tag where an INTEGER is expected
			"020501", // length beyond the end of the input
			"0285010203040501", // a length of 5 octets
			"0280010000", // a primitive with an indefinite length
			"3f2201", // a high tag number form that is not the expected tag
		};
		for (String hex : integerInputs)
			assertThrows(CoderException.class, () -> new Asn1Integer().decode(ByteArray.fromHexString(hex)), hex);
		// NULL must have empty contents, so a length of 1 is refused.
		assertThrows(CoderException.class, () -> new Null().decode(ByteArray.fromHexString("050100")));
		// A BOOLEAN has exactly one contents octet, so two are refused.
		assertThrows(CoderException.class, () -> new ASN1Boolean().decode(ByteArray.fromHexString("01020000")));

		// an indefinite SEQUENCE whose end-of-contents octets are wrong
		ASN1Sequence s = new ASN1Sequence();
		s.addComponent(new Asn1Integer(), "integer");
		// INTEGER 1 is followed by 00 01 instead of the end-of-contents octets 00 00.
		assertThrows(CoderException.class, () -> s.decode(ByteArray.fromHexString("30800201010001")));

		// a time that is not a time: DecodeException, reported by the decoder as its cause
		CoderException e = assertThrows(CoderException.class, () -> new UtcTime().decode(ByteArray.fromHexString("1703616263")));
		assertTrue(e.getMessage().contains(DecodeException.class.getName()), e.getMessage());
		// setEncoding raises DecodeException itself, unlike decode, which wraps it in
		// CoderException; "2031" holds only a year.
		assertThrows(DecodeException.class, () -> new GeneralizedTime().setEncoding(new ByteArray("2031".getBytes())));
	}
}
