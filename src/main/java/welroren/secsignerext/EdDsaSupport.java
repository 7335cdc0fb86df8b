/*
 * Checks whether a provider supplies an Ed25519 key factory, as a test for EdDSA support.
 */
package welroren.secsignerext;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;

/**
 * Whether the Java runtime verifies EdDSA (Ed25519) signatures.
 */
public final class EdDsaSupport {
    private EdDsaSupport() {
    }

    public static boolean isAvailable() {
        try {
            KeyFactory.getInstance("Ed25519");
            return true;
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm becomes false instead of an exception.
            return false;
        }
    }
}
