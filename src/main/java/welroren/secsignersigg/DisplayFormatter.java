package welroren.secsignersigg;

/**
 * Produces display names for items and user ids.
 */
public interface DisplayFormatter {
    /**
     * @return a String which can be used as a name for the given item
     */
    String format(EmailThemeTexts value);
    
    /**
     * @return a display name for the given userIdId
     */
    public String formatUserId(Long userIdId, boolean keepReturnNull);
}
