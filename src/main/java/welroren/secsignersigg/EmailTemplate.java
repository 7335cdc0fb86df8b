package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * <p>The template of a mail: its type (the mail id, see {@link EmailTypes}), subject and body,
 * with the placeholders ("%NAME%") the body must hold.
 */
public class EmailTemplate
{
	private final Integer typeId;

	private final String subject;

	private final byte[] body;

	EmailTemplate(Integer typeId, String subject, String body)
	{
		this.typeId = typeId;
		this.subject = subject;
		// The body is kept as UTF-8 bytes, and getBody returns those bytes; a null body throws a
		// NullPointerException here.
		this.body = body.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The template of the mail type: a {@link WorkflowEmailTemplate} for a workflow's mail.
	 */
	public static EmailTemplate of(Integer typeId, String subject, String body)
	{
		// Workflow types get the subclass; a null or unknown type falls back to the plain
		// template, because isWorkflow is false for null.
		return EmailTypes.isWorkflow(typeId) ? new WorkflowEmailTemplate(typeId, subject, body) : new EmailTemplate(typeId, subject, body);
	}

	public Integer getTypeId()
	{
		return typeId;
	}

	public String getSubject()
	{
		return subject;
	}

	/**
	 * The body, UTF-8.
	 */
	public byte[] getBody()
	{
		return body;
	}

	/**
	 * The placeholders the body must hold (a mail asking to sign: the link to sign); null for none.
	 */
	public String[] getRequiredPlaceholders()
	{
		// A new array is built on each call, so a caller may change it without affecting later
		// calls.
		return EmailTypes.isSigning(typeId) ? new String[] { "%SIGNATURE_PORTAL_SIGNATURE_URL%" } : null;
	}

	/**
	 * Whether the mail names the signers before and after its recipient.
	 */
	public boolean isShowSignerNames()
	{
		return EmailTypes.isSigning(typeId);
	}
}
