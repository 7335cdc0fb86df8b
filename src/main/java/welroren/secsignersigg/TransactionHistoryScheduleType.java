package welroren.secsignersigg;

/**
 * The schedule that deletes the transaction history older than the user config keeps it.
 */
public class TransactionHistoryScheduleType extends ScheduleType
{
	public TransactionHistoryScheduleType()
	{
		super("transaction-history");
	}
}
