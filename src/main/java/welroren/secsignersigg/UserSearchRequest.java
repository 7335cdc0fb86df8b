package welroren.secsignersigg;

import welroren.bo.ContactType;
import welroren.secpki.api.SecPKIRequest;

/**
 * A search for SecSign IDs whose names or profile values contain keywords.
 */
public class UserSearchRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	private String[] keywords;
	/**
	 * Boxed, so it is null when not set.
	 */
	private Boolean includeProfile;
	/**
	 * Defaults to 0, which is the first match.
	 */
	private long offset;
	private ContactType contactType;


	/** The keywords; a SecSign ID matches when each one is in its name or a profile value (ignoring case). */
	public String[] getKeywords()
	{
		return keywords;
	}

	public void setKeywords(String[] keywords)
	{
		this.keywords = keywords;
	}

	/** Whether the answer holds the profiles (else only the names). */
	public Boolean getIncludeProfile()
	{
		return includeProfile;
	}

	public void setIncludeProfile(Boolean includeProfile)
	{
		this.includeProfile = includeProfile;
	}

	/** The index of the first match to answer. */
	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	/** The kind of contacts searched. */
	public ContactType getContactType()
	{
		return contactType;
	}

	public void setContactType(ContactType contactType)
	{
		this.contactType = contactType;
	}
}
