package welroren.secsignersigg;

import java.util.List;

/**
 * <p>The result of the check of a signature: the reports of its signers and the overall status,
 * the worst of theirs ({@link VerificationReport#VALID} only if all signers are valid).
 */
public class VerificationResult
{
	private final List<VerificationReport> reports;

	public VerificationResult(List<VerificationReport> reports)
	{
		// The list is kept as given, so later changes to it change what getStatus returns.
		this.reports = reports;
	}

	public List<VerificationReport> getReports()
	{
		return reports;
	}

	/**
	 * @return {@link VerificationReport#INVALID} if a signer is invalid or there is none,
	 *         {@link VerificationReport#INDETERMINATE} if one is not sure, else
	 *         {@link VerificationReport#VALID}
	 */
	public int getStatus()
	{
		// With no reports the status is INVALID, so a signature without signers is never VALID.
		int status = reports.isEmpty() ? VerificationReport.INVALID : VerificationReport.VALID;
		for (VerificationReport report : reports)
		{
			if (report.getStatus() == VerificationReport.INVALID)
			{
				// The first invalid report decides the result; later reports are not looked at.
				return VerificationReport.INVALID;
			}
			if (report.getStatus() == VerificationReport.INDETERMINATE)
			{
				status = VerificationReport.INDETERMINATE;
			}
		}
		return status;
	}
}
