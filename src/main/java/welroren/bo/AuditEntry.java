package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An entry of the audit log: its code and message, the org, and the object it refers to (its id and type).
 */
public class AuditEntry extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Every entry's defAttributes returns this same array; a caller writing into it changes the
	 * list for all entries.
	 */
	private static final String[] attributeNames = { "orgId", "code", "message", "refId", "refType", "dateCreated" };

	private Long orgId;
	private Long code;
	private String message;
	/**
	 * refId alone does not say what it points at; it is read together with refType.
	 */
	private Long refId;
	private String refType;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getCode()
	{
		return code;
	}

	public void setCode(Long code)
	{
		this.code = code;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Long getRefId()
	{
		return refId;
	}

	public void setRefId(Long refId)
	{
		this.refId = refId;
	}

	public String getRefType()
	{
		return refType;
	}

	public void setRefType(String refType)
	{
		this.refType = refType;
	}
}
