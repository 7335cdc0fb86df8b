package welroren.secsignersigg;

import java.util.Date;

/**
 * <p>A signed XML document: its bytes and the signing time its signature states.
 */
public class XmlDocument
{
	private final byte[] document;
	private final Date signingTime;

	public XmlDocument(byte[] document, Date signingTime)
	{
		// The array and the date are kept as given, not copied, so later changes to them show
		// here.
		this.document = document;
		this.signingTime = signingTime;
	}

	/** The document. */
	public byte[] j()
	{
		return document;
	}

	/** The signing time, or null. */
	public Date l()
	{
		return signingTime;
	}
}
