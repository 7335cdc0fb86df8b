/*
 * Translates numeric workflow codes into localized display texts. Each method gets the current
 * request's context for the given language and reads a message key chosen by a switch, passing
 * defaultText as the fallback argument. Codes without a case return their decimal text and ignore
 * defaultText. The exception is getWorkflowActionText, which throws IllegalArgumentException
 * instead. getSignatureTextWithSuffix builds on getAnnotationTypeText and appends one of two
 * suffix texts.
 */
package welroren.secsignerext;

import welroren.secsignersigg.RequestContext;
public class WorkflowTextLookup {

    /**
     * Looks up any message key in the requested language, with defaultText as the fallback
     * argument.
     */
    public static String getText(String messageKey,
                                 String defaultText,
                                 Long languageCode) {
        return RequestContext.current().forLanguage(languageCode).getString(messageKey, defaultText);
    }

    public static String getSigningModeText(int mode, String defaultText, Long languageCode) {
        String stringValue;
        // The language-specific store is resolved once before the switch and then used for
        // whichever key the mode selects.
        final EmailAssetStore emailTranslations = RequestContext.current().forLanguage(languageCode);

        switch (mode) {
            case 1:
                stringValue = emailTranslations.getString("70003044", defaultText);
                break;
            case 2:
                stringValue = emailTranslations.getString("70003045", defaultText);
                break;
            case 3:
                stringValue = emailTranslations.getString("70003046", defaultText);
                break;
            case 4:
                stringValue = emailTranslations.getString("70003047", defaultText);
                break;
            case 5:
                stringValue = emailTranslations.getString("70003048", defaultText);
                break;
            case 6:
                stringValue = emailTranslations.getString("70003049", defaultText);
                break;
            case 7:
                stringValue = emailTranslations.getString("70003050", defaultText);
                break;
            default:
                // Modes outside 1 to 7 return the number itself, so mode 9 yields "9" regardless
                // of defaultText.
                stringValue = Integer.valueOf(mode).toString();
                break;
        }
        return stringValue;
    }

    public static String getSignerTypeText(int signerType, String defaultText, Long languageCode) {
        String stringValue;
        final EmailAssetStore emailTranslations = RequestContext.current().forLanguage(languageCode);

        // The keys for codes 1, 2, 3, 4, 5, 9, 1000 and 1001 match those
        // SignerType.messageKeyFromTypeCode returns for the same codes. Codes without a case here,
        // such as 6, return their number as text.
        switch (signerType) {
            case 1:
                stringValue = emailTranslations.getString("88000000", defaultText);
                break;
            case 3:
                stringValue = emailTranslations.getString("88000001", defaultText);
                break;
            case 2:
                stringValue = emailTranslations.getString("88000002", defaultText);
                break;
            case 4:
                stringValue = emailTranslations.getString("88000003", defaultText);
                break;
            case 5:
                stringValue = emailTranslations.getString("88000009", defaultText);
                break;
            case 1001:
                stringValue = emailTranslations.getString("88000008", defaultText);
                break;
            case 1000:
                stringValue = emailTranslations.getString("88000007", defaultText);
                break;
            case 9:
                stringValue = emailTranslations.getString("88000030", defaultText);
                break;
            default:
                stringValue = Integer.valueOf(signerType).toString();
                break;
        }
        return stringValue;
    }

    public static String getDocumentTypeText(int signerType, String defaultText, Long languageCode) {
        String stringValue;
        final EmailAssetStore emailTranslations = RequestContext.current().forLanguage(languageCode);
        // Codes 1 to 4, 6 and 7 have keys, while 5 and all other codes return their number as
        // text.
        switch (signerType) {
            case 1:
                stringValue = emailTranslations.getString("81000095", defaultText);
                break;
            case 2:
                stringValue = emailTranslations.getString("81000096", defaultText);
                break;
            case 3:
                stringValue = emailTranslations.getString("81000097", defaultText);
                break;
            case 4:
                stringValue = emailTranslations.getString("81000098", defaultText);
                break;
            case 6:
                stringValue = emailTranslations.getString("81001202", defaultText);
                break;
            case 7:
                stringValue = emailTranslations.getString("81001300", defaultText);
                break;
            default:
                stringValue = Integer.valueOf(signerType).toString();
                break;
        }
        return stringValue;
    }

    public static String getSignatureTextWithSuffix(int signatureType,
                                                    boolean isSigner,
                                                    String defaultText,
                                                    Long languageCode) {
        final String signatureText = getAnnotationTypeText(signatureType, defaultText, languageCode);
        final EmailAssetStore emailTranslations = RequestContext.current().forLanguage(languageCode);

        // isSigner picks which suffix key is appended to the annotation text, and defaultText also
        // serves as the fallback for the suffix lookup. For an unknown annotation type such as 99,
        // the result starts with "99".
        return (isSigner ? (signatureText + emailTranslations.getString("89000301", defaultText))
                : (signatureText + emailTranslations.getString("89000300", defaultText)));
    }

    public static String getAnnotationTypeText(int annotationType,
                                               String defaultText,
                                               Long languageCode) {
        String stringValue;
        final EmailAssetStore emailTranslations = RequestContext.current().forLanguage(languageCode);

        // Codes 23 and 26 share one key. Codes 6, 7, 10 to 16 and 25 have no case and return their
        // number.
        switch (annotationType) {
            case 1:
                stringValue = emailTranslations.getString("89000000", defaultText);
                break;
            case 2:
                stringValue = emailTranslations.getString("89000001", defaultText);
                break;
            case 3:
                stringValue = emailTranslations.getString("89000002", defaultText);
                break;
            case 4:
                stringValue = emailTranslations.getString("89000003", defaultText);
                break;
            case 5:
                stringValue = emailTranslations.getString("89000004", defaultText);
                break;
            case 8:
                stringValue = emailTranslations.getString("89000005", defaultText);
                break;
            case 9:
                stringValue = emailTranslations.getString("89000006", defaultText);
                break;
            case 17:
                stringValue = emailTranslations.getString("89000014", defaultText);
                break;
            case 18:
                stringValue = emailTranslations.getString("89000015", defaultText);
                break;
            case 19:
                stringValue = emailTranslations.getString("89000016", defaultText);
                break;
            case 20:
                stringValue = emailTranslations.getString("89000017", defaultText);
                break;
            case 21:
                stringValue = emailTranslations.getString("89000018", defaultText);
                break;
            case 22:
                stringValue = emailTranslations.getString("89000019", defaultText);
                break;
            case 23:
                stringValue = emailTranslations.getString("89000020", defaultText);
                break;
            case 24:
                stringValue = emailTranslations.getString("89000021", defaultText);
                break;
            case 26:
                stringValue = emailTranslations.getString("89000020", defaultText);
                break;
            default:
                stringValue = Integer.toString(annotationType);
                break;
        }
        return stringValue;
    }

    public static String getWorkflowActionText(int actionType, String defaultText, Long languageCode) {
        String stringValue;
        final EmailAssetStore emailTranslations = RequestContext.current().forLanguage(languageCode);
        // Several codes share a key: 2 and 18, 3 and 8, 4 and 9, 5 and 17, and 23 and 26. Codes 21
        // and 23 use the same keys that annotation types 21 and 23 use in getAnnotationTypeText.
        switch (actionType) {
            case 1:
                stringValue = emailTranslations.getString("81000090", defaultText);
                break;
            case 2:
            case 18:
                stringValue = emailTranslations.getString("81000086", defaultText);
                break;
            case 3:
            case 8:
                stringValue = emailTranslations.getString("81000087", defaultText);
                break;
            case 4:
            case 9:
                stringValue = emailTranslations.getString("81000088", defaultText);
                break;
            case 5:
            case 17:
                stringValue = emailTranslations.getString("81000089", defaultText);
                break;
            case 21:
                stringValue = emailTranslations.getString("89000018", defaultText);
                break;
            case 23:
                stringValue = emailTranslations.getString("89000020", defaultText);
                break;
            case 24:
                stringValue = emailTranslations.getString("89000022", defaultText);
                break;
            case 26:
                stringValue = emailTranslations.getString("89000020", defaultText);
                break;
            default:
                // Unlike the other lookups, an unknown action type fails here instead of returning
                // its number, so callers may pass only the listed codes.
                throw new IllegalArgumentException("Unexpected workflow action type " + actionType);
        }
        return stringValue;
    }

    public static String getWorkflowStatusText(int status, String defaultText, Long languageCode) {
        String stringValue;
        final EmailAssetStore emailTranslations = RequestContext.current().forLanguage(languageCode);
        // Only statuses 1 to 4 have keys, and any other status returns its number as text.
        switch (status) {
            case 1:
                stringValue = emailTranslations.getString("81000054", defaultText);
                break;
            case 2:
                stringValue = emailTranslations.getString("81000055", defaultText);
                break;
            case 3:
                stringValue = emailTranslations.getString("81001201", defaultText);
                break;
            case 4:
                stringValue = emailTranslations.getString("81100013", defaultText);
                break;
            default:
                stringValue = Integer.toString(status);
                break;
        }
        return stringValue;
    }

    public static String getWorkflowEventText(int event, String defaultText, Long languageCode) {
        String stringValue;
        final EmailAssetStore emailTranslations = RequestContext.current().forLanguage(languageCode);
        // Some events share a key: 4 and 45; 8, 9 and 41; and 10, 43 and 47. Events without a
        // case, such as 24, 25, 30 or 31, return their number as text.
        switch (event) {
            case 1:
                stringValue = emailTranslations.getString("81000067", defaultText);
                break;
            case 2:
                stringValue = emailTranslations.getString("81000068", defaultText);
                break;
            case 3:
                stringValue = emailTranslations.getString("81000073", defaultText);
                break;
            case 4:
            case 45:
                stringValue = emailTranslations.getString("81000070", defaultText);
                break;
            case 5:
                stringValue = emailTranslations.getString("81000071", defaultText);
                break;
            case 6:
                stringValue = emailTranslations.getString("81000069", defaultText);
                break;
            case 7:
                stringValue = emailTranslations.getString("81000075", defaultText);
                break;
            case 8:
            case 9:
            case 41:
                stringValue = emailTranslations.getString("81000072", defaultText);
                break;
            case 10:
            case 43:
            case 47:
                stringValue = emailTranslations.getString("81000076", defaultText);
                break;
            case 11:
                stringValue = emailTranslations.getString("81000074", defaultText);
                break;
            case 12:
                stringValue = emailTranslations.getString("81000103", defaultText);
                break;
            case 13:
                stringValue = emailTranslations.getString("81000104", defaultText);
                break;
            case 14:
                stringValue = emailTranslations.getString("81000105", defaultText);
                break;
            case 15:
                stringValue = emailTranslations.getString("81000106", defaultText);
                break;
            case 16:
                stringValue = emailTranslations.getString("81000107", defaultText);
                break;
            case 17:
                stringValue = emailTranslations.getString("81000108", defaultText);
                break;
            case 18:
                stringValue = emailTranslations.getString("81000109", defaultText);
                break;
            case 19:
                stringValue = emailTranslations.getString("81000100", defaultText);
                break;
            case 20:
                stringValue = emailTranslations.getString("81000101", defaultText);
                break;
            case 21:
                stringValue = emailTranslations.getString("81000102", defaultText);
                break;
            case 22:
                stringValue = emailTranslations.getString("81001133", defaultText);
                break;
            case 23:
                stringValue = emailTranslations.getString("81000115", defaultText);
                break;
            case 26:
                stringValue = emailTranslations.getString("81001135", defaultText);
                break;
            case 27:
                stringValue = emailTranslations.getString("81001136", defaultText);
                break;
            case 28:
                stringValue = emailTranslations.getString("81001132", defaultText);
                break;
            case 29:
                stringValue = emailTranslations.getString("81001134", defaultText);
                break;
            case 32:
                stringValue = emailTranslations.getString("81000125", defaultText);
                break;
            case 33:
                stringValue = emailTranslations.getString("81001160", defaultText);
                break;
            case 42:
                stringValue = emailTranslations.getString("81001199", defaultText);
                break;
            case 46:
                stringValue = emailTranslations.getString("81100030", defaultText);
                break;
            case 48:
                stringValue = emailTranslations.getString("81100031", defaultText);
                break;
            case 49:
                stringValue = emailTranslations.getString("81100032", defaultText);
                break;
            case 50:
                stringValue = emailTranslations.getString("82041420", defaultText);
                break;
            default:
                stringValue = Integer.valueOf(event).toString();
                break;
        }
        return stringValue;
    }
}
