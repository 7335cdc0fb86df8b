package welroren.secsignersigg;

import java.util.List;

/**
 * <p>A mail as it was sent: its message id (the "Message-ID" header), recipients and subject.
 */
public class MailMessage
{
	private final String messageId;
	private final List<String> recipients;
	private final String subject;

	public MailMessage(String messageId, List<String> recipients, String subject)
	{
		this.messageId = messageId;
		// The list is kept as given, not copied, so later changes to it show through
		// getRecipients.
		this.recipients = recipients;
		this.subject = subject;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public List<String> getRecipients()
	{
		return recipients;
	}

	public String getSubject()
	{
		return subject;
	}
}
