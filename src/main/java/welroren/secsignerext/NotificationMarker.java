/*
 * Declares no members; implementing types gain only the marker type itself.
 */
package welroren.secsignerext;

public interface NotificationMarker {
}
