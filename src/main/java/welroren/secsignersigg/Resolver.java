package welroren.secsignersigg;

/**
 * Marker interface for dependency resolvers
 */
public interface Resolver
{
	// nothing
}
