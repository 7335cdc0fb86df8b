/*
 * Carries a sign-me error code and turns it into readable text. The code is either given to the
 * constructor or, when that is null, taken from the raw message by keeping its last two
 * slash-separated blocks. getMessage first asks ErrorMessageTranslator for a text. When the
 * translator returns the code unchanged, getMessage falls back to the raw description, adds a hint
 * for two known codes and prefixes "SignMe Portal: ". translateMessage instead looks the code up
 * in a small static table of English and German texts.
 */
package welroren.secsignersigg;

import java.util.HashMap;

/**
 * A sign-me api response that reports an error.
 */
public class SignMeException extends AciException {
    
    private static final long serialVersionUID = 20220121001L;

    private String errorCode;
    
    /**
     * Maps a language tag to a map of code-to-text entries; it is filled once in the static block
     * and only read afterwards.
     */
    private static HashMap<String, HashMap<String, String>> messages = new HashMap<String, HashMap<String, String>>();
    static {
        HashMap<String, String> en = new HashMap<String, String>();
        HashMap<String, String> de = new HashMap<String, String>();
        messages.put("en", en);
        messages.put("de", de);

        en.put("E001.000.04/040004", "Invalid value");
        de.put("E001.000.04/040004", "Ungültiger Wert");
    }

    public SignMeException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String translateMessage(String lang) {
        String errorCode = this.getErrorCode();
        // Splits the overridden, decorated getMessage text, not the raw description.
        String[] parts = this.splitMessageParts();
        if (messages.get(lang) != null) {
            String message = messages.get(lang).get(errorCode);
            if (message != null) {
                // Only the invalid-value code gets a detail suffix, which is the second
                // slash-separated block of the getMessage text.
                if (parts != null && "E001.000.04/040004".equals(errorCode)) {
                    message += " (" + parts[1] + ")";
                }
                return message;
            } else {
                Log.warn("Could not find a SignMe error message for errorcode '" + errorCode + "' and language '" + lang + "'.");    
            }
        } else {
            Log.warn("Could not find a SignMe error message for language '" + lang + "'.");
        }
        // An unknown language or code logs a warning and falls back to the decorated getMessage
        // text.
        return this.getMessage();
    }

    @Override
    public String getMessage() {
        try {
            String errorDescription = super.getMessage();
            String errorCode = this.getErrorCode();
            String translatedMessage = ErrorMessageTranslator.translate(errorCode);
            // A translator result equal to the code itself means that no translation exists.
            if (!translatedMessage.equals(errorCode)) {
                return translatedMessage + " (" + errorCode + ": " + errorDescription + ")";
            }
            
            // A switch on a null String throws NullPointerException; the catch below turns that
            // into the plain description.
            switch (errorCode) {
                case "E002.004.09/084009":
                    errorDescription += " Please sign in at the SignMe Portal and check the signature certificates. Probably you need to create them first.";
                    break;
                case "E002.001.30/08101e":
                    errorDescription += " You should have been sent an email of the SignMe Portal. Please check your mail account and follow the instructions in the mail to login at SignMe Portal and complete the registration.";
                    break;
                case "E001.000.01/040001":
                case "E001.000.04/040004":
                default:
                    break;
            }

            return  "SignMe Portal: " + errorDescription;
        } catch (Exception e) {
            Log.exception(e);
            // Any failure while building the text yields the undecorated description.
            return super.getMessage();
        }
    }
    
    /**
     * The sign-me api error code (last two blocks combined).
     * @return The error code, or the whole message if it has no four blocks.
     */
    public String getErrorCode()
    {
        if (null != this.errorCode)
        {
            return this.errorCode;
        }
        
        String message = super.getMessage();
        if (message == null) {
            return null;
        }
        // Example: the message "a/b/E002.004.09/084009" splits into four blocks and gives
        // "E002.004.09/084009". Any other block count returns the whole message.
        String errorCodeBlocks[] = StringUtils.split(message, '/');
        if (errorCodeBlocks == null || errorCodeBlocks.length != 4)
        {
            return message;
        }
        
        return errorCodeBlocks[2] + '/' + errorCodeBlocks[3];
    }
    
    private final String[] splitMessageParts() {
        return StringUtils.split(this.getMessage(), '/');
    }

}
