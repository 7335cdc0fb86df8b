package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import welroren.secsignerext.HexFormatter;

/**
 * <p>The Content-IDs of the parts of a mail that its HTML shows inline ("cid:").
 */
public final class ContentIds
{
	private ContentIds()
	{
	}

	/**
	 * The Content-ID ("&lt;id&gt;") of the data: the same data always has the same id.
	 */
	public static String create(byte[] data)
	{
		try
		{
			// The hex SHA-256 digest cut to its first 32 characters (128 bits). The result is
			// always 39 characters: "<", 32 hex digits, "@mail>".
			return "<" + HexFormatter.toHex(MessageDigest.getInstance("SHA-256").digest(data)).substring(0, 32) + "@mail>";
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-256 is not available.", e);
		}
	}
}
