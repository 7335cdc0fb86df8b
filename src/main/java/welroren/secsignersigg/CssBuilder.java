package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Writes a CSS snippet: font faces, and one rule of properties (e.g. the CSS variables of
 * ":root"). Font names are given escaped ({@link CssEscaper}); a property without a value is left
 * out.
 */
public class CssBuilder
{
	/** The font of the mails when the org has chosen none. */
	private static final String DEFAULT_FONT = "Default";

	private final StringBuilder fontFaces = new StringBuilder();

	/**
	 * Output follows insertion order. A repeated name keeps its first position and takes the last
	 * value.
	 */
	private final Map<String, String> properties = new LinkedHashMap<>();

	private String selector;

	private CssBuilder()
	{
	}

	public static CssBuilder create()
	{
		return new CssBuilder();
	}

	/**
	 * Adds the font face.
	 *
	 * @param url the font file (left out if null)
	 */
	public CssBuilder addFontFace(String name, String style, String weight, String url)
	{
		fontFaces.append("@font-face {font-family: \"").append(name).append("\";");
		appendDeclaration(fontFaces, "font-style", style);
		appendDeclaration(fontFaces, "font-weight", weight);
		// The URL goes unescaped into a double-quoted url(), so it must contain no double quote.
		appendDeclaration(fontFaces, "src", url == null ? null : "url(\"" + url + "\")");
		fontFaces.append("}\n");
		return this;
	}

	/**
	 * Adds the font face and the property (a CSS variable) naming it in the rule.
	 */
	public CssBuilder addFontFaceVariable(String name, String style, String weight, String url, String variable)
	{
		// The name is quoted here but not escaped, so it must already be escaped with CssEscaper.
		properties.put(variable, "\"" + name + "\"");
		return addFontFace(name, style, weight, url);
	}

	/**
	 * Adds the default font: the sans-serif font of the reader's system.
	 */
	public CssBuilder addDefaultFont()
	{
		// Uses only local() sources, so no font file is fetched.
		fontFaces.append("@font-face {font-family: \"").append(DEFAULT_FONT).append("\"; src: local(\"Arial\"), local(\"Helvetica\");}\n");
		return this;
	}

	/**
	 * Starts the rule of the pseudo-class, e.g. "root" for ":root".
	 */
	public CssBuilder selector(String pseudoClass)
	{
		selector = ":" + pseudoClass;
		return this;
	}

	public CssBuilder property(String name, String value)
	{
		if (value != null)
		{
			properties.put(name, value);
		}
		return this;
	}

	/**
	 * The font faces and the rule.
	 */
	public String build()
	{
		// Copies the font faces, so build() can be called again and later additions still apply.
		// Call selector() first, or the rule has no proper selector.
		StringBuilder css = new StringBuilder(fontFaces).append(selector).append(" {");
		properties.forEach((name, value) -> appendDeclaration(css, name, value));
		return css.append("}\n").toString();
	}

	/**
	 * The font faces alone.
	 */
	public String buildFontFaces()
	{
		return fontFaces.toString();
	}

	private static void appendDeclaration(StringBuilder css, String name, String value)
	{
		if (value != null)
		{
			css.append(' ').append(name).append(": ").append(value).append(';');
		}
	}
}
