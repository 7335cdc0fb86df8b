package welroren.secsignersigg;

/**
 * <p>Parts of file names.
 */
public final class FileNameUtil
{
	private FileNameUtil()
	{
	}

	/**
	 * The extension of the file name without its dot (e.g. "pdf"), or the default if it has none.
	 */
	public static String getExtension(String fileName, String defaultValue)
	{
		String extension = CssEscaper.getFileExtension(fileName);
		// substring(1) drops the leading dot of the returned extension, so ".pdf" gives "pdf".
		return extension == null ? defaultValue : extension.substring(1);
	}
}
