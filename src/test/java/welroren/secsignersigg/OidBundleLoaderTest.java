package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * OID display names from the bundle of the language (no country bundle: the language's is taken).
 */
class OidBundleLoaderTest
{
	@Test
	void namesFromLanguageBundle() throws Exception
	{
		// The instance is not kept; the loader's state is read through its static methods.
		new OidBundleLoader(null, "de", "AT");
		assertTrue(OidBundleLoader.isLoaded());
		assertEquals("Vorname", OidBundleLoader.getOidName("2.5.4.42"));
		// An OID without a name comes back as itself; an unknown property falls back to the given
		// default.
		assertEquals("1.2.3.4", OidBundleLoader.getOidName("1.2.3.4"));
		assertEquals("x", OidBundleLoader.getOidProperty("1.2.3.4", "x"));
	}
}
