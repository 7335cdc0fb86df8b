package welroren.secsignersigg;

import java.util.List;

/**
 * <p>The verification report of one signer: its lines.
 */
public class SignerReport
{
	private final List<ReportMessage> lines;

	/**
	 * Keeps the list it is given, not a copy; d() returns that same list.
	 */
	SignerReport(List<ReportMessage> lines)
	{
		this.lines = lines;
	}

	/** The report's lines. */
	public List<ReportMessage> d()
	{
		return lines;
	}
}
