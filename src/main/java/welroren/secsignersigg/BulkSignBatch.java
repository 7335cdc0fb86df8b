package welroren.secsignersigg;

/**
 * A batch of a bulk sign process (see {@link BulkSignService#processBatch}).
 */
public final class BulkSignBatch
{
	/**
	 * Never instantiated; the class only groups the Status enum.
	 */
	private BulkSignBatch()
	{
	}

	/**
	 * The state of a batch while the bulk sign service works on it.
	 */
	public enum Status
	{
		/** Waiting to be processed. */
		PENDING,
		/** Being processed. */
		RUNNING,
		/** All documents of the batch were handled. */
		FINISHED,
		/** Stopped by an error or a cancel. */
		FAILED
	}
}
