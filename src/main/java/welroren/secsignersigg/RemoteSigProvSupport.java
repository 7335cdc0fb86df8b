package welroren.secsignersigg;

import welroren.secpki.bo.RemoteSigProv;

/**
 * <p>Which workflow action types (signature types) a remote signature provider may serve, by the
 * signatures its settings allow: remote simple (18), advanced (8) and qualified signature (9) and
 * remote seal (17).
 */
public final class RemoteSigProvSupport
{
	private RemoteSigProvSupport()
	{
	}

	/**
	 * A null provider throws for the four listed types, but not for the others.
	 */
	public static boolean supportsSignatureType(RemoteSigProv provider, int actionTypeId)
	{
		switch (actionTypeId)
		{
			case 18:
				// Only an explicit true allows a type; null counts as not allowed.
				return Boolean.TRUE.equals(provider.getSimpleSigAllowed());
			case 8:
				return Boolean.TRUE.equals(provider.getAdvancedSigAllowed());
			case 9:
				return Boolean.TRUE.equals(provider.getQualSigAllowed());
			case 17:
				return Boolean.TRUE.equals(provider.getDigSealSigAllowed());
			default:
				// Any other action type is never served.
				return false;
		}
	}
}
