/*
 * Receives a client upload as numbered parts and encrypts them into one temporary file on local
 * disk. The constructor fixes a random IV and an encrypting stream with no target yet. addPart
 * opens the temp file on the first part, streams each part through the encryption into it and
 * closes both streams on the last part, while the digest takes in the plain part bytes. complete
 * finishes the digest and checks the part count, createRecord wraps the file as document content,
 * and abort closes the streams and deletes the file.
 */
package welroren.secsignersigg;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

public class LocalFileUpload extends UploadPart
{
	private int partCount;
	private int partsReceived;
	private String tempDir;
	private CipherParams cipherParams;
	private byte[] iv;
	private String tempKey;
	private EncryptOutputStream encryptingStream;
	private RequestContext context;
	private File tempFile;	
	private OutputStream output;

	public LocalFileUpload(String fileName, long totalSize, long offset, long length, String tempKey,
			int partCount, DocumentPermissionChecker checker) throws IOException
	{
		this.context = checker.getRequestContext();
		this.fileName = fileName;
		this.totalSize = totalSize;
		this.offset = offset;
		this.length = length;
		this.objectKey = tempKey;
		this.partCount = partCount;
		this.tempDir = context.getConfig().getTempDirectory();
		this.cipherParams = checker.getEncryptionKey();
		// The IV length comes from the cipher parameters and its bytes from the shared secure
		// random, so each upload encrypts with its own IV.
		this.iv = new byte[cipherParams.getIvLength()];
		RequestContext.secureRandom().nextBytes(iv);
		this.digest = new Digest();
		try
		{
			// The stream starts with no output; addPart points it at the temp file once that file
			// exists.
			this.encryptingStream = new EncryptOutputStream(null, cipherParams, iv, true, false);
		}
		catch(Exception e)
		{
			throw new IOException("Could not prepare a stream to encrypt the content of a portal desktop client part upload into a file: "
				+ e.getMessage(), e);
		}

		synchronized(this)
		{
			this.lastAccess = new Date();
		}
	}
	
	@Override
	public void begin()
	{
		Log.verbose("Initiating a multipart upload to a temporary file for object key " + getTempKey() + ".");
		this.startTime = System.currentTimeMillis();
		this.digest.reset();
		synchronized(this)
		{
			this.lastAccess = new Date();
		}
	}

	@Override
	public void addPart(int partNumber, byte[] buffer) throws IOException
	{
		synchronized(this)
		{
			this.lastAccess = new Date();
		}
		// Parts must arrive as 1, 2, 3 and so on; the counter advances before the check, so after
		// a rejected part the next expected number is one higher.
		++this.partsReceived;
		if(partNumber != this.partsReceived)
			throw new IOException("Error adding new part to upload because part no "
				+ this.partsReceived + " was expected and part no " + partNumber + " was received instead."); 
		boolean last = partNumber == this.partCount;
		this.digest.update(buffer);
		try
		{
			if(this.tempFile == null)
			{
				// The file is created on the first part in the configured temp directory and
				// opened for appending, so later parts extend it.
				this.tempFile = File.createTempFile("upload-", ".tmp", new File(this.tempDir));
				this.output = new BufferedOutputStream(new FileOutputStream(this.tempFile, true));
				encryptingStream.setOutputStream(output);
			}
			Log.verbose("Streaming part " + partNumber + " of an uploaded file to the temporary file: " + tempFile.getAbsolutePath());
			long written = 
				StreamUtils.copyLimitedStrict(new ByteArrayInputStream(buffer), encryptingStream, buffer.length, true);
			if(!last)
			{
				Log.verbose("Wrote " + written + " bytes to temporary file. Waiting for next part uploaded by client.");
			}
			else
			{
				// The encrypting stream is closed before the file stream it writes into, so bytes
				// it still holds can reach the file.
				encryptingStream.close();
				output.close();
			}
		}
		catch(Exception e)
		{
			throw new IOException("Could not encrypt the temporary part upload file: "
				+ e.getMessage(), e);
		}
	}

	@Override
	public void complete() throws IOException
	{
		synchronized(this)
		{
			this.lastAccess = new Date();
		}
		this.encryptionKey = this.digest.finish();
		this.endTime = System.currentTimeMillis();
		// An empty upload skips the part-count check, but the digest result and end time are still
		// set first.
		if(this.totalSize == 0)
			return;
		if(this.partsReceived != this.partCount)
			throw new IOException("Upload is not complete: current part number " + this.partsReceived
					+ " is not equal to total number of parts " + this.partCount);
	}

	@Override
	public void abort()
	{
		try
		{
			if(this.encryptingStream != null)
				this.encryptingStream.close();
			if(this.output != null)
				this.output.close();
		}
		catch(Exception e)
		{}
		if(this.tempFile != null)
			this.tempFile.delete();
	}

	@Override
	public DocumentContent createRecord()
	{
		return new FileContent(this.tempFile, this.getTotalSize(), true, null, this.fileName, encryptionKey, digest);
	}

	@Override
	public String newTempKey()
	{
		// Each of the 30 characters comes from 36 values: 0 to 9 become digits and 10 to 35 become
		// 'a' to 'z' (12 gives 'c'), so with the prefix the key has 42 characters.
		Random rgen = RequestContext.secureRandom();
		char[] key = new char[30];
		for(int i = 0; i < key.length; i++)
		{
			int x = rgen.nextInt(36);
			if(x < 10)
				key[i] = (char) ('0' + x);
			else
				key[i] = (char) ('a' + x - 10);
		}
		this.tempKey = "temp-upload-" + new String(key);
		return this.tempKey;
	}
	
	@Override
	public String getTempKey()
	{
		synchronized(this)
		{
			return this.tempKey;
		}
	}
	
}
