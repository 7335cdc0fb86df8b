package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * <p>The web side of a page: the request it is rendered for (its parameters) and the templates
 * of the pages, class path resources ("pattern/pattern_menu.html").
 */
public class WebContext
{
	/**
	 * One shared empty request, with no parameters, serves every thread that has none.
	 */
	private static final RequestInfo NO_REQUEST = new RequestInfo("", "", null, Map.of());

	/**
	 * The request the current thread serves; without one, a request without parameters.
	 */
	public RequestInfo getRequest()
	{
		DbContext thread = DbContext.current();
		// A thread without a context, or a context without a request, gets NO_REQUEST instead of
		// null.
		return thread != null && thread.getRequest() != null ? thread.getRequest() : NO_REQUEST;
	}

	/**
	 * The text of the page resource.
	 *
	 * @throws IllegalStateException if there is no such resource
	 */
	public CharSequence loadResource(String name)
	{
		try
		{
			// The leading "/" resolves the name from the class path root. The bytes are decoded as
			// UTF-8.
			return new String(ResourceLoader.load("/" + name), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("The page resource " + name + " cannot be read: " + e.getMessage(), e);
		}
	}
}
