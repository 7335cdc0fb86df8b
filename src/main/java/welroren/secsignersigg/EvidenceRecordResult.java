package welroren.secsignersigg;

import java.util.Date;

/**
 * <p>The result of the check of an evidence record over a signature: the date from which on it
 * proves the signature existed (its first archive time stamp).
 */
public class EvidenceRecordResult
{
	/**
	 * Null when the record holds no archive time stamps.
	 */
	private final Date firstTimestamp;

	EvidenceRecordResult(Date firstTimestamp)
	{
		this.firstTimestamp = firstTimestamp;
	}

	/** The time of the record's first archive time stamp. */
	public Date g()
	{
		return firstTimestamp;
	}
}
