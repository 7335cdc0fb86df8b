package welroren.secsignersigg;

import java.util.Set;

/**
 * <p>The features the installed licence grants. A feature the licence does not name is not
 * licensed; the server installs no licence, so its {@link RequestContext} holds one that grants
 * nothing.
 */
public class LicenceConfig
{
	/** Creating signatures (local and remote). */
	static final String SIGNING = "signing";
	/** Sealing documents and protocols with a digital seal. */
	static final String SEALING = "sealing";

	private final Set<String> licensedFeatures;

	LicenceConfig(Set<String> licensedFeatures)
	{
		this.licensedFeatures = Set.copyOf(licensedFeatures);
	}

	public boolean isSigningAllowed()
	{
		return licensedFeatures.contains(SIGNING);
	}

	public boolean isSealingAllowed()
	{
		return licensedFeatures.contains(SEALING);
	}
}
