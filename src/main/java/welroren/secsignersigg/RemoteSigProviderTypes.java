package welroren.secsignersigg;

import java.util.LinkedHashSet;
import java.util.Set;

import welroren.secpki.bo.RemoteSigProv;

/**
 * <p>The document types of remote signatures and the providers that create them: 18 simple, 8
 * advanced, 9 qualified signatures, 17 digital seals.
 */
public final class RemoteSigProviderTypes
{
	/**
	 * Static helper only; no instances are created.
	 */
	private RemoteSigProviderTypes()
	{
	}

	/**
	 * The document types the provider signs: those its flags allow.
	 */
	public static Set<Integer> getDocTypes(RemoteSigProv provider)
	{
		// A LinkedHashSet keeps the order simple, advanced, qualified, seal (18, 8, 9, 17),
		// whatever order the flags are read in. A provider with no flag set gives an empty set,
		// never null.
		Set<Integer> types = new LinkedHashSet<>();
		// Boolean.TRUE.equals counts a null flag as not allowed, so a provider whose flags were
		// never set causes no unboxing error.
		if (Boolean.TRUE.equals(provider.getSimpleSigAllowed()))
		{
			types.add(18);
		}
		if (Boolean.TRUE.equals(provider.getAdvancedSigAllowed()))
		{
			types.add(8);
		}
		if (Boolean.TRUE.equals(provider.getQualSigAllowed()))
		{
			types.add(9);
		}
		if (Boolean.TRUE.equals(provider.getDigSealSigAllowed()))
		{
			types.add(17);
		}
		return types;
	}
}
