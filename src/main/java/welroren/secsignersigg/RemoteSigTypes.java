package welroren.secsignersigg;

/**
 * <p>The types of remote signature providers (RemoteSigProv.remSigProvTypeId), as the remote
 * signature handler (RemoteSignatureBase) serves them: 1 sign-me and 2 its seals (seal-me),
 * 3 Swisscom AIS with on-demand certificates and 4 with a static (seal) certificate, 5 the DocuSign
 * signature appliance, 7 a Cloud Signature Consortium API provider.
 */
public final class RemoteSigTypes
{
	/**
	 * The index is the type id minus one. Slot 6 holds "Unknown", so type 6 gives the same name as
	 * an id outside 1..7.
	 */
	private static final String[] NAMES = { "sign-me", "seal-me", "Swisscom AIS on-demand", "Swisscom AIS static", "DocuSign",
			"Unknown", "Cloud Signature Consortium" };

	/**
	 * Static helper only; no instances are created.
	 */
	private RemoteSigTypes()
	{
	}

	/**
	 * The name of the type id; "Unknown" for another or no id.
	 */
	public static String getTypeName(Long typeId)
	{
		// The range is checked on the Long before intValue, so a large id cannot wrap into range.
		// Example: 3 gives NAMES[2], "Swisscom AIS on-demand"; 0, 8 or null give "Unknown".
		return typeId != null && typeId >= 1 && typeId <= NAMES.length ? NAMES[typeId.intValue() - 1] : "Unknown";
	}

	/**
	 * The sign-me flow serves both its signature type (1) and its seal type (2).
	 */
	public static boolean isSignMe(int typeId)
	{
		return typeId == 1 || typeId == 2;
	}

	public static boolean isSwisscom(int typeId)
	{
		// Both Swisscom variants, on-demand (3) and static (4), share one flow.
		return typeId == 3 || typeId == 4;
	}

	public static boolean isDocusign(int typeId)
	{
		return typeId == 5;
	}

	public static boolean isCloudSignatureConsortium(int typeId)
	{
		return typeId == 7;
	}
}
