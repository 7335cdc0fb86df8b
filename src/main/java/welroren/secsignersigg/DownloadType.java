package welroren.secsignersigg;

import java.util.EnumSet;
import java.util.Set;

/**
 * <p>The kinds of files a portfolio's download (or a mail's attachments) holds.
 */
public enum DownloadType
{
	/** A document of the portfolio. */
	DOCUMENT,
	/** The signature of a document. */
	SIGNATURE,
	/** The verification report of the signatures. */
	REPORT,
	/** The protocol of the workflow. */
	WORKFLOW_PROTOCOL,
	/** A filled web form. */
	WEB_FORM,
	/** The ZIP file of the portfolio. */
	PORTFOLIO;

	/**
	 * The kinds that are files of the portfolio of their own (with an id).
	 */
	public static Set<DownloadType> supportedTypes()
	{
		return EnumSet.of(DOCUMENT, SIGNATURE, WEB_FORM);
	}
}
