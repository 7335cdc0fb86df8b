package welroren.secsignerext;

import java.util.Base64;

/**
 * Base64url text (RFC 4648 section 5, without padding) as WebAuthn uses it.
 */
public final class Base64Url {
    private Base64Url() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The bytes of Base64url or plain Base64 text, padded or not.
     *
     * @throws IllegalArgumentException if the text is no Base64
     */
    public static byte[] decode(String text) {
        return toBytes(normalize(text));
    }

    /**
     * The bytes of Base64url text without padding.
     *
     * @throws IllegalArgumentException if the text is no Base64url
     */
    public static byte[] toBytes(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    /**
     * Base64 text of either alphabet, padded or not, as Base64url without padding.
     */
    public static String normalize(String text) {
        // This maps the standard alphabet onto the URL-safe one and drops surrounding whitespace.
        // For example, " ab+/== " becomes "ab-_". Null text throws NullPointerException.
        String s = text.trim().replace('+', '-').replace('/', '_');
        int end = s.length();
        // Only trailing '=' are stripped. The URL decoder accepts unpadded text, so "QQ==" and
        // "QQ" give the same byte.
        while (end > 0 && s.charAt(end - 1) == '=')
            end--;
        return s.substring(0, end);
    }
}
