package welroren.secsignersigg;

/**
 * <p>An e-mail address given as subject alternative name of a certificate.
 */
public class EmailAltName
{
	private final String address;

	public EmailAltName(String address)
	{
		// Stored as given; no format check is made here.
		this.address = address;
	}

	public String getAddress()
	{
		return address;
	}
}
