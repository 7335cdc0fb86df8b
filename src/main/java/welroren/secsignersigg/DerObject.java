package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;

/**
 * <p>The DER writing shared by the ASN.1 types of this package: identifier octets (high tag numbers
 * in base 128), definite length, contents.
 */
abstract class DerObject extends ASNObject
{
	/**
	 * The class and constructed bits of the identifier: 0x00 universal, 0x80 context-specific,
	 * 0x20 set for a constructed encoding.
	 */
	abstract int derClass();

	abstract int derTag();

	abstract byte[] contents();

	@Override
	public byte[] getEncoded()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			encodeTo(out);
		}
		catch (IOException e)
		{
			// only a component of a foreign ASNObject subclass can fail here
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException
	{
		byte[] content = contents();
		int tag = derTag();
		if (tag < 31)
		{
			out.write(derClass() | tag);
		}
		else
		{
			out.write(derClass() | 0x1F);
			for (int shift = (31 - Integer.numberOfLeadingZeros(tag)) / 7 * 7; shift > 0; shift -= 7)
			{
				out.write(0x80 | (tag >>> shift) & 0x7F);
			}
			out.write(tag & 0x7F);
		}
		int length = content.length;
		if (length < 128)
		{
			out.write(length);
		}
		else
		{
			int octets = (39 - Integer.numberOfLeadingZeros(length)) / 8;
			out.write(0x80 | octets);
			for (int i = octets - 1; i >= 0; i--)
			{
				out.write(length >>> (8 * i));
			}
		}
		out.write(content);
	}

	@Override
	public long getLength()
	{
		return getEncoded().length;
	}

	@Override
	public long getContentLength()
	{
		return contents().length;
	}

	@Override
	public String formatString(String indent, boolean recursive) throws ParseException
	{
		return indent + getClass().getSimpleName() + " " + this + "\n";
	}
}
