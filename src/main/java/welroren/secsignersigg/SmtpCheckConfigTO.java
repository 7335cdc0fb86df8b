package welroren.secsignersigg;

import java.util.List;

/**
 * <p>The SMTP signature check settings of an org.
 */
public class SmtpCheckConfigTO extends TransferObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * id and orgId are filled from the stored settings; ignoredFields is set separately from the
	 * client rows.
	 */
	private Long id;
	private Long orgId;
	/** The clients whose mails are checked. */
	private List<String> ignoredFields;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	/**
	 * updateSmtpCheckConfig streams this list, so it must not be null there.
	 */
	public List<String> getIgnoredFields()
	{
		return ignoredFields;
	}

	public void setIgnoredFields(List<String> ignoredFields)
	{
		this.ignoredFields = ignoredFields;
	}
}
