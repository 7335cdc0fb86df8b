package welroren.secsignersigg;

/**
 * <p>A file attached to a mail: its name and content.
 */
public class SignedContent
{
	private final String name;
	/**
	 * The array is kept and returned as given, so changes by the caller show through.
	 */
	private final byte[] content;

	public SignedContent(String name, byte[] content)
	{
		this.name = name;
		this.content = content;
	}

	public SignedContent(DocumentContent document)
	{
		this(document.getName(), document.getContent());
	}

	public String getName()
	{
		return name;
	}

	public byte[] getContent()
	{
		return content;
	}
}
