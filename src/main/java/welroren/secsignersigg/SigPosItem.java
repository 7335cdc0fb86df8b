package welroren.secsignersigg;

/**
 * <p>A signature position of a step as a request gives it: a stacked signature, endorsement or initials,
 * its place (page, left, top, width, height), its type, whether a QR code is drawn, the (portfolio or
 * template) document it is on, its annotation data (encoded) and whether the signer may edit it.
 */
public class SigPosItem
{
	/**
	 * All fields are boxed and start as null, so a value the request leaves out stays null rather
	 * than false or 0. Unboxing such a getter result throws NullPointerException.
	 */
	private Boolean signStack;
	private Boolean endorsement;
	private Boolean initials;
	/**
	 * Place and size are kept as the request gives them. Nothing here checks their range or that
	 * width and height are positive.
	 */
	private Long left;
	private Long top;
	private Long width;
	private Long height;
	private Long page;
	private String sigType;
	private Boolean qrCode;
	private Long documentId;
	private Long templateDocId;
	/**
	 * Kept encoded as received; this class neither decodes nor checks it.
	 */
	private String dataItem;
	private Boolean editFlag;

	public Boolean getSignStack()
	{
		return signStack;
	}

	public void setSignStack(Boolean signStack)
	{
		this.signStack = signStack;
	}

	public Boolean getEndorsement()
	{
		return endorsement;
	}

	public void setEndorsement(Boolean endorsement)
	{
		this.endorsement = endorsement;
	}

	public Boolean getInitials()
	{
		return initials;
	}

	public void setInitials(Boolean initials)
	{
		this.initials = initials;
	}

	public void setLeft(Long left)
	{
		this.left = left;
	}

	public void setTop(Long top)
	{
		this.top = top;
	}

	public Long getWidth()
	{
		return width;
	}

	public void setWidth(Long width)
	{
		this.width = width;
	}

	public Long getHeight()
	{
		return height;
	}

	public void setHeight(Long height)
	{
		this.height = height;
	}

	public void setPage(Long page)
	{
		this.page = page;
	}

	public void setSigType(String sigType)
	{
		this.sigType = sigType;
	}

	public Boolean getQrCode()
	{
		return qrCode;
	}

	public void setQrCode(Boolean qrCode)
	{
		this.qrCode = qrCode;
	}

	public Long getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(Long documentId)
	{
		this.documentId = documentId;
	}

	public Long getTemplateDocId()
	{
		return templateDocId;
	}

	public void setTemplateDocId(Long templateDocId)
	{
		this.templateDocId = templateDocId;
	}

	public String getDataItem()
	{
		return dataItem;
	}

	public void setDataItem(String dataItem)
	{
		this.dataItem = dataItem;
	}

	public void setEditFlag(Boolean editFlag)
	{
		this.editFlag = editFlag;
	}
}
