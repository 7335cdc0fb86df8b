package welroren.secsignersigg;

/**
 * <p>The types of remote signature providers (RemoteSigProv.remSigProvTypeId).
 */
public final class RemoteSigTypes
{
	private static final String[] NAMES = { "sign-me", "Swisscom", "Cloud Signature Consortium", "DocuSign" };

	private RemoteSigTypes()
	{
	}

	/**
	 * The name of the type id (1 sign-me, 2 Swisscom, 3 Cloud Signature Consortium, 4 DocuSign);
	 * "Unknown" for another or no id.
	 */
	public static String getTypeName(Long typeId)
	{
		return typeId != null && typeId >= 1 && typeId <= NAMES.length ? NAMES[typeId.intValue() - 1] : "Unknown";
	}
}
