/*
 * Round-trips ASN.1 values through DER and AsnParser. A sequence of integers, a boolean, strings,
 * an enumerated value, a time and tagged objects is encoded to a fixed hex string, parsed back and
 * re-encoded to the same bytes. Further tests cover long-form lengths, whole-second UTCTime and
 * malformed inputs that must raise ParseException.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class AsnCodecTest
{
	private static final HexFormat HEX = HexFormat.of();

	@Test
	void encodesDerAndDecodesItBack() throws Exception
	{
		ASNSequence seq = new ASNSequence(true);
		// 128 takes two content bytes, since a single byte with its high bit set would read as
		// negative; -1 fits in one.
		seq.add(new ASNInteger(BigInteger.valueOf(128)));
		seq.add(new ASNInteger(BigInteger.valueOf(-1)));
		seq.add(AsnBoolean.getInstance(true));
		seq.add(new ASNUTF8String("\u00e9"));
		seq.add(new ASNOctetString(new byte[] { 0, 1 }));
		seq.add(new AsnEnumerated(BigInteger.valueOf(3)));
		// true selects GeneralizedTime, which keeps milliseconds: 120 ms is written as .12.
		seq.add(new ASNTime(new Date(1_700_000_000_120L), true));
		seq.add(new ASNTagged(new ASNInteger(BigInteger.valueOf(5)), 3, false));
		// Tag number 71001 is above 30, so it is written in the high-tag-number form after the
		// first identifier byte.
		seq.add(new ASNTagged(ASNBoolean.valueOf(false), 71001, true));
		ASNSequence inner = new ASNSequence(true);
		seq.add(new ASNTagged(inner, 114, true));
		// The element still appears in the encoding, so an encoding computed only at getEncoded
		// must include it.
		inner.add(new ASNUTF8String("a")); // filled after it was added
		String der = "303a" + "02020080" + "0201ff" + "0101ff" + "0c02c3a9" + "04020001" + "0a0103"
			+ "1812" + HEX.formatHex("20231114221320.12Z".getBytes()) + "a303020105" + "9f84aa590100" + "bf72030c0161";
		assertEquals(der, HEX.formatHex(seq.getEncoded()));
		// getLength counts the whole encoding: 2 header bytes plus 0x3a = 58 content bytes = 60.
		assertEquals(60, seq.getLength());

		ASNSequence back = (ASNSequence) AsnParser.parse(HEX.parseHex(der));
		assertEquals(der, HEX.formatHex(back.getEncoded()));
		assertEquals(BigInteger.valueOf(-1), ((ASNInteger) back.get(1)).getValue());
		assertTrue(back.get(2) instanceof AsnBoolean && ((ASNBoolean) back.get(2)).getValue());
		assertEquals("\u00e9", back.get(3).toString());
		assertTrue(back.get(5) instanceof AsnEnumerated);
		assertEquals(new Date(1_700_000_000_120L), ((ASNTime) back.get(6)).getDate());
		ASNTagged explicit = (ASNTagged) back.get(7);
		assertEquals(BigInteger.valueOf(5), ((ASNInteger) explicit.getObject()).getValue());
		ASNTagged implicit = (ASNTagged) back.get(8);
		assertEquals(71001, implicit.getTagNumber());
		// An implicitly tagged value carries no type of its own, so the caller supplies the
		// universal tag number: 1 reads it as a boolean, 16 as a sequence.
		assertFalse(((AsnBoolean) implicit.getObject(1)).booleanValue());
		ASNTagged implicitSeq = (ASNTagged) back.get(9);
		assertEquals("a", ((ASNSequence) implicitSeq.getObject(16)).get(0).toString());
		assertNull(implicitSeq.getContent(1), "a sequence is no boolean");
	}

	@Test
	void longLengthsAndUtcTime() throws Exception
	{
		byte[] der = new ASNOctetString(new byte[300]).getEncoded();
		// 300 exceeds 127, so the length takes long form: 82 announces two length bytes, and 012c
		// = 300.
		assertEquals("0482012c", HEX.formatHex(der, 0, 4));
		assertEquals(300, ((ASNOctetString) AsnParser.parse(der)).getOctets().length);
		byte[] utc = new ASNTime(new Date(1_700_000_000_120L), false).getEncoded();
		assertEquals("170d" + HEX.formatHex("231114221320Z".getBytes()), HEX.formatHex(utc));
		// UTCTime holds whole seconds, so the 120 ms are dropped and parsing yields a time ending
		// in 000.
		assertEquals(new Date(1_700_000_000_000L), ((ASNTime) AsnParser.parse(utc)).getDate());
	}

	@Test
	void refusesMalformedDer()
	{
		for (String bad : new String[] { "3004020105", "30800201050000", "0201050000", "0c01ff", "0100", "0200",
			"180e" + HEX.formatHex("20231114221320".getBytes()), "9f" })
		{
			// Each input must fail as a whole, and the hex is the assertion message, so a failure
			// names its input.
			assertThrows(ParseException.class, () -> AsnParser.parse(HEX.parseHex(bad)), bad);
		}
	}
}
