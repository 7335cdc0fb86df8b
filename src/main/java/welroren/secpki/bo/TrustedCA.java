/*
 * Describes a trusted certificate authority by its validation context id, plus data for one
 * organisation: the organisation id, whether the CA is assigned to it, its URLs, its certificates
 * and its check settings. The attribute names list name and contextId; name is not declared in
 * this class. The lists are kept by reference, so changes made by the caller after setUrls or
 * setCerts show through the getters.
 */
package welroren.secpki.bo;

import java.util.List;

import welroren.secsignersigg.BaseConfig;

/**
 * A trusted certificate authority and the validation context of its certificates; orgId, assigned, urls, certs and checkConf describe it for one organisation and are not stored.
 */
public class TrustedCA extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "name", "contextId" };

	private Long contextId;
	private Long orgId;
	/**
	 * Boxed: null means not determined, distinct from false.
	 */
	private Boolean assigned;
	private List<TrustedCAURL> urls;
	private List<TrustedCACerts> certs;
	private OrgCACheckConf checkConf;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getContextId()
	{
		return contextId;
	}

	public void setContextId(Long contextId)
	{
		this.contextId = contextId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Boolean getAssigned()
	{
		return assigned;
	}

	public void setAssigned(Boolean assigned)
	{
		this.assigned = assigned;
	}

	public List<TrustedCAURL> getUrls()
	{
		return urls;
	}

	public void setUrls(List<TrustedCAURL> urls)
	{
		this.urls = urls;
	}

	public List<TrustedCACerts> getCerts()
	{
		return certs;
	}

	public void setCerts(List<TrustedCACerts> certs)
	{
		this.certs = certs;
	}

	public OrgCACheckConf getCheckConf()
	{
		return checkConf;
	}

	public void setCheckConf(OrgCACheckConf checkConf)
	{
		this.checkConf = checkConf;
	}
}
