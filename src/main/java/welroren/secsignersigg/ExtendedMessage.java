package welroren.secsignersigg;

/**
 * <p>Base of the extended messages of the ID app protocol; their fields follow the base header.
 */
public class ExtendedMessage extends SecSignBaseMessage
{
	public ExtendedMessage(int messageType, int messageVersion)
	{
		// The type and version go to the base header unchanged.
		super(messageType, messageVersion);
	}
}
