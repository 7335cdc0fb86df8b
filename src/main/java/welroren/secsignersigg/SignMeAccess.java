/*
 * Marker type implemented by the sign-me identity verifier and signer classes.
 */
package welroren.secsignersigg;

public interface SignMeAccess { }
