/*
 * Holds the metadata of one upload session and collects document contents as they finish, stamping
 * lastModified when the session is created and when content is added; that time is read and
 * written under the object's lock.
 */
package welroren.secsignersigg;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class UploadSession
{
	private String[] labels;
	private String name;
	private byte[] payload;
	private List<DocumentContent> pending;
	private long[] sizes;
	private Long docId;
	private long offset;
	private int flags;
	private RequestContext context;
	private String tempKey;
	private Date lastModified;
	
	public UploadSession(String[] labels, String name, byte[] payload, long[] sizes,
		Long docId, long offset, int flags, RequestContext context)
	{
		this.labels = labels;
		this.name = name;
		this.payload = payload;
		this.sizes = sizes;
		this.docId = docId;
		this.offset = offset;
		this.flags = flags;
		this.pending = new LinkedList<DocumentContent>();
		this.context = context;
		synchronized(this)
		{
			this.lastModified = new Date();
		}
	}
	
	public String getTempKey()
	{
		return this.tempKey;
	}

	/**
	 * Builds 30 characters, each drawn from 36 values mapped to '0' to '9' or 'a' to 'z', and
	 * stores the result without any prefix.
	 */
	public String generateTempKey()
	{
		Random rgen = RequestContext.secureRandom();
		char[] key = new char[30];
		for(int i = 0; i < key.length; ++i)
		{
			int x = rgen.nextInt(36);
			if(x < 10)
				key[i] = (char)('0' + x);
			else
				key[i] = (char)('a' + x - 10);
		}
		this.tempKey = new String(key);
		return this.tempKey;
	}
	
	public String[] getLabels()
	{
		return this.labels;
	}

	public String getName()
	{
		return this.name;
	}

	public byte[] getPayload()
	{
		return this.payload;
	}

	/**
	 * The returned list is the session's own, so adding to it directly changes the session without
	 * updating lastModified.
	 */
	public List<DocumentContent> getPending()
	{
		return this.pending;
	}

	public void addPending(DocumentContent cd)
	{
		// Within this class, only this path both appends content and refreshes lastModified.
		this.pending.add(cd);
		synchronized(this)
		{
			this.lastModified = new Date();
		}
	}

	public long[] getSizes()
	{
		// The stored array itself is returned, so a caller's changes reach the session.
		return this.sizes;
	}

	public Long getDocId()
	{
		return this.docId;
	}
	
	public long getOffset()
	{
		return this.offset;
	}

	public int getFlags()
	{
		return this.flags;
	}
	
	public Date getLastModified()
	{
		synchronized(this)
		{
			return this.lastModified;
		}
	}
	
}
