package welroren.secsignersigg;

/**
 * <p>The types of the signed data of a signature check (ReqVerifySignature's signDataTypeId).
 */
public final class EncryptionCodes
{
	/** The signed data is encrypted: the document cannot be compared with the signature's. */
	public static final Integer d = Integer.valueOf(3);

	/**
	 * Private constructor: the class only holds constants and is not instantiated.
	 */
	private EncryptionCodes()
	{
	}
}
