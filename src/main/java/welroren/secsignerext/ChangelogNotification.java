/*
 * A notification announcing a release. The constructor copies the release's name, version and date
 * into parameters, writing the date as ISO local-date text. buildText reads the version and date
 * back, formats the date in the locale's short style and substitutes the result for %version in a
 * localized template. buildMessage returns empty, and the action links to the changelog view of
 * the notifications endpoint.
 */
package welroren.secsignerext;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ChangelogNotification extends Notification {
    /**
     * Parameter keys under which buildParams stores the release data; findReleaseDate,
     * formatVersion and getParamKeys look the data up by the same keys.
     */
    public static String releaseKey = "RELEASE";
    public static String versionKey = "VERSION";
    public static String releaseDateKey = "RELEASE_DATE";
    public static String changelogPath = "/rest/v1/Notifications?open=changelog";

    public ChangelogNotification(@NotNull Long id, @NotNull Long creator, @NotNull Release release) {
        super(id, creator, buildParams(release), false);
    }

    private static Map<String, Object> buildParams(Release release) {
        Map<String, Object> params = new HashMap<>();
        params.put(releaseKey, release.name());
        params.put(versionKey, release.version());
        params.put(releaseDateKey, DateTimeFormatter.ISO_LOCAL_DATE.format(release.releaseDate()));

        return params;
    }

    /**
     * LocalDate.parse expects the ISO local-date form that buildParams writes, so the two must
     * stay in step. An absent parameter gives an empty result.
     */
    private final Optional<LocalDate> findReleaseDate() {
        return param(releaseDateKey)
                .map(LocalDate::parse);
    }

    @Override
    public StringBuilder buildText(Locale locale, EmailAssetStore store) {
        String text = store.text("95000077", locale);
        String formatted = text.replaceAll("%version", formatVersion(locale));

        return new StringBuilder(formatted);
    }

    /**
     * Yields the version followed by the date in parentheses. For example, version v with a stored
     * date gives "v (d)", where d is the date in the locale's short form. Without a date only "v"
     * remains, and without a version the result starts with " (d)".
     */
    private final String formatVersion(Locale locale) {
        DateTimeFormatter formatter = DateTimeFormatter
                .ofLocalizedDate(FormatStyle.SHORT)
                .withLocale(locale);

        String date = findReleaseDate()
                .map(release -> " (" + release.format(formatter) + ")")
                .orElse("");

        return param(versionKey).orElse("") + date;
    }

    @Override
    public Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store) {
        return Optional.empty();
    }

    /**
     * Lists only the version and date keys; the release name key is not among them.
     */
    @Override
    public List<String> getParamKeys() {
        return Arrays.asList(versionKey, releaseDateKey);
    }

    @Override
    public PermissionSet getPermissions() {
        return new PermissionSetBuilder()
                .setAuthenticated(false)
                .setAdmin(false)
                .withPermissions(Permission.GET_ADMIN_NOTIFICATIONS)
                .build();
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new UrlNotificationAction(
            changelogPath,
            "95000078"
        ));
    }
}
