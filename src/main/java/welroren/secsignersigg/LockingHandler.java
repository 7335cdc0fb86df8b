package welroren.secsignersigg;

/**
 * <p>Marks a REST handler that serves users who are not logged in: the login and lock endpoints
 * of SecSign IDs.
 */
public interface LockingHandler
{
}
