package welroren.secsignersigg;

import java.util.Date;

/**
 * <p>What a signed PDF document tells: its signatures' number, the document (as far as a
 * signature covers it) and the signing time its signature dictionary names.
 */
public class PdfDocInfo
{
	private final int signatureCount;
	private final byte[] document;
	/**
	 * Null when the signature dictionary names no /M.
	 */
	private final Date signingTime;

	/**
	 * The document array is kept as given, not copied.
	 */
	PdfDocInfo(int signatureCount, byte[] document, Date signingTime)
	{
		this.signatureCount = signatureCount;
		this.document = document;
		this.signingTime = signingTime;
	}

	/** The number of signatures in the document. */
	public int a()
	{
		return signatureCount;
	}

	/** The document. */
	public byte[] c()
	{
		return document;
	}

	/** The signing time of the signature dictionary (/M), or null. */
	public Date h()
	{
		return signingTime;
	}
}
