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
	/**
	 * When set, hasSpaceFor ignores the free bytes.
	 */
	private boolean unlimited;
	private Long validUntil;
	private boolean premium;
	private long maxDocumentBytes;
	private long downloadLimitBytes;
	/**
	 * Null when never set; getRemainingBytes then reads 0.
	 */
	private Long freeBytes;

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

	/** As {@link #setUsedStorage}: the bytes the user's documents take. */
	public void setUsedBytes(long usedBytes)
	{
		// Writes the same field as setUsedStorage, so the last of the two calls wins.
		this.usedStorage = usedBytes;
	}

	/** As {@link #setMaxStorage}: the most bytes the user's documents may take. */
	public void setMaxTotalBytes(long maxTotalBytes)
	{
		// Writes the same field as setMaxStorage, so the last of the two calls wins.
		this.maxStorage = maxTotalBytes;
	}

	public boolean isPremium()
	{
		return premium;
	}

	public void setPremium(boolean premium)
	{
		this.premium = premium;
	}

	/** The largest document the user may upload, in bytes. */
	public long getMaxDocumentBytes()
	{
		return maxDocumentBytes;
	}

	public void setMaxDocumentBytes(long maxDocumentBytes)
	{
		this.maxDocumentBytes = maxDocumentBytes;
	}

	/** The most bytes the user may download, in bytes. */
	public long getDownloadLimitBytes()
	{
		return downloadLimitBytes;
	}

	public void setDownloadLimitBytes(long downloadLimitBytes)
	{
		this.downloadLimitBytes = downloadLimitBytes;
	}

	/** The bytes still free; -1 where the use was not counted. */
	public Long getFreeBytes()
	{
		return freeBytes;
	}

	public void setFreeBytes(Long freeBytes)
	{
		this.freeBytes = freeBytes;
	}

	/** As {@link #getFreeBytes()}. */
	public long getRemainingBytes()
	{
		// Null becomes 0, so an unset quota fits only size 0 unless unlimited. A -1 passes through
		// unchanged.
		return freeBytes == null ? 0L : freeBytes;
	}

	/** As {@link #getFreeBytes()}. */
	public long getFreeSpace()
	{
		return getRemainingBytes();
	}

	/** As {@link #getFreeBytes()}. */
	public long getRemainingSpace()
	{
		return getRemainingBytes();
	}

	/**
	 * Whether documents of the size fit in the free bytes, or the quota is unlimited.
	 */
	public boolean hasSpaceFor(long size)
	{
		// Example: with 1000 free bytes, 1000 fits and 1001 does not. With -1 free, no size of 0
		// or more fits unless unlimited.
		return unlimited || size <= getRemainingBytes();
	}

	/** As {@link #hasSpaceFor}. */
	public boolean canStore(long size)
	{
		return hasSpaceFor(size);
	}
}
