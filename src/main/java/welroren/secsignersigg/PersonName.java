/*
 * Holds a person's first and last name, both fixed by the constructor and afterwards only read
 * through getters.
 */
package welroren.secsignersigg;

/**
 * <p>A person's first and last name.
 */
public class PersonName
{
	private final String firstName;
	private final String lastName;

	public PersonName(String firstName, String lastName)
	{
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}
}
