package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>The result of the check of one signer of a signature: whether its signature is intact and
 * its certificate valid, with the findings that led there.
 */
public class VerificationReport
{
	/** The signature is intact and its certificate valid. */
	public static final int VALID = 1;

	/** The signature is broken or its certificate not valid. */
	public static final int INVALID = 0;

	/** The signature is intact but its certificate could not be checked. */
	public static final int INDETERMINATE = 2;

	private final int signerIndex;

	private final String signer;

	private final Date signingTime;

	/**
	 * A new report starts VALID, so a report without findings counts as valid. The constant values
	 * do not follow severity (INDETERMINATE is 2), so compare statuses by name, not by size.
	 */
	private int status = VALID;

	private final List<String> findings = new ArrayList<>();

	/**
	 * @param signer      the subject of the signer's certificate, or null if it is not known
	 * @param signingTime the signing time the signer claims, or null
	 */
	public VerificationReport(int signerIndex, String signer, Date signingTime)
	{
		this.signerIndex = signerIndex;
		this.signer = signer;
		this.signingTime = signingTime;
	}

	public int getSignerIndex()
	{
		return signerIndex;
	}

	public String getSigner()
	{
		return signer;
	}

	public Date getSigningTime()
	{
		return signingTime;
	}

	public int getStatus()
	{
		return status;
	}

	public List<String> getFindings()
	{
		// This is the live list, in the order the findings were added.
		return findings;
	}

	/**
	 * Adds a finding that makes the signature invalid.
	 */
	public void fail(String finding)
	{
		// INVALID cannot be undone: doubt leaves it as it is, and fail may be called any number of
		// times.
		status = INVALID;
		findings.add(finding);
	}

	/**
	 * Adds a finding that leaves the result open, unless it is invalid already.
	 */
	public void doubt(String finding)
	{
		if (status == VALID)
		{
			status = INDETERMINATE;
		}
		findings.add(finding);
	}

	/**
	 * Adds a finding that does not change the result.
	 */
	public void note(String finding)
	{
		findings.add(finding);
	}
}
