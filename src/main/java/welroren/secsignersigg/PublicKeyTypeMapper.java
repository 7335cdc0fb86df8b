package welroren.secsignersigg;

/**
 * <p>Names the type of a mobile device's public key ({@code MobileDevice.getPublicKeyType()}).
 */
public final class PublicKeyTypeMapper
{
	private PublicKeyTypeMapper()
	{
	}

	/**
	 * The name of the key type: 1 RSA, 2 ECDSA; another number is named by itself.
	 */
	public static String map(int publicKeyType)
	{
		switch (publicKeyType)
		{
			case 1:
				return "RSA";
			case 2:
				return "ECDSA";
			default:
				// An unknown type keeps its number in the text, e.g. 5 becomes "Unknown (5)".
				return "Unknown (" + publicKeyType + ")";
		}
	}
}
