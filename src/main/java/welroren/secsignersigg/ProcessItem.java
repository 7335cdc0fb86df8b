package welroren.secsignersigg;

/**
 * <p>One document hash of a sign-me signature process: its state and, once signed, its signature.
 */
public class ProcessItem
{
	private final ProcessStatus status;

	/**
	 * The array is stored and returned as is, so changes made by either side show in both.
	 */
	private final byte[] content;

	/**
	 * @param content the signature; null while the item is not signed
	 */
	public ProcessItem(ProcessStatus status, byte[] content)
	{
		this.status = status;
		this.content = content;
	}

	public ProcessStatus getStatus()
	{
		return status;
	}

	public byte[] getContent()
	{
		return content;
	}
}
