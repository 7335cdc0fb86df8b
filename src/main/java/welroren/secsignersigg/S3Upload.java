/*
 * Receives a client upload as numbered parts, encrypts it and sends it to Amazon S3 as a multipart
 * upload. begin opens the S3 upload under the key from newTempKey, so newTempKey must run first.
 * addPart encrypts parts into a temp file and, once enough bytes have gathered or the last part
 * arrives, hands that file to a background thread that uploads it as the next S3 part. complete
 * waits for those threads in order, collects their ETags, completes the S3 upload and then
 * finishes the digest.
 */
package welroren.secsignersigg;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class S3Upload extends UploadPart
{
	private int partCount;
	private int partsReceived;
	private String tempDir;
	private CipherParams cipherParams;
	private byte[] iv;
	private AmazonS3 s3Client;
	private String bucketName;
	private String tempKey;
	private String uploadId;
	private EncryptOutputStream encryptingStream;
	private RequestContext context;
	private File tempFile;	
	private OutputStream output;
	/**
	 * Bytes copied into the current temp file since it was opened; reset for each new file.
	 */
	private long bytesBuffered;
	/**
	 * S3 part number of the current temp file, counting from 1 and independent of the client's
	 * part numbers.
	 */
	private int partNumber;
	/**
	 * Started uploader threads in creation order, which is also ascending S3 part number.
	 */
	private List<PartUploader> uploaders;

	public S3Upload(String fileName, long totalSize, long offset, long length, String tempKey,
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
		this.iv = new byte[cipherParams.getIvLength()];
		RequestContext.secureRandom().nextBytes(iv);
		this.digest = new Digest();
		this.s3Client = checker.createS3Client(false);
		this.bucketName = checker.getBucketName();
		this.uploaders = new LinkedList<PartUploader>();
		// Without an S3 client the encrypting stream stays null and begin skips initiating an
		// upload.
		if(this.s3Client != null)
		{
			try
			{
				this.encryptingStream = new EncryptOutputStream(null, cipherParams, iv, true, false);
			}
			catch(Exception e)
			{
				throw new IOException("Could not prepare a stream to encrypt the content of a portal desktop client part upload for S3 upload: "
					+ e.getMessage(), e);
			}
		}

		synchronized(this)
		{
			this.lastAccess = new Date();
		}
	}
	
	@Override
	public void begin()
	{
		if(this.s3Client != null)
		{
			Log.verbose("Initiating a multipart upload to the temporary Amazon S3 object key " + getTempKey() + ".");
			this.startTime = System.currentTimeMillis();
			InitiateMultipartUploadRequest initRequest = 
				new InitiateMultipartUploadRequest(bucketName, getTempKey());
			// The upload ID returned here is needed by every later part request and by complete.
			uploadId = s3Client.initiateMultipartUpload(initRequest).getUploadId();
			this.digest.reset();
		}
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
		++this.partsReceived;
		// Client parts must arrive as 1, 2, 3 and so on; the counter advances before the check, so
		// a rejected part still uses up a number.
		if(partNumber != this.partsReceived)
			throw new IOException("Error adding new part to upload because part no "
				+ this.partsReceived + " was expected and part no " + partNumber + " was received instead."); 
		boolean last = partNumber == this.partCount;
		this.digest.update(buffer);
		try
		{
			// A null temp file, on the first part or after a hand-off, starts a new file and a new
			// S3 part number; the one encrypting stream, with its single IV, is pointed at each
			// file in turn.
			if(this.tempFile == null)
			{
				this.tempFile = File.createTempFile("upload-", ".tmp", new File(this.tempDir));
				this.bytesBuffered = 0;
				++this.partNumber;
				this.output = new BufferedOutputStream(new FileOutputStream(this.tempFile, true));
				encryptingStream.setOutputStream(output);
			}
			this.bytesBuffered +=
				StreamUtils.copyLimitedStrict(new ByteArrayInputStream(buffer), encryptingStream, buffer.length, true);
			// Collect at least 5 MB per S3 part unless this is the last part
			if(this.bytesBuffered < 5 * 1024 * 1024 && !last)
				return;
			// The encrypting stream is closed only on the last part, while each file stream is
			// closed before its upload. Example: five 2 MB client parts keep 4 MB, send 6 MB as S3
			// part 1, then send the remaining 4 MB as S3 part 2 with the last part.
			if(last)
				encryptingStream.close();
			output.close();
			Log.verbose("Streamed " + this.bytesBuffered + " bytes into the encryption stream leading to the temporary file for S3 upload.");
			UploadPartRequest uploadRequest = new UploadPartRequest();
			uploadRequest.setBucketName(bucketName);
			uploadRequest.setKey(tempKey);
			uploadRequest.setPartNumber(this.partNumber);
			uploadRequest.setUploadId(uploadId);
			uploadRequest.setFile(tempFile);
			uploadRequest.setPartSize(tempFile.length());
			uploadRequest.setLastPart(last);
			PartUploader p = new PartUploader(uploadRequest);
			this.uploaders.add(p);
			p.start();
			// Clearing the reference leaves the file to its uploader thread, which deletes it
			// after sending.
			tempFile = null;
		}
		catch(Exception e)
		{
			throw new IOException("Could not encrypt the temporary part upload file for S3: "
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
		// Every declared client part must have arrived before the S3 upload is completed.
		if(this.partsReceived != this.partCount)
			throw new IOException("Upload is not complete: current part number " + this.partsReceived
					+ " is not equal to total number of parts " + this.partCount);
		List<PartETag> partETags = new LinkedList<PartETag>();
		for(PartUploader u : uploaders)
		{
			Log.verbose("Waiting for " + u.getPartNumber() + ". part to finish uploading into S3.");
			try
			{
				// Threads are joined in creation order, so the ETag list ends up in ascending part
				// number for the completion request.
				u.join();
			}
			catch(InterruptedException e)
			{
				throw new IOException("Interrupted while waiting for the S3 upload of part "
						+ u.getPartNumber() + " to finish: " + e.getMessage(), e);
			}
			partETags.add(u.getETag());
		}
		Log.verbose("Completing the multipart upload to Amazon S3.");
		CompleteMultipartUploadRequest compRequest = 
				new CompleteMultipartUploadRequest(bucketName, tempKey, uploadId, partETags);
		try
		{
			s3Client.completeMultipartUpload(compRequest);
		}
		catch(Exception e)
		{
			throw new IOException("Could not complete the Amazon S3 multipart upload: "
				+ e.getMessage(), e);
		}
		// The digest result becomes encryptionKey only after S3 has accepted the upload.
		this.encryptionKey = this.digest.finish();
		this.endTime = System.currentTimeMillis();
		Log.verbose("Multipart upload to Amazon S3 completed.");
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
		// Only a temp file still below the threshold is deleted here; files already handed to
		// uploader threads are left to them.
		if(this.tempFile != null)
			this.tempFile.delete();
	}

	@Override
	public DocumentContent createRecord()
	{
		return new S3Content(tempKey, this.getTotalSize(), true, null, this.fileName, encryptionKey, digest);
	}

	@Override
	public String newTempKey()
	{
		// Same 30-character scheme as the local upload with the prefix "temp-upload-"; S3 uses
		// this key, not objectKey from the constructor.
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
	
	private class PartUploader extends Thread
	{
		private UploadPartRequest request;
		private PartETag eTag;
		
		private PartUploader(UploadPartRequest request)
		{
			setName("S3PortDesktopUploader-" 
					+ ThreadNameUtils.objectId(this) 
					+ ">" + ThreadNameUtils.instanceName());
			this.request = request;
		}
		
		public PartETag getETag()
		{
			return this.eTag;
		}
		
		public int getPartNumber()
		{
			return this.request.getPartNumber();
		}
		
		@Override
		public void run()
		{
			Log.verbose("Uploading part " + this.request.getPartNumber() + " to Amazon S3.");
			// The ETag is stored for complete to read after join; the temp file is deleted only
			// once the upload call has returned.
			this.eTag = s3Client.uploadPart(request).getPartETag();
			File file = this.request.getFile();
			Log.verbose("Deleting the temporary file " + file.getAbsolutePath() + " since its upload to S3 is complete.");
			file.delete();
		}
	}
	
}
