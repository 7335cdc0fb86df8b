package welroren.secsignersigg;

import java.util.List;

/**
 * <p>A directive of a page's Content Security Policy: its name and sources, e.g.
 * "connect-src 'self' http://127.0.0.1:24727".
 */
public class CspDirective
{
	private final String name;
	private final List<String> sources;

	public CspDirective(String name, List<String> sources)
	{
		this.name = name;
		// Copied, so later additions to the builder's list do not change this directive. A null
		// source throws here.
		this.sources = List.copyOf(sources);
	}

	@Override
	public String toString()
	{
		return name + " " + String.join(" ", sources);
	}
}
