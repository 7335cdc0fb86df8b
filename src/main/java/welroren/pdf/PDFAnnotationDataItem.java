package welroren.pdf;

import java.io.Serializable;

/**
 * <p>The data of one visible annotation (signature appearance) to place in a PDF document that is
 * signed; a document signature carries them in its request. Its position is a form field, an
 * explicit position (page, left, top) or a predefined position code; its texts, colors and images
 * make the appearance that {@code PdfContext} draws.
 */
public class PDFAnnotationDataItem implements Serializable
{
	/**
	 * The UID is fixed, so a stream written before a field was added still reads, and the missing
	 * field comes out as 0, false or null. Field initializers do not run on deserialization, so a
	 * width absent from the stream reads as 0, not 200. The same holds for the height of 60,
	 * padding of 2, font size of 8 and pdfDisplayAnnotation true.
	 */
	private static final long serialVersionUID = 1L;
	/** The name of the signature form field the signature goes into. */
	private String pdfSigPositionInFormField;
	/** The name of the outline (bookmark) whose page takes the annotation. */
	private String pdfSigPositionInOutlineName;
	/** Whether the annotation is visible (an invisible signature has none). */
	private boolean pdfDisplayAnnotation = true;
	/** The reason of the signature. */
	private String pdfSigReason;
	/** The contact info (signer name) shown. */
	private String pdfSigContactInfo;
	/** The location of the signature. */
	private String pdfSigLocation;
	/** The description shown in the annotation. */
	private String pdfSigDescription;
	/** Whether the signing date is shown. */
	private boolean pdfSigShowDate;
	/** Whether the signing time is shown. */
	private boolean pdfSigShowTime;
	/** Whether the contact info is shown. */
	private boolean pdfSigShowContactInfo;
	/** Whether the reason is shown. */
	private boolean pdfShowReason;
	/** Whether the location is shown. */
	private boolean pdfShowLocation;
	/** Whether the description is shown. */
	private boolean pdfShowDescription;
	/** Whether the phrase 'digitally signed by' is shown. */
	private boolean pdfShowSignedPhrase;
	/** Whether the texts carry their labels (Reason:, Location: ...). */
	private boolean pdfSigAnnotLabels;
	/** The predefined position code: page base 1 first page, 7 last page, 13 new page, 19 the page of pdfSignaturePositionOnPage; plus 0 left, 1 center, 2 right; plus 3 at the bottom. */
	private int pdfSigPosition;
	/** An explicit position: page, left, top (from the top of the page), in points or percent. */
	private int[] pdfSigPositionArray;
	/** Whether the position array is in percent of the page. */
	private boolean pdfSignaturePositionUsesPercent;
	/** The page (from 0) of a position code with page base 19. */
	private int pdfSignaturePositionOnPage;
	/** The width of the annotation in points. */
	private int pdfSigWidth = 200;
	/** The height of the annotation in points. */
	private int pdfSigHeight = 60;
	/** The padding of the texts inside the annotation. */
	private int pdfSigPadding = 2;
	/**
	 * The four side paddings are Integer and start as null, so an unset side can be told apart
	 * from 0. pdfSigPadding, by contrast, is an int that starts at 2.
	 */
	private Integer paddingLeft;
	private Integer paddingTop;
	private Integer paddingRight;
	private Integer paddingBottom;
	/** The font size of the texts. */
	private int pdfSigFontSize = 8;
	/** The text color (RGB, 0 to 1). */
	private float[] pdfSigFontColor;
	/** The background color (RGB, 0 to 1); none leaves the background open. */
	private float[] pdfSigBackgroundColor;
	/**
	 * Starts false. It is a flag apart from pdfSigBackgroundColor, and this class does not make
	 * one depend on the other.
	 */
	private boolean pdfTransparentBackground;
	/** The frame color (RGB, 0 to 1). */
	private float[] frameColor;
	/**
	 * frameThickness, adjustWidth and adjustHeight are wrappers that are null until set; unboxing
	 * a null one throws a NullPointerException.
	 */
	private Integer frameThickness;
	private Boolean adjustWidth;
	private Boolean adjustHeight;
	/**
	 * A primitive, so it starts false.
	 */
	private boolean pdfSigScaleAnnotElements;
	/** An image drawn as the annotation's background. */
	private byte[] pdfSigBackgroundImage;
	/**
	 * An Integer code with no range check here; null means not set.
	 */
	private Integer pdfSigBackgroundImageLayout;
	/**
	 * Starts false; it is set apart from the background image itself.
	 */
	private boolean pdfSigBackgroundImageTextOverlay;
	/** The signer icon image. */
	private byte[] pdfSignatureSignerIcon;
	/**
	 * The icon bytes and this show flag are set separately, so an icon can be present while the
	 * flag stays false.
	 */
	private boolean pdfShowSignerIcon;
	private boolean pdfShowSignerIconAsHighAsAnnotation;
	/**
	 * Layout and index are Integer codes, null until set and unchecked here.
	 */
	private Integer pdfShowSignerIconLayout;
	private Integer pdfShowSignerIconIndex;
	/**
	 * Null until set; no upper or lower bound is applied in this class.
	 */
	private Integer maxSignerIconDimension;
	/** The handwritten signature image of the signer. */
	private byte[] pdfSigUserSignatureImage;
	/**
	 * Both flags start false and can both be true at once; nothing here makes them exclusive.
	 */
	private boolean pdfSigUserSignatureImageAsHighAsAnnotation;
	private boolean pdfSigUserSignatureImageAsBackgroundImage;
	/**
	 * Layout and index are Integer codes, null until set and unchecked here.
	 */
	private Integer pdfSigUserSignatureImageLayout;
	private Integer pdfSigUserSignatureImageIndex;
	/** The initials of the signer. */
	private String pdfSigUserInitial;
	/**
	 * An Integer that is null until set, unlike pdfSigFontSize, which starts at 8.
	 */
	private Integer pdfSigInitialFontSize;
	/** Whether the initials are written in a handwriting font. */
	private boolean pdfSigInitialHandwritingFontFace;
	/** The text of an annotation that shows nothing else. */
	private String pdfEmptyAnnotationContent;
	/** Which parts of the signer make the contact info (see PdfAnnotationDataCodec.buildContactInfo). */
	private int pdfSigAnnotContactInfoTypeId;
	/** The signature position template that places the annotation. */
	private Long sigPosTemplateId;
	/** The keyword whose place in the text places the annotation. */
	private String sigPosKeyword;
	/** The alignment at the keyword: the flags of HorizontalAlignment and VerticalAlignment. */
	private int sigPosAlignment;
	/**
	 * The four flags start false. Their getters are named getIsEndorsement and so on, so bean
	 * tools see properties named isEndorsement and so on; renaming a getter renames the property.
	 */
	private boolean isEndorsement;
	private boolean isInitials;
	private boolean isVirtualFormField;
	private boolean isAnnotationOnly;
	/** The PDFAnnotationDataItemType value. */
	private int type = PDFAnnotationDataItemType.STANDARD.getValue();
	/** The URL of a link annotation. */
	private String link;
	/**
	 * Kept as given; no language code format is checked.
	 */
	private String languageCode;
	/**
	 * jpgConversion and pngTransparency both start false and are independent of each other.
	 */
	private boolean jpgConversion;
	private boolean pngTransparency;
	/**
	 * Null until set; kept as given.
	 */
	private String procurationSignerNameAddition;
	/** Keys of the document information entries written with the signature. */
	private String[] signatureInfoKeys;
	/** Values of the document information entries written with the signature. */
	private String[] signatureInfoValues;

	public String getPdfSigPositionInFormField()
	{
		return pdfSigPositionInFormField;
	}

	public void setPdfSigPositionInFormField(String pdfSigPositionInFormField)
	{
		this.pdfSigPositionInFormField = pdfSigPositionInFormField;
	}

	public String getPdfSigPositionInOutlineName()
	{
		return pdfSigPositionInOutlineName;
	}

	public void setPdfSigPositionInOutlineName(String pdfSigPositionInOutlineName)
	{
		this.pdfSigPositionInOutlineName = pdfSigPositionInOutlineName;
	}

	public boolean getPdfDisplayAnnotation()
	{
		return pdfDisplayAnnotation;
	}

	public void setPdfDisplayAnnotation(boolean pdfDisplayAnnotation)
	{
		this.pdfDisplayAnnotation = pdfDisplayAnnotation;
	}

	public String getPdfSigReason()
	{
		return pdfSigReason;
	}

	public void setPdfSigReason(String pdfSigReason)
	{
		this.pdfSigReason = pdfSigReason;
	}

	public String getPdfSigContactInfo()
	{
		return pdfSigContactInfo;
	}

	public void setPdfSigContactInfo(String pdfSigContactInfo)
	{
		this.pdfSigContactInfo = pdfSigContactInfo;
	}

	public String getPdfSigLocation()
	{
		return pdfSigLocation;
	}

	public void setPdfSigLocation(String pdfSigLocation)
	{
		this.pdfSigLocation = pdfSigLocation;
	}

	public String getPdfSigDescription()
	{
		return pdfSigDescription;
	}

	public void setPdfSigDescription(String pdfSigDescription)
	{
		this.pdfSigDescription = pdfSigDescription;
	}

	public boolean getPdfSigShowDate()
	{
		return pdfSigShowDate;
	}

	public void setPdfSigShowDate(boolean pdfSigShowDate)
	{
		this.pdfSigShowDate = pdfSigShowDate;
	}

	public boolean getPdfSigShowTime()
	{
		return pdfSigShowTime;
	}

	public void setPdfSigShowTime(boolean pdfSigShowTime)
	{
		this.pdfSigShowTime = pdfSigShowTime;
	}

	public boolean getPdfSigShowContactInfo()
	{
		return pdfSigShowContactInfo;
	}

	public void setPdfSigShowContactInfo(boolean pdfSigShowContactInfo)
	{
		this.pdfSigShowContactInfo = pdfSigShowContactInfo;
	}

	public boolean isPdfShowReason()
	{
		return pdfShowReason;
	}

	public void setPdfShowReason(boolean pdfShowReason)
	{
		this.pdfShowReason = pdfShowReason;
	}

	public boolean isPdfShowLocation()
	{
		return pdfShowLocation;
	}

	public void setPdfShowLocation(boolean pdfShowLocation)
	{
		this.pdfShowLocation = pdfShowLocation;
	}

	public boolean isPdfShowDescription()
	{
		return pdfShowDescription;
	}

	public void setPdfShowDescription(boolean pdfShowDescription)
	{
		this.pdfShowDescription = pdfShowDescription;
	}

	public boolean isPdfShowSignedPhrase()
	{
		return pdfShowSignedPhrase;
	}

	public void setPdfShowSignedPhrase(boolean pdfShowSignedPhrase)
	{
		this.pdfShowSignedPhrase = pdfShowSignedPhrase;
	}

	public boolean isPdfSigAnnotLabels()
	{
		return pdfSigAnnotLabels;
	}

	public void setPdfSigAnnotLabels(boolean pdfSigAnnotLabels)
	{
		this.pdfSigAnnotLabels = pdfSigAnnotLabels;
	}

	public int getPdfSigPosition()
	{
		return pdfSigPosition;
	}

	public void setPdfSigPosition(int pdfSigPosition)
	{
		this.pdfSigPosition = pdfSigPosition;
	}

	public int[] getPdfSigPositionArray()
	{
		// Returns the array itself, so a change made by a caller shows here.
		return pdfSigPositionArray;
	}

	public void setPdfSigPositionArray(int[] pdfSigPositionArray)
	{
		// Stores any array as given, including null or one of any length.
		this.pdfSigPositionArray = pdfSigPositionArray;
	}

	public boolean isPdfSignaturePositionUsesPercent()
	{
		return pdfSignaturePositionUsesPercent;
	}

	public void setPdfSignaturePositionUsesPercent(boolean pdfSignaturePositionUsesPercent)
	{
		this.pdfSignaturePositionUsesPercent = pdfSignaturePositionUsesPercent;
	}

	public int getPdfSignaturePositionOnPage()
	{
		return pdfSignaturePositionOnPage;
	}

	public void setPdfSignaturePositionOnPage(int pdfSignaturePositionOnPage)
	{
		// Starts at 0; the setter takes any int, negative values included.
		this.pdfSignaturePositionOnPage = pdfSignaturePositionOnPage;
	}

	public int getPdfSigWidth()
	{
		return pdfSigWidth;
	}

	public void setPdfSigWidth(int pdfSigWidth)
	{
		// Takes any int, including 0 or a negative value; 200 is only the initial value.
		this.pdfSigWidth = pdfSigWidth;
	}

	public int getPdfSigHeight()
	{
		return pdfSigHeight;
	}

	public void setPdfSigHeight(int pdfSigHeight)
	{
		this.pdfSigHeight = pdfSigHeight;
	}

	public int getPdfSigPadding()
	{
		return pdfSigPadding;
	}

	public void setPdfSigPadding(int pdfSigPadding)
	{
		this.pdfSigPadding = pdfSigPadding;
	}

	public Integer getPaddingLeft()
	{
		return paddingLeft;
	}

	public void setPaddingLeft(Integer paddingLeft)
	{
		this.paddingLeft = paddingLeft;
	}

	public Integer getPaddingTop()
	{
		return paddingTop;
	}

	public void setPaddingTop(Integer paddingTop)
	{
		this.paddingTop = paddingTop;
	}

	public Integer getPaddingRight()
	{
		return paddingRight;
	}

	public void setPaddingRight(Integer paddingRight)
	{
		this.paddingRight = paddingRight;
	}

	public Integer getPaddingBottom()
	{
		return paddingBottom;
	}

	public void setPaddingBottom(Integer paddingBottom)
	{
		this.paddingBottom = paddingBottom;
	}

	public int getPdfSigFontSize()
	{
		return pdfSigFontSize;
	}

	public void setPdfSigFontSize(int pdfSigFontSize)
	{
		// Takes any int; 8 is only the initial value.
		this.pdfSigFontSize = pdfSigFontSize;
	}

	public float[] getPdfSigFontColor()
	{
		return pdfSigFontColor;
	}

	public void setPdfSigFontColor(float[] pdfSigFontColor)
	{
		// The color arrays are stored and returned as they are, with no check of their length or
		// of the 0 to 1 range.
		this.pdfSigFontColor = pdfSigFontColor;
	}

	public float[] getPdfSigBackgroundColor()
	{
		return pdfSigBackgroundColor;
	}

	public void setPdfSigBackgroundColor(float[] pdfSigBackgroundColor)
	{
		this.pdfSigBackgroundColor = pdfSigBackgroundColor;
	}

	public boolean getPdfTransparentBackground()
	{
		return pdfTransparentBackground;
	}

	public void setPdfTransparentBackground(boolean pdfTransparentBackground)
	{
		this.pdfTransparentBackground = pdfTransparentBackground;
	}

	public float[] getFrameColor()
	{
		return frameColor;
	}

	public void setFrameColor(float[] frameColor)
	{
		this.frameColor = frameColor;
	}

	public Integer getFrameThickness()
	{
		return frameThickness;
	}

	public void setFrameThickness(Integer frameThickness)
	{
		this.frameThickness = frameThickness;
	}

	public Boolean getAdjustWidth()
	{
		return adjustWidth;
	}

	public void setAdjustWidth(Boolean adjustWidth)
	{
		this.adjustWidth = adjustWidth;
	}

	public Boolean getAdjustHeight()
	{
		return adjustHeight;
	}

	public void setAdjustHeight(Boolean adjustHeight)
	{
		this.adjustHeight = adjustHeight;
	}

	public boolean isPdfSigScaleAnnotElements()
	{
		return pdfSigScaleAnnotElements;
	}

	public void setPdfSigScaleAnnotElements(boolean pdfSigScaleAnnotElements)
	{
		this.pdfSigScaleAnnotElements = pdfSigScaleAnnotElements;
	}

	public byte[] getPdfSigBackgroundImage()
	{
		return pdfSigBackgroundImage;
	}

	public void setPdfSigBackgroundImage(byte[] pdfSigBackgroundImage)
	{
		// The image bytes are stored as given; their length is what getEstimatedAnnotSize adds.
		this.pdfSigBackgroundImage = pdfSigBackgroundImage;
	}

	public Integer getPdfSigBackgroundImageLayout()
	{
		return pdfSigBackgroundImageLayout;
	}

	public void setPdfSigBackgroundImageLayout(Integer pdfSigBackgroundImageLayout)
	{
		this.pdfSigBackgroundImageLayout = pdfSigBackgroundImageLayout;
	}

	public boolean isPdfSigBackgroundImageTextOverlay()
	{
		return pdfSigBackgroundImageTextOverlay;
	}

	public void setPdfSigBackgroundImageTextOverlay(boolean pdfSigBackgroundImageTextOverlay)
	{
		this.pdfSigBackgroundImageTextOverlay = pdfSigBackgroundImageTextOverlay;
	}

	public byte[] getPdfSignatureSignerIcon()
	{
		return pdfSignatureSignerIcon;
	}

	public void setPdfSignatureSignerIcon(byte[] pdfSignatureSignerIcon)
	{
		this.pdfSignatureSignerIcon = pdfSignatureSignerIcon;
	}

	public boolean isPdfShowSignerIcon()
	{
		return pdfShowSignerIcon;
	}

	public void setPdfShowSignerIcon(boolean pdfShowSignerIcon)
	{
		this.pdfShowSignerIcon = pdfShowSignerIcon;
	}

	public boolean isPdfShowSignerIconAsHighAsAnnotation()
	{
		return pdfShowSignerIconAsHighAsAnnotation;
	}

	public void setPdfShowSignerIconAsHighAsAnnotation(boolean pdfShowSignerIconAsHighAsAnnotation)
	{
		this.pdfShowSignerIconAsHighAsAnnotation = pdfShowSignerIconAsHighAsAnnotation;
	}

	public Integer getPdfShowSignerIconLayout()
	{
		return pdfShowSignerIconLayout;
	}

	public void setPdfShowSignerIconLayout(Integer pdfShowSignerIconLayout)
	{
		this.pdfShowSignerIconLayout = pdfShowSignerIconLayout;
	}

	public Integer getPdfShowSignerIconIndex()
	{
		return pdfShowSignerIconIndex;
	}

	public void setPdfShowSignerIconIndex(Integer pdfShowSignerIconIndex)
	{
		this.pdfShowSignerIconIndex = pdfShowSignerIconIndex;
	}

	public Integer getMaxSignerIconDimension()
	{
		return maxSignerIconDimension;
	}

	public void setMaxSignerIconDimension(Integer maxSignerIconDimension)
	{
		this.maxSignerIconDimension = maxSignerIconDimension;
	}

	public byte[] getPdfSigUserSignatureImage()
	{
		return pdfSigUserSignatureImage;
	}

	public void setPdfSigUserSignatureImage(byte[] pdfSigUserSignatureImage)
	{
		this.pdfSigUserSignatureImage = pdfSigUserSignatureImage;
	}

	public boolean isPdfSigUserSignatureImageAsHighAsAnnotation()
	{
		return pdfSigUserSignatureImageAsHighAsAnnotation;
	}

	public void setPdfSigUserSignatureImageAsHighAsAnnotation(boolean pdfSigUserSignatureImageAsHighAsAnnotation)
	{
		this.pdfSigUserSignatureImageAsHighAsAnnotation = pdfSigUserSignatureImageAsHighAsAnnotation;
	}

	public boolean isPdfSigUserSignatureImageAsBackgroundImage()
	{
		return pdfSigUserSignatureImageAsBackgroundImage;
	}

	public void setPdfSigUserSignatureImageAsBackgroundImage(boolean pdfSigUserSignatureImageAsBackgroundImage)
	{
		this.pdfSigUserSignatureImageAsBackgroundImage = pdfSigUserSignatureImageAsBackgroundImage;
	}

	public Integer getPdfSigUserSignatureImageLayout()
	{
		return pdfSigUserSignatureImageLayout;
	}

	public void setPdfSigUserSignatureImageLayout(Integer pdfSigUserSignatureImageLayout)
	{
		this.pdfSigUserSignatureImageLayout = pdfSigUserSignatureImageLayout;
	}

	public Integer getPdfSigUserSignatureImageIndex()
	{
		return pdfSigUserSignatureImageIndex;
	}

	public void setPdfSigUserSignatureImageIndex(Integer pdfSigUserSignatureImageIndex)
	{
		this.pdfSigUserSignatureImageIndex = pdfSigUserSignatureImageIndex;
	}

	public String getPdfSigUserInitial()
	{
		return pdfSigUserInitial;
	}

	public void setPdfSigUserInitial(String pdfSigUserInitial)
	{
		this.pdfSigUserInitial = pdfSigUserInitial;
	}

	public Integer getPdfSigInitialFontSize()
	{
		return pdfSigInitialFontSize;
	}

	public void setPdfSigInitialFontSize(Integer pdfSigInitialFontSize)
	{
		this.pdfSigInitialFontSize = pdfSigInitialFontSize;
	}

	public boolean isPdfSigInitialHandwritingFontFace()
	{
		return pdfSigInitialHandwritingFontFace;
	}

	public void setPdfSigInitialHandwritingFontFace(boolean pdfSigInitialHandwritingFontFace)
	{
		this.pdfSigInitialHandwritingFontFace = pdfSigInitialHandwritingFontFace;
	}

	public String getPdfEmptyAnnotationContent()
	{
		return pdfEmptyAnnotationContent;
	}

	public void setPdfEmptyAnnotationContent(String pdfEmptyAnnotationContent)
	{
		this.pdfEmptyAnnotationContent = pdfEmptyAnnotationContent;
	}

	public int getPdfSigAnnotContactInfoTypeId()
	{
		return pdfSigAnnotContactInfoTypeId;
	}

	public void setPdfSigAnnotContactInfoTypeId(int pdfSigAnnotContactInfoTypeId)
	{
		this.pdfSigAnnotContactInfoTypeId = pdfSigAnnotContactInfoTypeId;
	}

	public Long getSigPosTemplateId()
	{
		return sigPosTemplateId;
	}

	public void setSigPosTemplateId(Long sigPosTemplateId)
	{
		this.sigPosTemplateId = sigPosTemplateId;
	}

	public String getSigPosKeyword()
	{
		return sigPosKeyword;
	}

	public void setSigPosKeyword(String sigPosKeyword)
	{
		this.sigPosKeyword = sigPosKeyword;
	}

	public int getSigPosAlignment()
	{
		return sigPosAlignment;
	}

	public void setSigPosAlignment(int sigPosAlignment)
	{
		this.sigPosAlignment = sigPosAlignment;
	}

	public boolean getIsEndorsement()
	{
		return isEndorsement;
	}

	public void setIsEndorsement(boolean isEndorsement)
	{
		this.isEndorsement = isEndorsement;
	}

	public boolean getIsInitials()
	{
		return isInitials;
	}

	public void setIsInitials(boolean isInitials)
	{
		this.isInitials = isInitials;
	}

	public boolean getIsVirtualFormField()
	{
		return isVirtualFormField;
	}

	public void setIsVirtualFormField(boolean isVirtualFormField)
	{
		this.isVirtualFormField = isVirtualFormField;
	}

	public boolean getIsAnnotationOnly()
	{
		return isAnnotationOnly;
	}

	public void setIsAnnotationOnly(boolean isAnnotationOnly)
	{
		this.isAnnotationOnly = isAnnotationOnly;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		// Takes any int; it is not checked against the PDFAnnotationDataItemType values here.
		this.type = type;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public String getLanguageCode()
	{
		return languageCode;
	}

	public void setLanguageCode(String languageCode)
	{
		this.languageCode = languageCode;
	}

	public boolean isJpgConversion()
	{
		return jpgConversion;
	}

	public void setJpgConversion(boolean jpgConversion)
	{
		this.jpgConversion = jpgConversion;
	}

	public boolean isPngTransparency()
	{
		return pngTransparency;
	}

	public void setPngTransparency(boolean pngTransparency)
	{
		this.pngTransparency = pngTransparency;
	}

	public String getProcurationSignerNameAddition()
	{
		return procurationSignerNameAddition;
	}

	public void setProcurationSignerNameAddition(String procurationSignerNameAddition)
	{
		this.procurationSignerNameAddition = procurationSignerNameAddition;
	}

	public String[] getSignatureInfoKeys()
	{
		return signatureInfoKeys;
	}

	public void setSignatureInfoKeys(String[] signatureInfoKeys)
	{
		this.signatureInfoKeys = signatureInfoKeys;
	}

	public String[] getSignatureInfoValues()
	{
		return signatureInfoValues;
	}

	/**
	 * Keys and values are separate arrays, and nothing here keeps their lengths equal.
	 */
	public void setSignatureInfoValues(String[] signatureInfoValues)
	{
		this.signatureInfoValues = signatureInfoValues;
	}

	/**
	 * Whether the annotation shows a QR code (its type is QR_CODE).
	 */
	public boolean isQrcode()
	{
		// Reads type as it stands, so the result changes with every setType.
		return PDFAnnotationDataItemType.QR_CODE.equalsValue(type);
	}

	/**
	 * The estimated size in bytes the annotation adds to the document: its images and a few
	 * kilobytes of appearance.
	 */
	public int getEstimatedAnnotSize()
	{
		// A fixed 4096 bytes stands for the appearance before any image is added.
		int size = 4096;
		// Only these three images count, and a null one adds nothing. For example, a 10000-byte
		// background image and a 2000-byte user signature image with no icon give 4096 + 10000 +
		// 2000 = 16096.
		for (byte[] image : new byte[][] {pdfSigBackgroundImage, pdfSignatureSignerIcon, pdfSigUserSignatureImage})
		{
			// The show flags are not consulted, so an image that is set but hidden, such as an
			// icon with pdfShowSignerIcon false, still counts.
			if (image != null)
			{
				size += image.length;
			}
		}
		return size;
	}
}
