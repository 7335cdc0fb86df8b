package welroren.secsignersigg;

import java.net.URLConnection;

/**
 * <p>The MIME type of a file by its name.
 */
public final class MimeTypeUtil
{
	/** The type of a file whose name tells none. */
	public static final String UNKNOWN = "binary/octet-stream";

	private MimeTypeUtil()
	{
	}

	/**
	 * The MIME type of the file name's extension (e.g. "application/pdf"); {@link #UNKNOWN} for a
	 * name without a known extension.
	 */
	public static String detect(String fileName)
	{
		// Uses the JDK's file-name map, whose entries depend on the JVM.
		String type = fileName == null ? null : URLConnection.getFileNameMap().getContentTypeFor(fileName);
		// A fallback for a JVM whose map lacks .pdf, matched in any case.
		if (type == null && fileName != null && fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".pdf"))
		{
			type = "application/pdf";
		}
		return type == null ? UNKNOWN : type;
	}
}
