package welroren.secsignerext;

import welroren.secsignersigg.Digest;

/**
 * A SHA-256 digest (update, then digest).
 */
public class Sha256Digest extends Digest {

    /**
     * Fixes the algorithm name "SHA-256" for the Digest base class.
     */
    public Sha256Digest() {
        super("SHA-256");
    }
}
