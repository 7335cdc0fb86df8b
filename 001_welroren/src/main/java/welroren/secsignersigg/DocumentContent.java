package welroren.secsignersigg;

/**
 * <p>The content of a document: its bytes and its file name.
 */
public class DocumentContent
{
	private final byte[] content;
	private final String name;

	public DocumentContent(byte[] content, String name)
	{
		this.content = content;
		this.name = name;
	}

	public byte[] getContent()
	{
		return content;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The number of bytes.
	 */
	public long getSize()
	{
		return content.length;
	}
}
