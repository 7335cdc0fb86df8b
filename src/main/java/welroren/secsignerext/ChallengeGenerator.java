package welroren.secsignerext;

import welroren.secsignersigg.RequestContext;

/**
 * Random values of the FIDO ceremonies, as Base64url text.
 */
public final class ChallengeGenerator {
    /** 32 bytes, above the 16 the WebAuthn specification asks for at least. */
    private static final int LENGTH = 32;

    private ChallengeGenerator() {
    }

    public static String generateChallenge() {
        return random();
    }

    /** A user handle: random, so it tells nothing about the user (at most 64 bytes). */
    public static String generateUserHandle() {
        return random();
    }

    private static String random() {
        // Both challenges and user handles use 32 random bytes, which give 43 Base64url characters
        // without padding.
        byte[] bytes = new byte[LENGTH];
        RequestContext.secureRandom().nextBytes(bytes);
        return Base64Url.encode(bytes);
    }
}
