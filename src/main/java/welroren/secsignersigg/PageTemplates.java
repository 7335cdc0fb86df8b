package welroren.secsignersigg;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>The body of a dashboard page that no REST request renders (the dashboard's start page): its
 * template and its placeholders. Subclasses name other templates; {@link #getInstance(Class,
 * WebContext)} makes the one a page asks for.
 */
public class PageTemplates
{
	/** The template of the dashboard's start page. */
	static final String DEFAULT_TEMPLATE = "pattern/pattern_dashboard.html";

	/**
	 * Every subclass gets this same context through getInstance, and getTemplate loads the
	 * template file through it.
	 */
	private final WebContext webContext;

	/**
	 * @param webContext  the web side of the page's request
	 */
	public PageTemplates(WebContext webContext)
	{
		this.webContext = webContext;
	}

	/**
	 * The page templates of the class for the page's request.
	 *
	 * @throws PortalException if the class cannot be made with the web context
	 */
	public static <T extends PageTemplates> T getInstance(Class<T> type, WebContext webContext) throws PortalException
	{
		try
		{
			// Only a public constructor taking just a WebContext is found. If it is missing,
			// abstract or throws, the result is a PortalException with status 500.
			return type.getConstructor(WebContext.class).newInstance(webContext);
		}
		catch (ReflectiveOperationException e)
		{
			throw new PortalException("Cannot make the page templates " + type.getSimpleName() + ": " + e.getMessage(), 500, e);
		}
	}

	/** The name of the template (a class path resource). */
	protected String getTemplateName()
	{
		return DEFAULT_TEMPLATE;
	}

	/**
	 * The page's body template, placeholders not yet filled.
	 *
	 * @throws PortalException if the template cannot be read
	 */
	public StringBuilder getTemplate() throws PortalException
	{
		try
		{
			// A new builder is made on each call, so filling placeholders into one copy never
			// changes what the next call returns.
			return new StringBuilder(webContext.loadResource(getTemplateName()));
		}
		catch (IllegalStateException e)
		{
			// A template that cannot be loaded becomes status 500 and keeps the loader's message.
			throw new PortalException(e.getMessage(), 500, e);
		}
	}

	/**
	 * The placeholders of the page's body: "%baseurl%", the portal's public base URL (the setting
	 * {@value DefaultConfigValues#PORTAL_BASE_URL}, empty without one).
	 */
	public Map<String, Object> getPlaceholders(RequestContext context, Connection connection)
	{
		// The map keeps insertion order, so entries a subclass adds after this one stay in a fixed
		// order.
		Map<String, Object> placeholders = new LinkedHashMap<>();
		String baseUrl = context.getConfiguration().getProperty(DefaultConfigValues.PORTAL_BASE_URL);
		// A missing setting gives empty text, so "%baseurl%" always maps to a non-null value.
		placeholders.put("%baseurl%", baseUrl == null ? "" : baseUrl);
		return placeholders;
	}
}
