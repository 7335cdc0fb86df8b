package welroren.secsignersigg;

/**
 * Request-scoped component with no members.
 */
@ServiceComponent(module = ServerModule.IDSERVER, scope = BeanScope.REQUEST)
public class ServiceMarkerImpl implements ServiceMarker {
    // just a marker
}
