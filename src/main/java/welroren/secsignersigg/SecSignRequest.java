package welroren.secsignersigg;

/**
 * <p>Base of the requests of the ID app protocol; their fields follow the base header.
 */
public class SecSignRequest extends SecSignBaseMessage
{
	public SecSignRequest(int messageType, int messageVersion)
	{
		// Type and version are passed unchanged to the base message.
		super(messageType, messageVersion);
	}
}
