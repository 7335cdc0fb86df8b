package welroren.secsignersigg;

import java.io.InputStream;

import com.amazonaws.services.s3.model.S3Object;

/**
 * <p>Document content to be read from a stream (for a stored document: its decrypted content),
 * with the S3 object it is read from, if any, which must stay open while the stream is read.
 */
public class ContentStream extends DocumentContent
{
	private final InputStream stream;
	/**
	 * Must stay open until the stream has been read to the end.
	 */
	private final S3Object s3Object;

	/**
	 * @param length the number of bytes the stream gives
	 * @param s3Object the S3 object the stream reads, or null
	 */
	public ContentStream(InputStream stream, long length, String mimeType, String name, S3Object s3Object)
	{
		// Only length, MIME type and name are known; the bytes come from the stream. The digest
		// algorithm is the default one.
		super(null, length, mimeType, null, name, null, null, Digest.DEFAULT_ALGORITHM);
		this.stream = stream;
		this.s3Object = s3Object;
	}

	public InputStream getStream()
	{
		return stream;
	}

	public S3Object getS3Object()
	{
		return s3Object;
	}
}
