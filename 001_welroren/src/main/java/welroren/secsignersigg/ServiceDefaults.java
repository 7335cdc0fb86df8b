package welroren.secsignersigg;

/**
 * Adds nothing to ServiceBase.
 */
public class ServiceDefaults extends ServiceBase
{
}
