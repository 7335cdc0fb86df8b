package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

/**
 * <p>An HTML page of the admin dashboard: the page's template (a class path resource with "%key%"
 * placeholders) around the view of the REST request that asked for it. The page belongs to the
 * request's {@link SessionOwner}; when that is a REST handler, its session, language and view are
 * the page's; a {@link PageRequest} gives its session.
 *
 * <p>{@link #render()} gives the template as it is; subclasses splice their parts into it with
 * {@link #insertTemplate(StringBuilder, StringBuilder, String)} and end with
 * {@link #finalizePage(StringBuilder)}, which fills the placeholders.
 */
public abstract class AbstractHtmlPage {

	/** The session of the page's user, or null. */
	protected final ApplicationSession session;
	/** The server's context (orgs, settings, licence). */
	protected final RequestContext orgManager;
	/** The request's database connection. */
	protected final Connection dbConnection;
	/** The web side of the page's request: its parameters and the page resources. */
	protected final WebContext webContext = new WebContext();
	/** The look of the pages of the page's org. */
	protected final Theme theme;

	private final SessionOwner sessionOwner;
	private final String templateName;

	/**
	 * @param sessionOwner  the request (or task) the page is rendered for
	 * @param templateName  the page's template on the class path, e.g. "secsignid-admin-dashboard.html"
	 * @param dbConnection  the request's database connection
	 */
	protected AbstractHtmlPage(final SessionOwner sessionOwner, final String templateName, final Connection dbConnection) {
		this.sessionOwner = sessionOwner;
		this.templateName = templateName;
		this.dbConnection = dbConnection;
		// The context is taken once, when the page is built.
		this.orgManager = RequestContext.current();
		// Only REST handlers and page requests give a session; any other owner, or null, leaves it
		// null.
		this.session = sessionOwner instanceof AbstractRestHandler ? ((AbstractRestHandler) sessionOwner).session
			: sessionOwner instanceof PageRequest ? ((PageRequest) sessionOwner).getSession() : null;
		// Built last because getOrgId reads session and sessionOwner, which must be set first.
		this.theme = new Theme(getOrgId(), dbConnection);
	}

	/** The page's template, placeholders not yet filled. */
	protected StringBuilder render() {
		try {
			// The template is decoded as UTF-8 and read again on every call.
			return new StringBuilder(new String(ResourceLoader.load("/" + templateName), StandardCharsets.UTF_8));
		}
		catch (final IOException e) {
			// render declares no checked exceptions, so a template that cannot be read becomes an
			// unchecked failure.
			throw new IllegalStateException("The page template " + templateName + " cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Puts the template in place of the marker in the page; without a template the marker is
	 * removed.
	 */
	protected void insertTemplate(final StringBuilder template, final StringBuilder buf, final String marker) {
		// Only the first occurrence of the marker is replaced; without the marker, buf is left
		// unchanged.
		final int i = buf.indexOf(marker);
		if (i >= 0) {
			buf.replace(i, i + marker.length(), template == null ? "" : template.toString());
		}
	}

	/** Ends the page: fills its placeholders. */
	protected void finalizePage(final StringBuilder buf) {
		fillPlaceholders(buf);
	}

	/**
	 * Fills the placeholders every page has: %language%, %orgid%, %userid% and %secsignid% (the
	 * name of the logged-in user, empty without a session).
	 */
	protected void fillPlaceholders(final StringBuilder buf) {
		if (buf == null) {
			return;
		}
		// The linked map keeps the insertion order, so the placeholders are handed over in the
		// order they are put.
		final Map<String, Object> placeholders = new LinkedHashMap<>();
		placeholders.put("%language%", getLanguage());
		placeholders.put("%orgid%", getOrgId());
		placeholders.put("%userid%", getUserId());
		final SecSignID user = session == null ? null : session.getLoggedInSecSignId();
		placeholders.put("%secsignid%", user == null ? null : user.getSecSignId());
		StringUtils.replacePlaceholders(buf, placeholders, true);
	}

	/** The session of the page's user, or null. */
	protected ApplicationSession getCurrentSession() {
		return session;
	}

	/** The org of the session, else the org the request works for. */
	protected Long getOrgId() {
		// The session's org wins; with neither a session nor an owner, the result is null.
		return session != null ? session.getOrgId() : sessionOwner == null ? null : sessionOwner.getOrganizationId();
	}

	/** The UserId id of the session's user, or null. */
	protected Long getUserId() {
		return session == null ? null : session.getUserIdId();
	}

	/** The language of the page: the REST handler's, else English. */
	protected String getLanguage() {
		// Page requests and other owners always get English.
		return hasRestHandler() ? getRestHandler().getLanguage() : "en";
	}

	/** Whether the page is rendered for a REST request. */
	protected boolean hasRestHandler() {
		return sessionOwner instanceof AbstractRestHandler;
	}

	/** The REST handler of the request, or null. */
	protected AbstractRestHandler getRestHandler() {
		return hasRestHandler() ? (AbstractRestHandler) sessionOwner : null;
	}
}
