package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HexFormat;

/**
 * <p>The DER decoder: makes the ASN.1 types of this package from their encodings. Universal types
 * it has no class for (OBJECT IDENTIFIER, BIT STRING, ...) and application or private tags are
 * kept as they came and written back unchanged.
 */
public final class AsnParser
{
	private AsnParser()
	{
	}

	/**
	 * Decodes the one DER value the bytes hold.
	 *
	 * @throws ParseException if the bytes are not exactly one well-formed DER value
	 */
	public static ASNObject parse(byte[] der) throws ParseException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(der);
		ASNObject value;
		try
		{
			value = read(in);
		}
		catch (IOException e)
		{
			// The offset is the number of bytes consumed before the failure.
			throw new ParseException("Malformed DER: " + e.getMessage(), der.length - in.available());
		}
		// Null means the input was empty; bytes left after the first value are rejected too.
		if (value == null || in.available() > 0)
		{
			throw new ParseException("The bytes do not hold exactly one DER value", der.length - in.available());
		}
		return value;
	}

	/**
	 * Reads one DER value from the stream.
	 *
	 * @return the value, or null if the stream ends before it starts
	 * @throws EOFException if the stream ends inside the value
	 * @throws ParseException if the value is not well-formed DER
	 */
	public static ASNObject read(InputStream in) throws IOException, ParseException
	{
		int identifier = in.read();
		if (identifier < 0)
		{
			return null;
		}
		// The low five bits hold the tag number. 0x1F means the number follows in base-128 groups,
		// where a set high bit means another group follows.
		int tag = identifier & 0x1F;
		if (tag == 0x1F)
		{
			tag = 0;
			int b;
			do
			{
				b = next(in);
				// Checked before the shift: a tag below 1 << 24 shifted left by 7 stays below
				// 2^31, so the int cannot overflow.
				if (tag >= 1 << 24)
				{
					throw new ParseException("Tag number too large", 0);
				}
				tag = tag << 7 | b & 0x7F;
			}
			while ((b & 0x80) != 0);
		}
		int length = next(in);
		// Long form: the low seven bits count the length octets. A count of 0 is the indefinite
		// length, which DER forbids, and more than 4 octets cannot fit in an int.
		if (length > 0x7F)
		{
			int octets = length & 0x7F;
			if (octets == 0 || octets > 4)
			{
				throw new ParseException("Indefinite or too long length", 0);
			}
			length = 0;
			for (int i = 0; i < octets; i++)
			{
				length = length << 8 | next(in);
			}
			// Four octets with the top bit set make the int negative; for example, 80 00 00 00
			// gives Integer.MIN_VALUE.
			if (length < 0)
			{
				throw new ParseException("Length too large", 0);
			}
		}
		// read as it arrives, so that a claimed length does not reserve memory before the bytes come
		byte[] content = in.readNBytes(length);
		if (content.length < length)
		{
			throw new EOFException("The stream ends inside a DER value");
		}
		// The mask 0xE0 keeps the class bits and the constructed bit and drops the tag number.
		return build(identifier & 0xE0, tag, content);
	}

	private static int next(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
		{
			throw new EOFException("The stream ends inside a DER value");
		}
		return b;
	}

	/**
	 * Makes the value from its identifier bits (class and constructed flag), tag number and contents.
	 */
	static ASNObject build(int identifier, int tag, byte[] content) throws ParseException
	{
		boolean constructed = (identifier & 0x20) != 0;
		// Class 0x80 is context-specific. Application (0x40) and private (0xC0) values are kept as
		// Other.
		if ((identifier & 0xC0) == 0x80)
		{
			return new ASNTagged(tag, constructed, content);
		}
		if ((identifier & 0xC0) != 0)
		{
			return new Other(identifier, tag, content);
		}
		switch (tag)
		{
		case 16:
		case 17:
			if (constructed)
			{
				// The flag is true for SEQUENCE (16) and false for SET (17).
				ASNSequence sequence = new ASNSequence(tag == 16);
				ByteArrayInputStream in = new ByteArrayInputStream(content);
				try
				{
					while (in.available() > 0)
					{
						// A child that runs past the end of the content throws EOFException, which
						// is reported as a ParseException.
						sequence.add(read(in));
					}
				}
				catch (IOException e)
				{
					throw new ParseException("Malformed DER sequence: " + e.getMessage(), content.length - in.available());
				}
				return sequence;
			}
			break;
		case 1:
			if (!constructed && content.length == 1)
			{
				// Any nonzero byte counts as true.
				return new AsnBoolean(content[0] != 0);
			}
			break;
		case 2:
		case 10:
			if (!constructed && content.length > 0)
			{
				// The content is read as big-endian two's complement; empty content was excluded
				// above.
				BigInteger value = new BigInteger(content);
				return tag == 2 ? new ASNInteger(value) : new AsnEnumerated(value);
			}
			break;
		case 4:
			if (!constructed)
			{
				return new ASNOctetString(content);
			}
			break;
		case 12:
			if (!constructed)
			{
				try
				{
					// A decoder reports malformed bytes, whereas new String would replace them
					// silently.
					return new ASNUTF8String(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString());
				}
				catch (CharacterCodingException e)
				{
					throw new ParseException("UTF8String is not UTF-8", 0);
				}
			}
			break;
		case 23:
		case 24:
			if (!constructed)
			{
				return ASNTime.parse(content, tag == 24);
			}
			break;
		default:
			return new Other(identifier, tag, content);
		}
		// Reached when a known universal type has the wrong form, for example constructed or with
		// the wrong length.
		throw new ParseException("Malformed DER value of universal type " + tag, 0);
	}

	/**
	 * A value of a type this package has no class for, kept as it came.
	 */
	private static final class Other extends DerObject
	{
		private final int identifier;
		private final int tag;
		private final byte[] content;

		Other(int identifier, int tag, byte[] content)
		{
			this.identifier = identifier;
			this.tag = tag;
			this.content = content;
		}

		@Override
		int derClass()
		{
			// Returns all identifier bits, including the constructed flag, so the value is written
			// back with the identifier it came with.
			return identifier;
		}

		@Override
		int derTag()
		{
			return tag;
		}

		@Override
		byte[] contents()
		{
			return content;
		}

		@Override
		public String toString()
		{
			return "[" + (identifier & 0xC0) + "/" + tag + "] " + HexFormat.of().formatHex(content);
		}
	}
}
