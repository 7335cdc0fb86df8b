package welroren.secsignersigg;

/**
 * <p>A document to sign with the options of its signature and, after signing, the signature: what
 * a request to a signer (SignRequest) and a document of a signature process (SignatureRecord) hold
 * alike.
 */
public abstract class SignatureItem
{
	/** The document to sign, or null for one given as a stream */
	protected byte[] document;

	/** The document read from its file, or null */
	protected DocumentStream documentStream;

	/** A signature the new signature is added to (as a further signer), or null */
	private byte[] oldSignature;

	/** The name of the document's file */
	private String documentFileName;

	/** The name of the signature's file */
	private String signatureFileName;

	/** The hash algorithm of the signature, e.g. SHA-256; null for the signer's default */
	private String hashAlgorithm;

	/** Whether RSA signatures use PSS padding */
	private boolean pssPadding;

	/** The DER encoding of the certificate the signature is to be made with, or null for any */
	private byte[] certificate;

	/** The signature format: 0 detached CMS, 1 enveloping CMS, 5 enveloping CMS (.p7m), 3 PDF, 4 XML, 6 in the document */
	private int signatureFormatType;

	/** The id of an XML signature */
	private String signatureID;

	/** The reference URI of an XML signature */
	private String xmlDSigReferenceUri;

	/** The name space of the element an XML signature is put into */
	private String xmlDSigNameSpaceName;

	/** The path of the element an XML signature is put into */
	private String xmlDSigNodePath;

	/** The XPath filter of an XML signature's transform */
	private String xmlDSigTransformFilter;

	/** The transform of an XML signature */
	private int xmlDSigTransformType;

	/** The signature made, or null before signing */
	private byte[] signature;

	/**
	 * Arrays are kept and returned as they are, not copied, so a caller's later change to one
	 * shows in the item; this holds for every byte array field here.
	 */
	public byte[] getDocument()
	{
		return document;
	}

	public DocumentStream getDocumentStream()
	{
		return documentStream;
	}

	public byte[] getOldSignature()
	{
		return oldSignature;
	}

	/**
	 * Setting null drops an earlier old signature, so the next signature stands alone.
	 */
	public void setOldSignature(byte[] oldSignature)
	{
		this.oldSignature = oldSignature;
	}

	public String getDocumentFileName()
	{
		return documentFileName;
	}

	public void setDocumentFileName(String documentFileName)
	{
		this.documentFileName = documentFileName;
	}

	public String getSignatureFileName()
	{
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName)
	{
		this.signatureFileName = signatureFileName;
	}

	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	public boolean isPssPadding()
	{
		return pssPadding;
	}

	public void setPssPadding(boolean pssPadding)
	{
		this.pssPadding = pssPadding;
	}

	public byte[] getCertificate()
	{
		return certificate;
	}

	public void setCertificate(byte[] certificate)
	{
		this.certificate = certificate;
	}

	/**
	 * The default 0 means detached CMS by the field's list of codes.
	 */
	public int getSignatureFormatType()
	{
		return signatureFormatType;
	}

	/**
	 * Any int is taken; nothing checks it against the listed codes.
	 */
	public void setSignatureFormatType(int signatureFormatType)
	{
		this.signatureFormatType = signatureFormatType;
	}

	public String getSignatureID()
	{
		return signatureID;
	}

	public void setSignatureID(String signatureID)
	{
		this.signatureID = signatureID;
	}

	public String getXmlDSigReferenceUri()
	{
		return xmlDSigReferenceUri;
	}

	public void setXmlDSigReferenceUri(String xmlDSigReferenceUri)
	{
		this.xmlDSigReferenceUri = xmlDSigReferenceUri;
	}

	public String getXmlDSigNameSpaceName()
	{
		return xmlDSigNameSpaceName;
	}

	public void setXmlDSigNameSpaceName(String xmlDSigNameSpaceName)
	{
		this.xmlDSigNameSpaceName = xmlDSigNameSpaceName;
	}

	public String getXmlDSigNodePath()
	{
		return xmlDSigNodePath;
	}

	public void setXmlDSigNodePath(String xmlDSigNodePath)
	{
		this.xmlDSigNodePath = xmlDSigNodePath;
	}

	public String getXmlDSigTransformFilter()
	{
		return xmlDSigTransformFilter;
	}

	public void setXmlDSigTransformFilter(String xmlDSigTransformFilter)
	{
		this.xmlDSigTransformFilter = xmlDSigTransformFilter;
	}

	/**
	 * Defaults to 0 like the format type; nothing here checks the value.
	 */
	public int getXmlDSigTransformType()
	{
		return xmlDSigTransformType;
	}

	public void setXmlDSigTransformType(int xmlDSigTransformType)
	{
		this.xmlDSigTransformType = xmlDSigTransformType;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}
}
