package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * <p>An ASN.1 value that can be written in DER. The types of this package encode themselves
 * (see {@link AsnParser} for the way back).
 */
public abstract class ASNObject
{
	/**
	 * The DER encoding: identifier, length and contents.
	 */
	public abstract byte[] getEncoded() throws IOException;

	/**
	 * Writes the same bytes as getEncoded. ASNSequence builds its contents by calling this on each
	 * component, in order.
	 */
	public abstract void encodeTo(OutputStream out) throws IOException;

	/**
	 * The length of the whole encoding in bytes.
	 */
	public abstract long getLength();

	/**
	 * The length of the contents in bytes, without identifier and length octets.
	 */
	public abstract long getContentLength();

	/**
	 * A readable form, one value a line, each line starting with the indent; with recursive,
	 * the components of sequences follow, indented further.
	 */
	public abstract String formatString(String indent, boolean recursive) throws ParseException;
}
