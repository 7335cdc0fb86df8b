/*
 * Shared state and contract for a multipart upload: subclasses implement begin, addPart, complete,
 * abort and createRecord and fill in the timing, key and digest fields that the getters here
 * expose.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.util.Date;

public abstract class UploadPart
{
	protected long startTime;
	protected long endTime;
	protected Date lastAccess;
	protected String fileName;
	protected long offset;
	protected long length;
	protected String objectKey;
	protected long totalSize;
	protected byte[] encryptionKey;
	protected Digest digest;
	
	public long getStartTime()
	{
		return this.startTime;
	}

	public Date getLastAccess()
	{
		// Subclasses write lastAccess while holding the lock on this, so reading it under the same
		// lock sees their latest value.
		synchronized(this)
		{
			return this.lastAccess;
		}
	}

	public String getObjectKey()
	{
		return this.objectKey;
	}

	public boolean hasObjectKey()
	{
		// Both a null and an empty key count as absent.
		return null != this.objectKey && !this.objectKey.isEmpty();
	}
	
	public abstract void addPart(int partNumber, byte[] buffer) throws IOException;
	
	public abstract void complete() throws IOException;
	
	public abstract void abort();

	public abstract void begin();

	public long getTotalSize()
	{
		return this.totalSize;
	}

	public abstract DocumentContent createRecord();

	public abstract String getTempKey();

	public abstract String newTempKey();

	public long getOffset()
	{
		return this.offset;
	}

	public long getLength()
	{
		return this.length;
	}
	
	public byte[] getEncryptionKey()
	{
		return this.encryptionKey;
	}
	
	
}
