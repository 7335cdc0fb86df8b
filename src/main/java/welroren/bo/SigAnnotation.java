/*
 * Holds every setting of one signature annotation type for one organisation as a flat bean: size
 * and padding, which elements to show, font, colours and frame, a background image and a signer
 * icon as raw bytes, the placement of the user's signature image, and which options the signer
 * gets. defAttributes returns 54 names, one per field except description, which has no field here.
 * All values are boxed types or byte arrays, so each may be null, and every accessor passes its
 * value through without a check or default.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Look of a signature annotation of one type in an organisation: texts shown, sizes, colours, images and the options offered to the signer.
 */
public class SigAnnotation extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * The order runs from orgId and type through text, size and display settings to the signer
	 * options and ends with the offsets x and y; each name matches a field declared below except
	 * description.
	 */
	private static final String[] attributeNames = { "orgId", "type", "hidden", "description", "location", "reason", "contactInfoTypeId", "width", "height", "padding", "paddingLeft", "paddingTop", "paddingRight", "paddingBottom", "showDate", "showTime", "showContactInfo", "showReason", "showLocation", "showDescription", "annotLabels", "showSignedPhrase", "scaleAnnotElements", "adjustWidth", "adjustHeight", "fontSize", "initialFontSize", "initialHandwritingFontFace", "fontColor", "backgroundColor", "transparentBackground", "backgroundImageLayout", "backgroundImage", "frameColor", "frameThickness", "signerIcon", "showSignerIcon", "signerIconAsHighAsAnnotation", "signerIconLayout", "signerIconIndex", "userSignatureImageAsHighAsAnnotation", "userSignatureImageLayout", "userSignatureImageIndex", "userSignatureImageAsBackgroundImage", "backgroundImageTextOverlay", "signatureUploadEnabled", "forceSignature", "imageSelectEnabled", "useProfileSignatureImage", "workflowOptionsEnabled", "textOverrideEnabled", "sizeAdjustable", "x", "y" };

	private Long orgId;
	/**
	 * An Integer code for the kind of annotation; this class defines none of its values.
	 */
	private Integer type;
	/**
	 * Boxed like every flag here, so it may be null as well as true or false.
	 */
	private Boolean hidden;
	private String location;
	private String reason;
	/**
	 * An Integer here, while ids in the other classes of this package are mostly Long.
	 */
	private Integer contactInfoTypeId;
	/**
	 * width and height are Integers with no range check; null, zero or a negative value is stored
	 * unchanged.
	 */
	private Integer width;
	private Integer height;
	/**
	 * padding and the four side paddings are independent fields; setting one changes none of the
	 * others.
	 */
	private Integer padding;
	private Integer paddingLeft;
	private Integer paddingTop;
	private Integer paddingRight;
	private Integer paddingBottom;
	/**
	 * The six show flags from here to showDescription each switch one element on its own; none
	 * depends on another in this class.
	 */
	private Boolean showDate;
	private Boolean showTime;
	private Boolean showContactInfo;
	private Boolean showReason;
	private Boolean showLocation;
	private Boolean showDescription;
	private Boolean annotLabels;
	private Boolean showSignedPhrase;
	/**
	 * scaleAnnotElements, adjustWidth and adjustHeight are separate flags; nothing here keeps them
	 * consistent with width and height.
	 */
	private Boolean scaleAnnotElements;
	private Boolean adjustWidth;
	private Boolean adjustHeight;
	/**
	 * fontSize and initialFontSize are separate values, and neither is checked to be positive.
	 */
	private Integer fontSize;
	private Integer initialFontSize;
	/**
	 * A Boolean despite its name: a flag, not the name of a font.
	 */
	private Boolean initialHandwritingFontFace;
	/**
	 * Colours here are plain strings, not parsed or checked.
	 */
	private String fontColor;
	private String backgroundColor;
	/**
	 * transparentBackground and backgroundColor are both kept; this class does not decide which
	 * one applies.
	 */
	private Boolean transparentBackground;
	/**
	 * The three layout fields are Integer codes whose values this class does not define.
	 */
	private Integer backgroundImageLayout;
	/**
	 * Image bytes are kept as the given array, not copied, and the getter returns that same array.
	 */
	private byte[] backgroundImage;
	private String frameColor;
	/**
	 * An Integer with no range check.
	 */
	private Integer frameThickness;
	/**
	 * Like backgroundImage, kept as the given array without a copy.
	 */
	private byte[] signerIcon;
	private Boolean showSignerIcon;
	private Boolean signerIconAsHighAsAnnotation;
	private Integer signerIconLayout;
	/**
	 * signerIconIndex and userSignatureImageIndex are plain Integers, stored without a range
	 * check.
	 */
	private Integer signerIconIndex;
	private Boolean userSignatureImageAsHighAsAnnotation;
	private Integer userSignatureImageLayout;
	private Integer userSignatureImageIndex;
	/**
	 * userSignatureImageAsBackgroundImage and backgroundImageTextOverlay are independent flags;
	 * nothing here ties either to whether backgroundImage is set.
	 */
	private Boolean userSignatureImageAsBackgroundImage;
	private Boolean backgroundImageTextOverlay;
	/**
	 * The flags from here to sizeAdjustable are each stored on their own; this class does not
	 * enforce any combination, e.g. forceSignature with signatureUploadEnabled false.
	 */
	private Boolean signatureUploadEnabled;
	private Boolean forceSignature;
	private Boolean imageSelectEnabled;
	private Boolean useProfileSignatureImage;
	private Boolean workflowOptionsEnabled;
	private Boolean textOverrideEnabled;
	private Boolean sizeAdjustable;
	/** The offset of an automatic signature from the point of its search phrase (to the right, downwards, in PDF points). */
	private Integer x;
	/**
	 * The vertical part of the offset described on x; like x it is an Integer and may be null.
	 */
	private Integer y;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Integer getType()
	{
		return type;
	}

	public void setType(Integer type)
	{
		this.type = type;
	}

	public Boolean getHidden()
	{
		return hidden;
	}

	public void setHidden(Boolean hidden)
	{
		this.hidden = hidden;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	public Integer getContactInfoTypeId()
	{
		return contactInfoTypeId;
	}

	public void setContactInfoTypeId(Integer contactInfoTypeId)
	{
		this.contactInfoTypeId = contactInfoTypeId;
	}

	public Integer getWidth()
	{
		return width;
	}

	public void setWidth(Integer width)
	{
		this.width = width;
	}

	public Integer getHeight()
	{
		return height;
	}

	public void setHeight(Integer height)
	{
		this.height = height;
	}

	public Integer getPadding()
	{
		return padding;
	}

	public void setPadding(Integer padding)
	{
		this.padding = padding;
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

	public Boolean getShowDate()
	{
		return showDate;
	}

	public void setShowDate(Boolean showDate)
	{
		this.showDate = showDate;
	}

	public Boolean getShowTime()
	{
		return showTime;
	}

	public void setShowTime(Boolean showTime)
	{
		this.showTime = showTime;
	}

	public Boolean getShowContactInfo()
	{
		return showContactInfo;
	}

	public void setShowContactInfo(Boolean showContactInfo)
	{
		this.showContactInfo = showContactInfo;
	}

	public Boolean getShowReason()
	{
		return showReason;
	}

	public void setShowReason(Boolean showReason)
	{
		this.showReason = showReason;
	}

	public Boolean getShowLocation()
	{
		return showLocation;
	}

	public void setShowLocation(Boolean showLocation)
	{
		this.showLocation = showLocation;
	}

	public Boolean getShowDescription()
	{
		return showDescription;
	}

	public void setShowDescription(Boolean showDescription)
	{
		this.showDescription = showDescription;
	}

	public Boolean getAnnotLabels()
	{
		return annotLabels;
	}

	public void setAnnotLabels(Boolean annotLabels)
	{
		this.annotLabels = annotLabels;
	}

	public Boolean getShowSignedPhrase()
	{
		return showSignedPhrase;
	}

	public void setShowSignedPhrase(Boolean showSignedPhrase)
	{
		this.showSignedPhrase = showSignedPhrase;
	}

	public Boolean getScaleAnnotElements()
	{
		return scaleAnnotElements;
	}

	public void setScaleAnnotElements(Boolean scaleAnnotElements)
	{
		this.scaleAnnotElements = scaleAnnotElements;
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

	public Integer getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(Integer fontSize)
	{
		this.fontSize = fontSize;
	}

	public Integer getInitialFontSize()
	{
		return initialFontSize;
	}

	public void setInitialFontSize(Integer initialFontSize)
	{
		this.initialFontSize = initialFontSize;
	}

	public Boolean getInitialHandwritingFontFace()
	{
		return initialHandwritingFontFace;
	}

	public void setInitialHandwritingFontFace(Boolean initialHandwritingFontFace)
	{
		this.initialHandwritingFontFace = initialHandwritingFontFace;
	}

	public String getFontColor()
	{
		return fontColor;
	}

	public void setFontColor(String fontColor)
	{
		this.fontColor = fontColor;
	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	public Boolean getTransparentBackground()
	{
		return transparentBackground;
	}

	public void setTransparentBackground(Boolean transparentBackground)
	{
		this.transparentBackground = transparentBackground;
	}

	public Integer getBackgroundImageLayout()
	{
		return backgroundImageLayout;
	}

	public void setBackgroundImageLayout(Integer backgroundImageLayout)
	{
		this.backgroundImageLayout = backgroundImageLayout;
	}

	/**
	 * Returns the stored array itself; a caller that changes it changes this object.
	 */
	public byte[] getBackgroundImage()
	{
		return backgroundImage;
	}

	public void setBackgroundImage(byte[] backgroundImage)
	{
		this.backgroundImage = backgroundImage;
	}

	public String getFrameColor()
	{
		return frameColor;
	}

	public void setFrameColor(String frameColor)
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

	/**
	 * Returns the stored array itself, as for the background image.
	 */
	public byte[] getSignerIcon()
	{
		return signerIcon;
	}

	public void setSignerIcon(byte[] signerIcon)
	{
		this.signerIcon = signerIcon;
	}

	public Boolean getShowSignerIcon()
	{
		return showSignerIcon;
	}

	public void setShowSignerIcon(Boolean showSignerIcon)
	{
		this.showSignerIcon = showSignerIcon;
	}

	public Boolean getSignerIconAsHighAsAnnotation()
	{
		return signerIconAsHighAsAnnotation;
	}

	public void setSignerIconAsHighAsAnnotation(Boolean signerIconAsHighAsAnnotation)
	{
		this.signerIconAsHighAsAnnotation = signerIconAsHighAsAnnotation;
	}

	public Integer getSignerIconLayout()
	{
		return signerIconLayout;
	}

	public void setSignerIconLayout(Integer signerIconLayout)
	{
		this.signerIconLayout = signerIconLayout;
	}

	public Integer getSignerIconIndex()
	{
		return signerIconIndex;
	}

	public void setSignerIconIndex(Integer signerIconIndex)
	{
		this.signerIconIndex = signerIconIndex;
	}

	public Boolean getUserSignatureImageAsHighAsAnnotation()
	{
		return userSignatureImageAsHighAsAnnotation;
	}

	public void setUserSignatureImageAsHighAsAnnotation(Boolean userSignatureImageAsHighAsAnnotation)
	{
		this.userSignatureImageAsHighAsAnnotation = userSignatureImageAsHighAsAnnotation;
	}

	public Integer getUserSignatureImageLayout()
	{
		return userSignatureImageLayout;
	}

	public void setUserSignatureImageLayout(Integer userSignatureImageLayout)
	{
		this.userSignatureImageLayout = userSignatureImageLayout;
	}

	public Integer getUserSignatureImageIndex()
	{
		return userSignatureImageIndex;
	}

	public void setUserSignatureImageIndex(Integer userSignatureImageIndex)
	{
		this.userSignatureImageIndex = userSignatureImageIndex;
	}

	public Boolean getUserSignatureImageAsBackgroundImage()
	{
		return userSignatureImageAsBackgroundImage;
	}

	public void setUserSignatureImageAsBackgroundImage(Boolean userSignatureImageAsBackgroundImage)
	{
		this.userSignatureImageAsBackgroundImage = userSignatureImageAsBackgroundImage;
	}

	public Boolean getBackgroundImageTextOverlay()
	{
		return backgroundImageTextOverlay;
	}

	public void setBackgroundImageTextOverlay(Boolean backgroundImageTextOverlay)
	{
		this.backgroundImageTextOverlay = backgroundImageTextOverlay;
	}

	public Boolean getSignatureUploadEnabled()
	{
		return signatureUploadEnabled;
	}

	public void setSignatureUploadEnabled(Boolean signatureUploadEnabled)
	{
		this.signatureUploadEnabled = signatureUploadEnabled;
	}

	public Boolean getForceSignature()
	{
		return forceSignature;
	}

	public void setForceSignature(Boolean forceSignature)
	{
		this.forceSignature = forceSignature;
	}

	public Boolean getImageSelectEnabled()
	{
		return imageSelectEnabled;
	}

	public void setImageSelectEnabled(Boolean imageSelectEnabled)
	{
		this.imageSelectEnabled = imageSelectEnabled;
	}

	public Boolean getUseProfileSignatureImage()
	{
		return useProfileSignatureImage;
	}

	public void setUseProfileSignatureImage(Boolean useProfileSignatureImage)
	{
		this.useProfileSignatureImage = useProfileSignatureImage;
	}

	public Boolean getWorkflowOptionsEnabled()
	{
		return workflowOptionsEnabled;
	}

	public void setWorkflowOptionsEnabled(Boolean workflowOptionsEnabled)
	{
		this.workflowOptionsEnabled = workflowOptionsEnabled;
	}

	public Boolean getTextOverrideEnabled()
	{
		return textOverrideEnabled;
	}

	public void setTextOverrideEnabled(Boolean textOverrideEnabled)
	{
		this.textOverrideEnabled = textOverrideEnabled;
	}

	/**
	 * Named with is, yet returns a boxed Boolean: a null field comes back as null, unlike
	 * EMailGroup.isDefaultGroup, and unboxing that result in a condition would throw a
	 * NullPointerException.
	 */
	public Boolean isSizeAdjustable()
	{
		return sizeAdjustable;
	}

	public void setSizeAdjustable(Boolean sizeAdjustable)
	{
		this.sizeAdjustable = sizeAdjustable;
	}

	/**
	 * Returns the horizontal offset as stored, possibly null; no default is filled in here.
	 */
	public Integer getX()
	{
		return x;
	}

	public void setX(Integer x)
	{
		this.x = x;
	}

	/**
	 * Returns the vertical offset as stored, possibly null; no default is filled in here.
	 */
	public Integer getY()
	{
		return y;
	}

	public void setY(Integer y)
	{
		this.y = y;
	}
}
