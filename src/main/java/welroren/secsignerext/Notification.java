package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * A notification for the portal's administrators: its text in the admin area, optionally a mail
 * (title and body), an action link and the permissions a reader needs. The values it shows are
 * kept as parameters (String or Long values), so that a stored notification can be rendered again
 * in any language.
 */
public abstract class Notification {
    private final Long id;
    private final Long creator;
    private final Map<String, Object> params;
    private final boolean mailed;

    /**
     * @param id the notification's id
     * @param creator the id of the user (or org) it was raised for
     * @param params the values the texts show
     * @param mailed whether the notification is also sent as mail (its {@link #buildMessage}
     *        gives the mail's title and body)
     */
    protected Notification(Long id, Long creator, Map<String, Object> params, boolean mailed) {
        this.id = id;
        this.creator = creator;
        // The map is copied, so later changes to the caller's map do not reach the notification. A
        // null map throws NullPointerException.
        this.params = new HashMap<>(params);
        this.mailed = mailed;
    }

    public Long getId() {
        return id;
    }

    public Long getCreator() {
        return creator;
    }

    /**
     * The parameters, unmodifiable.
     */
    public Map<String, Object> getParams() {
        // params is private and written only in the constructor, so this read-only view never
        // changes.
        return Collections.unmodifiableMap(params);
    }

    /**
     * Whether the notification is also sent as mail.
     */
    public boolean isMailed() {
        return mailed;
    }

    /**
     * The parameter as text; empty if it is not set.
     */
    protected Optional<String> param(String key) {
        // A Long comes back as its decimal text, for example 12L gives "12".
        return rawParam(key).map(Object::toString);
    }

    /**
     * The parameter as stored; empty if it is not set.
     */
    protected Optional<Object> rawParam(String key) {
        // A key mapped to null counts the same as a missing key.
        return Optional.ofNullable(params.get(key));
    }

    /**
     * A mail title from a text: a mail subject is one line, so the text up to its first line
     * break, trimmed.
     */
    protected String title(String text) {
        // \R matches any line break, such as \n, \r\n or \r, and the limit of 2 stops at the first
        // one. For example " Limit reached\r\nDetails" gives "Limit reached". An empty text gives
        // "".
        String line = text.split("\\R", 2)[0];
        return line.trim();
    }

    /**
     * The notification's text in the language.
     */
    public abstract StringBuilder buildText(Locale locale, EmailAssetStore store);

    /**
     * The mail (title and body) in the language; empty if no mail is sent for it.
     */
    public abstract Optional<NotificationMessage> buildMessage(Locale locale, EmailAssetStore store);

    /**
     * The link the notification offers; empty if none.
     */
    public abstract Optional<NotificationAction> getAction();

    /**
     * Who may read the notification.
     */
    public abstract PermissionSet getPermissions();

    /**
     * The keys of the parameters that may change when the notification is raised again while an
     * older one stands.
     */
    public List<String> getParamKeys() {
        // The default is empty, so nothing counts as changed when the notification is raised
        // again.
        return Collections.emptyList();
    }

    /**
     * Whether a reader may dismiss it.
     */
    public boolean isDismissible() {
        return false;
    }

    /**
     * Whether raising it again while an older one stands replaces that one (with the changed
     * parameters, see {@link #getParamKeys()}) and shows it as new again.
     */
    public boolean isRepeatable() {
        return false;
    }
}
