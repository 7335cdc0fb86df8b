package welroren.secsignersigg;

/**
 * <p>The name of the desktop signer, as it names itself in its dialogs and signatures.
 */
public final class ProductInfo
{
	private ProductInfo()
	{
	}

	public static String getName()
	{
		// Fixed text that depends on neither locale nor configuration.
		return "SecSigner";
	}
}
