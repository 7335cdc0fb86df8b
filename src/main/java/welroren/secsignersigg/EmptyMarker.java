package welroren.secsignersigg;

/**
 * Empty marker interface.
 */
public interface EmptyMarker {
}
