package welroren.secsignersigg;

/**
 * <p>Available modules. A service has access to the services of its own module.
 * 
 * <p>The signature portal and the portal modules may also use the services of
 * the idserver module.
 */
public enum Module
{	
	/**
	 * <p>Services belonging to the idserver library
	 */
	IDSERVER,
	
	/**
	 * <p>Services belonging to the signature portal library
	 */
	SIGNATURE_PORTAL,
	
	/**
	 * <p>The user portal library
	 */
	PORTAL,
}
