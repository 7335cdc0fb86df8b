package welroren.secsignersigg;

import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Date;
import java.util.Random;

/**
 * Download consists of parts sent to the client.
 */
public class MultipartDownload
{
	private int partCount;
	private int partSize;
	private long contentLength;
	private int partsRead;
	private String tempKey;
	private RequestContext context;
	private Date lastAccess;
	private InputStream stream;
	private S3Object s3Object;

	/**
	 * Constructor.
	 * 
	 * @param secSignId the SecSign ID passed on when opening the document stream
	 * @param permissionId the permissionId of the document or attachment to download
	 * @param partCount the number of sequential parts of the download
	 * @param partSize the size of one part in bytes
	 * @param checker the checker used to open the document stream
	 * @param conn an open database connection
	 * @throws IOException when the download stream cannot be opened
	 */
	public MultipartDownload(String secSignId, long permissionId, int partCount, int partSize,
			DocumentPermissionChecker checker, Connection conn) throws IOException
	{
		this.context = checker.getRequestContext();
		this.partCount = partCount;
		this.partSize = partSize;
		// A part count of 0 means a single part that holds the whole content.
		if(partCount == 0)
			this.partSize = 0;
		try
		{
			ContentStream cs = (ContentStream) checker.downloadDocument(permissionId, secSignId, null, null,
					13, null, conn);
			this.contentLength = cs.getSize();
			this.stream = cs.getStream();
			this.s3Object = cs.getS3Object();
		}
		catch(PortalException e)
		{
			throw new IOException("Can't get stream to read doc " + permissionId + " :" + e.getMessage(), e);
		}
		// The length must fill the last part without overrunning it. With 3 parts of 1000 bytes,
		// lengths from 2000 to 3000 are accepted. The products are int arithmetic and can overflow
		// for large values.
		if(partCount > 0 && (this.contentLength > partCount * partSize || this.contentLength < (partCount - 1) * partSize))
		{
			close();
			throw new IOException("ContentLength (" + this.contentLength + ") doesn't match number (" + partCount + ") and size ("
					+ partSize + ") of parts for doc " + permissionId);
		}
		Log.verbose("Initiating a multipart download for doc id " + permissionId + ".");
		synchronized(this)
		{
			this.lastAccess = new Date();
		}
	}

	public byte[] readPart(int partNumber) throws IOException
	{
		synchronized(this)
		{
			this.lastAccess = new Date();
		}
		// The counter advances before the check, so a rejected part number still uses up the
		// expected slot.
		++this.partsRead;
		if(partNumber != this.partsRead)
			throw new IOException("Error getting download part because part no " + this.partsRead
					+ " was expected and part no " + partNumber + " was received instead.");
		boolean last = (partNumber == this.partCount || this.partCount == 0);
		int size = this.partSize;
		if(last)
			size = (int) (this.contentLength - (this.partCount - 1) * this.partSize);
		byte[] buffer = new byte[size];
		// Reading repeats until the buffer is full or the stream ends; a short result fails the
		// check below unless partCount or contentLength is 0.
		int read = 0;
		int n;
		while(read < size && (n = this.stream.read(buffer, read, size - read)) > 0)
			read += n;
		if(this.partCount > 0 && this.contentLength > 0 && read != size)
			throw new IOException("Error reading download part. Expected buffer size is " + size
					+ " bytes but " + read + " bytes were read instead.");
		if(last)
		{
			// Resources are released as soon as the last part is read, so close() may run on an
			// already closed stream.
			this.stream.close();
			Log.info("Getting last part of Portal Desktop Download for objectkey " + getTempKey());
			if(this.s3Object != null)
			{
				try
				{
					this.s3Object.close();
				}
				catch(Exception e)
				{
					Log.warn("Can't close S3Object: " + e.getMessage());
				}
			}
		}
		return buffer;
	}

	/**
	 * Close the download stream and the S3 object, if any.
	 */
	public void close()
	{
		try
		{
			this.stream.close();
		}
		catch(Exception e)
		{}
		if(this.s3Object != null)
		{
			try
			{
				this.s3Object.close();
			}
			catch(Exception e)
			{
				Log.warn("Can't close S3Object: " + e.getMessage());
			}
		}
	}

	public String generateTempKey()
	{
		Random rgen = RequestContext.secureRandom();
		// 30 characters drawn from 0-9 and a-z, taken from the secure random source.
		char[] key = new char[30];
		for(int i = 0; i < key.length; i++)
		{
			int x = rgen.nextInt(36);
			if(x < 10)
			{
				key[i] = (char) ('0' + x);
			}
			else
			{
				key[i] = (char) ('a' + x - 10);
			}
		}
		this.tempKey = "temp-download-" + new String(key);
		return this.tempKey;
	}

	public String getTempKey()
	{
		synchronized(this)
		{
			return this.tempKey;
		}
	}
	
	public Date getLastAccess()
	{
		synchronized(this)
		{
			return this.lastAccess;
		}
	}
	
	public int getPartCount()
	{
		return this.partCount;
	}
}
