package welroren.secsignersigg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.HexFormat;

/**
 * <p>A context-specific tagged value. EXPLICIT tagging wraps the whole encoding of the value,
 * IMPLICIT tagging replaces its identifier; a decoded tag does not tell which, so the reader
 * asks for the one it expects: {@link #getObject()} for explicit, {@link #getObject(int)} with
 * the universal tag of the value for implicit.
 */
public class ASNTagged extends DerObject
{
	private final int tagNumber;
	private final ASNObject object;
	private final boolean implicit;
	private final boolean constructed;
	private final byte[] content;

	/**
	 * @param implicit true for IMPLICIT, false for EXPLICIT tagging
	 */
	public ASNTagged(ASNObject object, int tagNumber, boolean implicit)
	{
		this.tagNumber = tagNumber;
		this.object = object;
		this.implicit = implicit;
		// A built tag takes its constructed bit from the value in derClass, so this field matters
		// only for decoded tags.
		this.constructed = false;
		this.content = null;
	}

	/**
	 * A decoded tag with its content octets.
	 */
	ASNTagged(int tagNumber, boolean constructed, byte[] content)
	{
		this.tagNumber = tagNumber;
		this.object = null;
		// false here does not mean explicit. A decoded tag cannot tell, so the reader picks
		// getObject or getObject(int).
		this.implicit = false;
		this.constructed = constructed;
		this.content = content;
	}

	public int getTagNumber()
	{
		return tagNumber;
	}

	/**
	 * The explicitly tagged value.
	 *
	 * @throws ParseException if the content is not one DER value
	 */
	public ASNObject getObject() throws ParseException
	{
		// Explicit: the content is one whole DER value with its own identifier, so it is parsed as
		// such.
		return AsnParser.parse(contents());
	}

	/**
	 * The implicitly tagged value, read as the given universal type (1 BOOLEAN, 2 INTEGER,
	 * 4 OCTET STRING, 10 ENUMERATED, 12 UTF8String, 16 SEQUENCE, ...).
	 *
	 * @throws ParseException if the content is not a value of that type
	 */
	public ASNObject getObject(int universalTag) throws ParseException
	{
		// Passes on this tag's constructed bit, so the content is read the way it was encoded. [0]
		// IMPLICIT SEQUENCE has class 0xA0 and passes 0x20, while [0] IMPLICIT INTEGER has 0x80
		// and passes 0.
		return AsnParser.build(derClass() & 0x20, universalTag, contents());
	}

	/**
	 * Like {@link #getObject(int)}, but null if the content is not a value of that type.
	 */
	public ASNObject getContent(int universalTag)
	{
		try
		{
			return getObject(universalTag);
		}
		catch (ParseException e)
		{
			// Any parse failure reads as "not of that type". The cause is dropped.
			return null;
		}
	}

	@Override
	int derClass()
	{
		if (object == null)
		{
			// 0x80 is the context-specific class, and 0xA0 adds the constructed bit.
			return constructed ? 0xA0 : 0x80;
		}
		// Implicit keeps the value's constructed bit under the context class: [1] IMPLICIT INTEGER
		// gives 0x80 and [1] IMPLICIT SEQUENCE gives 0xA0. Explicit always gives 0xA0, because it
		// wraps a complete encoding. The value must be a DerObject, or the cast throws
		// ClassCastException.
		return implicit ? 0x80 | ((DerObject) object).derClass() & 0x20 : 0xA0;
	}

	@Override
	int derTag()
	{
		return tagNumber;
	}

	@Override
	byte[] contents()
	{
		if (object == null)
		{
			return content;
		}
		if (implicit)
		{
			// the value's own contents under this tag
			return ((DerObject) object).contents();
		}
		try
		{
			// Explicit: the value's full encoding, identifier and length included, becomes this
			// tag's content.
			return object.getEncoded();
		}
		catch (IOException e)
		{
			// contents() declares no checked exception, so the IOException is rethrown unchecked.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String toString()
	{
		// Shows raw content hex, since a decoded tag does not know the type inside.
		return "[" + tagNumber + "] " + HexFormat.of().formatHex(contents());
	}
}
