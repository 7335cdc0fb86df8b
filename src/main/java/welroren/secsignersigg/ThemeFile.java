package welroren.secsignersigg;

/**
 * <p>A file of the email theme ({@link ThemeFiles}): its path and content.
 */
public class ThemeFile
{
	private final String path;

	private final byte[] content;

	public ThemeFile(String path, byte[] content)
	{
		this.path = path;
		// The array is kept as given, and getContent returns that same array, not a copy.
		this.content = content;
	}

	public String getPath()
	{
		return path;
	}

	public byte[] getContent()
	{
		return content;
	}
}
