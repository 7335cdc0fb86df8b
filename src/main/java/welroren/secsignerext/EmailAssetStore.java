package welroren.secsignerext;

import java.util.Locale;
import java.util.MissingResourceException;

import welroren.secsignersigg.MessageSource;

/**
 * The texts of the portal's mails and notifications by message id (8 digits) and language; the
 * portal's message texts. A store made for one language ({@link #EmailAssetStore(String)}) also
 * answers in that language without one being named.
 */
public class EmailAssetStore extends MessageSource {
    private final String language;

    /**
     * A store without a language of its own (English where none is named).
     */
    public EmailAssetStore() {
        // With a null language, getString passes null on to getMessage.
        this(null);
    }

    /**
     * @param language the language tag (e.g. "de"); null for English
     */
    public EmailAssetStore(String language) {
        this.language = language;
    }

    /**
     * The text in the locale's language (English if it has none of its own).
     *
     * @throws java.util.MissingResourceException if the id has no text
     */
    public String text(String code, Locale locale) {
        // Only the language part of the locale counts, so "de-CH" and "de-DE" get the same text. A
        // null locale throws NullPointerException.
        return getMessage(code, locale.getLanguage());
    }

    /**
     * The text in the store's language; the default text if the id has no text.
     */
    public String getString(String code, String defaultText) {
        try {
            // Only a missing text falls back to the default. Any other exception still propagates.
            return getMessage(code, language);
        } catch (MissingResourceException e) {
            return defaultText;
        }
    }
}
