/*
 * Records what an owner SecSign ID keeps about another SecSign ID: a note and a validatedByOwner
 * flag. These four values are the attributes that defAttributes lists. displayName and contact
 * have getters and setters but are absent from that list.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.SecSignUser;

/**
 * An entry of a SecSign ID's address book; displayName and contact are filled for the client and not stored.
 */
public class AddressBookEntry extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "ownerSecSignId", "describedSecSignId", "note", "validatedByOwner" };

	private String ownerSecSignId;
	private String describedSecSignId;
	private String note;
	/**
	 * validatedByOwner is a Boolean object, so it has three states: true, false, and null when it
	 * was never set.
	 */
	private Boolean validatedByOwner;
	/**
	 * Both fields are filled from outside. contact holds a SecSignUser object rather than an id,
	 * so it can be null while describedSecSignId is set.
	 */
	private String displayName;
	private SecSignUser contact;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getOwnerSecSignId()
	{
		return ownerSecSignId;
	}

	public void setOwnerSecSignId(String ownerSecSignId)
	{
		this.ownerSecSignId = ownerSecSignId;
	}

	public String getDescribedSecSignId()
	{
		return describedSecSignId;
	}

	public void setDescribedSecSignId(String describedSecSignId)
	{
		this.describedSecSignId = describedSecSignId;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public Boolean getValidatedByOwner()
	{
		return validatedByOwner;
	}

	public void setValidatedByOwner(Boolean validatedByOwner)
	{
		this.validatedByOwner = validatedByOwner;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public SecSignUser getContact()
	{
		return contact;
	}

	public void setContact(SecSignUser contact)
	{
		this.contact = contact;
	}
}
