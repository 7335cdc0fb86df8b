package welroren.secsignersigg;

/**
 * <p>The storage quota of a SecSign ID: its limits and use of storage bytes, documents and
 * messages, whether it is unlimited, and optionally until when it is valid.
 */
public class StorageQuota
{
	private long maxStorage;
	private long usedStorage;
	private long maxDocuments;
	private long usedDocuments;
	private long maxMessages;
	private long usedMessages;
	private boolean unlimited;
	private Long validUntil;

	public long getMaxStorage()
	{
		return maxStorage;
	}

	public void setMaxStorage(long maxStorage)
	{
		this.maxStorage = maxStorage;
	}

	public long getUsedStorage()
	{
		return usedStorage;
	}

	public void setUsedStorage(long usedStorage)
	{
		this.usedStorage = usedStorage;
	}

	public long getMaxDocuments()
	{
		return maxDocuments;
	}

	public void setMaxDocuments(long maxDocuments)
	{
		this.maxDocuments = maxDocuments;
	}

	public long getUsedDocuments()
	{
		return usedDocuments;
	}

	public void setUsedDocuments(long usedDocuments)
	{
		this.usedDocuments = usedDocuments;
	}

	public long getMaxMessages()
	{
		return maxMessages;
	}

	public void setMaxMessages(long maxMessages)
	{
		this.maxMessages = maxMessages;
	}

	public long getUsedMessages()
	{
		return usedMessages;
	}

	public void setUsedMessages(long usedMessages)
	{
		this.usedMessages = usedMessages;
	}

	public boolean isUnlimited()
	{
		return unlimited;
	}

	public void setUnlimited(boolean unlimited)
	{
		this.unlimited = unlimited;
	}

	public Long getValidUntil()
	{
		return validUntil;
	}

	public void setValidUntil(Long validUntil)
	{
		this.validUntil = validUntil;
	}
}
