package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.formfield.PDFFormFieldDataItem;

/**
 * A document of a signature process that is signed by its hash (e.g. by a remote signature
 * provider): the document (its bytes, or the ID of the stored workflow document to load them
 * from), how it is signed (annotations, form field values, page, signing time), the hash sent to
 * be signed with the digest that made it, and the signed document that results.
 */
public class DocumentHash
{
	private Long id;
	private Long documentDbId;
	private String name;
	private byte[] content;
	private Integer actionTypeId;
	private PDFAnnotationDataItem[] annotations;
	private PDFFormFieldDataItem[] formFieldValues;
	private Boolean incrementalUpdate = Boolean.TRUE;
	private Integer pdfPageNumber;
	private Date signingTime;
	private PdfContext pdfContext;
	private byte[] hash;
	private DataTap digest;
	private byte[] signedContent;
	private String signedFileName;
	private SignatureProfile signatureProfile;
	/** What sign-me is asked to sign for the document (see {@link SignMeSigner#createContent}). */
	private String signMeContent;
	/** The XML signature prepared for an XML document, and the hint its reference id was made from. */
	private XmlSignature xmlSignature;
	private String referenceIdHint;

	/**
	 * The sum of the sizes of the documents' bytes at hand.
	 */
	public static long getTotalSize(List<DocumentHash> documents)
	{
		long size = 0;
		if (documents != null)
		{
			for (DocumentHash document : documents)
			{
				if (document != null && document.content != null)
				{
					size += document.content.length;
				}
			}
		}
		return size;
	}

	/**
	 * Drops the bytes held (document, parsed PDF, signed document) once the process is over.
	 */
	public void release()
	{
		if (pdfContext != null)
		{
			pdfContext.close(true);
			pdfContext = null;
		}
		content = null;
		signedContent = null;
	}

	/**
	 * Sets the hash to be signed and the digest that made it.
	 */
	public void setHash(byte[] hash, DataTap digest)
	{
		this.hash = hash;
		this.digest = digest;
	}

	public byte[] getHash()
	{
		return hash;
	}

	public DataTap getDigest()
	{
		return digest;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	/**
	 * The ID of the stored workflow document the bytes are loaded from.
	 */
	public Long getDocumentDbId()
	{
		return documentDbId;
	}

	public void setDocumentDbId(Long documentDbId)
	{
		this.documentDbId = documentDbId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public byte[] getContent()
	{
		return content;
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public Integer getActionTypeId()
	{
		return actionTypeId;
	}

	public void setActionTypeId(Integer actionTypeId)
	{
		this.actionTypeId = actionTypeId;
	}

	public PDFAnnotationDataItem[] getAnnotations()
	{
		return annotations;
	}

	public void setAnnotations(PDFAnnotationDataItem[] annotations)
	{
		this.annotations = annotations;
	}

	public PDFFormFieldDataItem[] getFormFieldValues()
	{
		return formFieldValues;
	}

	public void setFormFieldValues(PDFFormFieldDataItem[] formFieldValues)
	{
		this.formFieldValues = formFieldValues;
	}

	/**
	 * Whether the signature is added as a revision of the document as it is (the default).
	 */
	public Boolean getIncrementalUpdate()
	{
		return incrementalUpdate;
	}

	public void setIncrementalUpdate(Boolean incrementalUpdate)
	{
		this.incrementalUpdate = incrementalUpdate;
	}

	public Integer getPdfPageNumber()
	{
		return pdfPageNumber;
	}

	public void setPdfPageNumber(Integer pdfPageNumber)
	{
		this.pdfPageNumber = pdfPageNumber;
	}

	public Date getSigningTime()
	{
		return signingTime;
	}

	public void setSigningTime(Date signingTime)
	{
		this.signingTime = signingTime;
	}

	/**
	 * The parsed PDF kept between hashing and inserting the signature (for encrypted documents).
	 */
	public PdfContext getPdfContext()
	{
		return pdfContext;
	}

	public void setPdfContext(PdfContext pdfContext)
	{
		this.pdfContext = pdfContext;
	}

	public byte[] getSignedContent()
	{
		return signedContent;
	}

	public void setSignedContent(byte[] signedContent)
	{
		this.signedContent = signedContent;
	}

	public String getSignedFileName()
	{
		return signedFileName;
	}

	public void setSignedFileName(String signedFileName)
	{
		this.signedFileName = signedFileName;
	}

	public SignatureProfile getSignatureProfile()
	{
		return signatureProfile;
	}

	public void setSignatureProfile(SignatureProfile signatureProfile)
	{
		this.signatureProfile = signatureProfile;
	}

	public String getSignMeContent()
	{
		return signMeContent;
	}

	public void setSignMeContent(String signMeContent)
	{
		this.signMeContent = signMeContent;
	}

	/**
	 * The XML signature prepared for the document (an XML document), or null.
	 */
	public XmlSignature getXmlSignature()
	{
		return xmlSignature;
	}

	/**
	 * Keeps the XML signature prepared for the document and the hint its reference id was made
	 * from, so that the same signature can be made again when the signature value comes back.
	 */
	public void setXmlSignature(XmlSignature xmlSignature, String referenceIdHint)
	{
		this.xmlSignature = xmlSignature;
		this.referenceIdHint = referenceIdHint;
	}

	public String getReferenceIdHint()
	{
		return referenceIdHint;
	}

	/**
	 * The id of the prepared XML signature, or null.
	 */
	public String getSignatureId()
	{
		return xmlSignature == null ? null : xmlSignature.getSignatureId();
	}

	/**
	 * The SHA-1 hashes of the public keys the prepared XML signature accepts, or null for any.
	 */
	public java.util.Map<String, java.util.Queue<String>> getCertificateHashes()
	{
		return xmlSignature == null ? null : xmlSignature.getCertificateHashes();
	}
}
