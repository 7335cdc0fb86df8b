package welroren.secsignersigg;

/**
 * <p>The content of a document: its bytes and its file name, with its MIME type and charset where
 * known, the path it was read from, the hash of its plain content and, once signed, its signature.
 * Subclasses hold content that is not in memory (a file, an S3 object, a stream).
 */
public class DocumentContent implements SignableDocument
{
	private byte[] content;
	private String name;
	private long size;
	private final String mimeType;
	private final String charset;
	private final String sourcePath;
	private byte[] hash;
	private final HashInfo hashInfo;
	private Long documentId;
	private byte[] signature;
	private byte[] attributes;

	public DocumentContent(byte[] content, String name)
	{
		this(content, null, null, name, null, null);
	}

	/**
	 * @param hash the SHA-256 hash of the plain content, or null
	 */
	public DocumentContent(byte[] content, String mimeType, String charset, String name, String sourcePath, byte[] hash)
	{
		this(content, content.length, mimeType, charset, name, sourcePath, hash, Digest.DEFAULT_ALGORITHM);
	}

	/**
	 * For content held elsewhere (content null) of the given size.
	 *
	 * @param hashAlgorithm the JCA name of the hash's algorithm
	 */
	protected DocumentContent(byte[] content, long size, String mimeType, String charset, String name, String sourcePath, byte[] hash,
			String hashAlgorithm)
	{
		this.content = content;
		this.size = size;
		this.mimeType = mimeType;
		this.charset = charset;
		this.name = name;
		this.sourcePath = sourcePath;
		this.hash = hash;
		this.hashInfo = new HashInfo(HashInfo.Algorithm.of(hashAlgorithm));
	}

	/**
	 * The bytes; null where the content is held elsewhere (see the subclasses).
	 */
	public byte[] getContent()
	{
		return content;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The number of bytes.
	 */
	public long getSize()
	{
		return size;
	}

	@Override
	public String getMimeType()
	{
		return mimeType;
	}

	public String getCharset()
	{
		return charset;
	}

	/**
	 * The path the content was read from, or null.
	 */
	public String getSourcePath()
	{
		return sourcePath;
	}

	@Override
	public byte[] getHash()
	{
		return hash;
	}

	@Override
	public HashInfo getHashInfo()
	{
		return hashInfo;
	}

	@Override
	public Long getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(Long documentId)
	{
		this.documentId = documentId;
	}

	@Override
	public byte[] getSignature()
	{
		return signature;
	}

	@Override
	public void setAttributes(byte[] attributes)
	{
		this.attributes = attributes;
	}

	/** The signed attributes that go with the document's hash into its signature, or null. */
	public byte[] getAttributes()
	{
		return attributes;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

	/**
	 * Replaces the bytes (e.g. by the converted or decrypted document); the hash of the earlier
	 * content is dropped.
	 */
	public void setContent(byte[] content)
	{
		this.content = content;
		this.size = content.length;
		this.hash = null;
	}

	/**
	 * Whether the bytes are a PDF document.
	 */
	public boolean isPdf()
	{
		return StringUtils.isPdf(getContent());
	}
}
