package welroren.secsignersigg;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * <p>The value of one attribute of a subject name (a DirectoryString, written as UTF-8).
 */
public final class SubjectAttributeValue
{
	private final String value;

	private SubjectAttributeValue(String value)
	{
		this.value = value;
	}

	/**
	 * The value for the text; fails for null and for text that has no UTF-8 form (a lone
	 * surrogate), at the offset of the first bad character.
	 */
	public static SubjectAttributeValue fromString(String text) throws ParseException
	{
		if (text == null)
		{
			throw new ParseException("A subject attribute value is missing.", 0);
		}
		CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		CharBuffer in = CharBuffer.wrap(text);
		// A UTF-16 char never takes more than 3 UTF-8 bytes, and a surrogate pair takes 4 for 2
		// chars. The buffer therefore cannot overflow, and only a bad character gives an error
		// result. For example, "€" is 1 char and 3 bytes.
		if (encoder.encode(in, ByteBuffer.allocate(text.length() * 3), true).isError())
		{
			// The encoder stops at the start of the bad character, so the position is its offset.
			throw new ParseException("The subject attribute value cannot be written as UTF-8.", in.position());
		}
		return new SubjectAttributeValue(text);
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
