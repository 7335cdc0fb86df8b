package welroren.secsignersigg;

import java.util.Locale;

/**
 * <p>The plain media type of a content type as documents state it.
 */
public final class MimeDetector
{
	private MimeDetector()
	{
	}

	/**
	 * The media type without its parameters, in lower case (e.g. "application/pdf" of
	 * "Application/PDF; name=a.pdf"); null for null.
	 */
	public static String detect(String contentType)
	{
		if (contentType == null)
		{
			return null;
		}
		int semicolon = contentType.indexOf(';');
		// Trimming after the cut drops spaces before the semicolon too; the ROOT locale keeps e.g.
		// "I" from lowering to a dotless i under a Turkish default.
		return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
	}
}
