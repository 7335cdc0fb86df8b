package welroren.secsignersigg;

import java.util.Date;

/**
 * <p>What a signed TIFF document tells of its signature: the signing date.
 */
public class TiffDocInfo
{
	private final Date signingDate;

	public TiffDocInfo(Date signingDate)
	{
		// The Date is kept as given, not copied, so a change by the caller shows here.
		this.signingDate = signingDate;
	}

	/** The signing date, or null. */
	public Date b()
	{
		return signingDate;
	}
}
