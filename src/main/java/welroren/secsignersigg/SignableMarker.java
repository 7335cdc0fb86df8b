package welroren.secsignersigg;

/**
 * Marker-Interface.
 */
public interface SignableMarker {}
