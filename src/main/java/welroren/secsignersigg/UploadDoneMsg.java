package welroren.secsignersigg;

/**
 * Result 2062 of the last upload of a message's attachments: the message is stored.
 */
public class UploadDoneMsg extends PortalResultMsg
{
	public UploadDoneMsg(int resultCode)
	{
		// Only the result code varies; the other two values are fixed for this message type.
		super(2062, 1, resultCode);
	}
}
