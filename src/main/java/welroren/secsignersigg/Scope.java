package welroren.secsignersigg;

/**
 * <p>Available scopes.
 * 
 * <p>Each scope also defines the allowed dependencies. Only dependencies of
 * services in the same or a lower scope are allowed.
 * 
 * <p>- Stateless scope: only services are allowed that have no reference to connections,
 *  sessions or db contexts
 * 
*  <p>- Request scope: dependencies can also be request specific resources or
*  other services
 */
public enum Scope
{
	/**
	 * <p>A service without request specific references.
	 * 
	 * <p>It can only reference services created in {@link #STATELESS} scope
	 */
	STATELESS,
	
	/**
	 * <p>A request specific service.
	 * 
	 * <p>The service is allowed to consume services from the {@link #STATELESS} or the
	 * {@link #REQUEST} scope.
	 */
	REQUEST,
}
