package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;

/**
 * <p>A trusted CA as one organisation sees it: its id and name, whether the organisation has
 * access to it, its URLs, how many certificates it has and the organisation's check type for it
 * (null for none).
 */
public class TrustedCATO
{
	private Long id;
	private String name;
	private Long orgId;
	private boolean assigned;
	private List<String> urls = new ArrayList<>();
	private int certificateCount;
	private Integer checkType;

	public static TrustedCATO fromTrustedCA(TrustedCA ca)
	{
		TrustedCATO to = new TrustedCATO();
		to.id = ca.getId();
		to.name = ca.getName();
		to.orgId = ca.getOrgId();
		// A null assigned flag counts as not assigned.
		to.assigned = Boolean.TRUE.equals(ca.getAssigned());
		// Null URLs leave the list empty rather than null.
		if (ca.getUrls() != null)
		{
			for (TrustedCAURL url : ca.getUrls())
			{
				to.urls.add(url.getUrl());
			}
		}
		// Null certificates count as zero.
		to.certificateCount = ca.getCerts() == null ? 0 : ca.getCerts().size();
		// Null means no check configuration, which is distinct from any check type value.
		to.checkType = ca.getCheckConf() == null ? null : ca.getCheckConf().getCheckType();
		return to;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public boolean isAssigned()
	{
		return assigned;
	}

	public List<String> getUrls()
	{
		// Returns the list this object holds, not a copy.
		return urls;
	}

	public int getCertificateCount()
	{
		return certificateCount;
	}

	public Integer getCheckType()
	{
		return checkType;
	}
}
