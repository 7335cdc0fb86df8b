package welroren.secsignersigg;

import java.util.List;
import java.util.Map;

/**
 * <p>The SMTP signing settings of an org with their lists.
 */
public class SmtpSignConfigTO extends TransferObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * id and orgId are filled from SmtpSignConfig; the lists and maps are set separately by the
	 * service.
	 */
	private Long id;
	private Long orgId;
	/** The clients whose mails are signed. */
	private List<String> fieldNames;
	/** Recipient to the address its mails are diverted to. */
	private Map<String, String> attributes;
	/** Subject text to its replacement. */
	private Map<String, String> metadata;
	/** The sign conditions in order. */
	private List<EmailSignTO> signatures;
	/** The encryption conditions in order. */
	private List<EmailEncrConTO> options;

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
	 * updateSmtpSignConfig streams fieldNames, attributes and metadata, so they must not be null
	 * there.
	 */
	public List<String> getFieldNames()
	{
		return fieldNames;
	}

	public void setFieldNames(List<String> fieldNames)
	{
		this.fieldNames = fieldNames;
	}

	/**
	 * Keys are unique, so a recipient stored in several rows is read back with only one target.
	 */
	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes)
	{
		this.attributes = attributes;
	}

	public Map<String, String> getMetadata()
	{
		return metadata;
	}

	public void setMetadata(Map<String, String> metadata)
	{
		this.metadata = metadata;
	}

	/**
	 * Stays null when the sign condition service returns null.
	 */
	public List<EmailSignTO> getSignatures()
	{
		return signatures;
	}

	public void setSignatures(List<EmailSignTO> signatures)
	{
		this.signatures = signatures;
	}

	public List<EmailEncrConTO> getOptions()
	{
		return options;
	}

	public void setOptions(List<EmailEncrConTO> options)
	{
		this.options = options;
	}
}
