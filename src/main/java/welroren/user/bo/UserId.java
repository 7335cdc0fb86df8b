package welroren.user.bo;

import welroren.pintan.bo.Pin;
import welroren.secsignersigg.BaseConfig;

/**
 * A user id of an organisation; its type tells what stands behind it (SecSign ID, PIN, person).
 */
public class UserId extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "orgId", "userIdTypeId", "personId" };

	private Long orgId;
	private Long userIdTypeId;
	private Long personId;
	/**
	 * Not listed in attributeNames and, being transient, not serialized; after deserialization pin
	 * and person are null until set again.
	 */
	private transient Pin pin;
	private transient Person person;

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

	public Long getUserIdTypeId()
	{
		return userIdTypeId;
	}

	public void setUserIdTypeId(Long userIdTypeId)
	{
		this.userIdTypeId = userIdTypeId;
	}

	public Long getPersonId()
	{
		return personId;
	}

	public void setPersonId(Long personId)
	{
		this.personId = personId;
	}

	/**
	 * The PIN account of a user id of type 4, when loaded; not a column.
	 */
	public Pin getPin()
	{
		return pin;
	}

	public void setPin(Pin pin)
	{
		this.pin = pin;
	}

	/**
	 * The person behind the user id, when loaded; not a column.
	 */
	public Person getPerson()
	{
		return person;
	}

	public void setPerson(Person person)
	{
		this.person = person;
	}

	@Override
	public String toString()
	{
		// An object whose id is still null prints as "UserId null".
		return "UserId " + getId();
	}
}
