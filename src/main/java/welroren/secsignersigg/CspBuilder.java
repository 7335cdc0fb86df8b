package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Builds a page's Content Security Policy: the default sources ('self') of each directive a
 * handler names, plus the sources it adds.
 */
public class CspBuilder
{
	/** The sources every directive has. */
	static final String DEFAULT_SOURCE = "'self'";

	private final Map<String, List<String>> directives = new LinkedHashMap<>();

	public CspBuilder()
	{
		// Makes sure default-src with 'self' is always present. It comes first because the map
		// keeps insertion order.
		add("default-src", null);
	}

	/** Adds the source (null: none but the default) to the directive. */
	public CspBuilder add(String directive, String source)
	{
		// A new directive starts with 'self'. A source already present is not added again, so
		// repeated calls are harmless.
		List<String> sources = directives.computeIfAbsent(directive, d -> new ArrayList<>(List.of(DEFAULT_SOURCE)));
		if (source != null && !sources.contains(source))
		{
			sources.add(source);
		}
		return this;
	}

	public List<CspDirective> build()
	{
		List<CspDirective> policy = new ArrayList<>();
		directives.forEach((name, sources) -> policy.add(new CspDirective(name, sources)));
		return policy;
	}
}
