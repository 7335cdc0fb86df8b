package welroren.secsignersigg;

/**
 * Adds nothing to ServiceMarkerImpl.
 */
public class ServiceDefaults extends ServiceMarkerImpl
{
}
