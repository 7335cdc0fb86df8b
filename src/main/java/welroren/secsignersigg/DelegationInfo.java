package welroren.secsignersigg;

/**
 * <p>The person a step is delegated to (a check step before, or a step after the current one):
 * name, contact and position, and whether the delegation also reaches the step's second signer.
 */
public class DelegationInfo
{
	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private String position;
	private String department;
	private String company;
	private boolean delegateAlsoToSecondSigner;

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	public String getDepartment()
	{
		return department;
	}

	public void setDepartment(String department)
	{
		this.department = department;
	}

	public String getCompany()
	{
		return company;
	}

	public void setCompany(String company)
	{
		this.company = company;
	}

	public boolean isDelegateAlsoToSecondSigner()
	{
		return delegateAlsoToSecondSigner;
	}

	public void setDelegateAlsoToSecondSigner(boolean delegateAlsoToSecondSigner)
	{
		this.delegateAlsoToSecondSigner = delegateAlsoToSecondSigner;
	}
}
