package welroren.secsignersigg;

/**
 * <p>Thrown when a shared access link is used from more different addresses than allowed within
 * the limit's period.
 */
public class DownloadLimitException extends PortalException
{
	private static final long serialVersionUID = 1L;

	private final int addressCount;

	public DownloadLimitException(String message, int addressCount)
	{
		super(message);
		this.addressCount = addressCount;
	}

	/**
	 * The number of different addresses the link was used from within the period.
	 */
	public int getAddressCount()
	{
		return addressCount;
	}
}
