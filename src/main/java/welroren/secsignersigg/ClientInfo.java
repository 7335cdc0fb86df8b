package welroren.secsignersigg;

import java.util.List;

/**
 * <p>What an authentication session shows the user in the app about the transaction being
 * approved: a title, a description and rows of data (label, value).
 */
public class ClientInfo
{
	/**
	 * Kept as given; the class has no getters, so these values are read only where they are set.
	 */
	private final String title;
	private final String description;
	private final List<String[]> data;
	/** Whether the data rows are shown without a colon between label and value. */
	private boolean hideTransactionDataColon;

	public ClientInfo(String title, String description, List<String[]> data)
	{
		this.title = title;
		this.description = description;
		// The list is stored as given, not copied, so later changes by the caller show here.
		this.data = data;
	}

	public void setHideTransactionDataColon(boolean hideTransactionDataColon)
	{
		this.hideTransactionDataColon = hideTransactionDataColon;
	}
}
