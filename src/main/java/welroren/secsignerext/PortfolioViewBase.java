package welroren.secsignerext;

import java.sql.Connection;
import java.util.Locale;
import java.util.Map;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.DbContext;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.RequestContext;

/**
 * A page reached through a QR code: its kind and version, its reference, the org it belongs to
 * and the values it is reached with. It gives its items (the parts of the page, in order) to
 * viewers logged in (internal) or not (public), tells whether it can be shown, and may offer a
 * download.
 */
public abstract class PortfolioViewBase {

	/**
	 * Printed with viewKind in the message of downloadPortfolio.
	 */
	protected ViewType viewCategory;
	protected ViewVersion viewKind;
	protected ViewContext viewSettings;
	/** The org the view belongs to. */
	protected Long ownerId;
	/** The values the view is reached with, by name. */
	protected Map<String, Object> parameters;

	/**
	 * The page's items for a viewer who is not logged in ("items": a list of item maps).
	 */
	public abstract Map<String, Object> getPublicItems(EmailAssetStore emailAssetStore, Locale locale, Long ownerId, RequestContext appContext,
			DbContext sessionCtx, Connection conn);

	/**
	 * The page's items for a viewer who is logged in.
	 */
	public abstract Map<String, Object> getInternalItems(EmailAssetStore emailAssetStore, Locale locale, Long ownerId, RequestContext appContext,
			DbContext sessionCtx, Connection conn);

	/**
	 * Whether the page can be shown to the viewer.
	 */
	public abstract ViewAvailability getStatus(boolean isLoggedIn, Connection conn);

	/**
	 * Whether what the page shows is gone (or the values it is reached with do not fit it).
	 */
	public abstract boolean isUnavailable(Connection conn);

	/**
	 * The page's download ("download-portfolio": the file); a view offers none unless it says
	 * otherwise.
	 *
	 * @throws ConfigException if the view offers no download
	 */
	public Map<String, Object> downloadPortfolio(boolean isLoggedIn, Connection conn, RequestContext appCtx) throws ConfigException, PortalException {
		// Subclasses that offer a download override this. A null viewCategory or viewKind prints
		// as "null" in the message.
		throw new ConfigException("The " + viewCategory + " " + viewKind + " offers no download.");
	}

	/**
	 * The value as a number (a number, or a text of one); null if it is not given.
	 *
	 * @throws ViewException if it is no number
	 */
	protected Long getLongParameter(String name) throws ViewException {
		// A null parameters map means no value is given, so every parameter reads as null instead
		// of failing.
		Object value = parameters == null ? null : parameters.get(name);
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		// Other number types are cut to a whole number by longValue: a Double 3.7 gives 3, an
		// Integer 5 gives 5.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Anything else is read through its text with whitespace trimmed: " 42 " gives 42, but
		// "4.2" or "" throws.
		try {
			return Long.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new ViewException("The value '" + name + "' of the view is no number: " + value);
		}
	}

	/**
	 * The value as a text; null if it is not given.
	 *
	 * @throws ViewException if it is no text
	 */
	protected String getStringParameter(String name) throws ViewException {
		Object value = parameters == null ? null : parameters.get(name);
		// Only a String passes. A Long 5 is not turned into "5" but throws.
		if (value != null && !(value instanceof String)) {
			throw new ViewException("The value '" + name + "' of the view is no text: " + value);
		}
		return (String) value;
	}
}
