package welroren.secsignersigg;

/**
 * Request-scoped component with no members.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ServiceMarkerImpl implements ServiceMarker {
    // just a marker
}
