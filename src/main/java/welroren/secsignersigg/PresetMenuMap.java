package welroren.secsignersigg;

import java.util.LinkedHashMap;

/**
 * <p>The workflow presets of the dashboard menu by preset id, each an entry with its
 * "menuItemIndex", "menuItemLabel", "header", "id" and "directsig".
 */
public class PresetMenuMap extends LinkedHashMap<String, Object>
{
	/**
	 * Declared so the serialized form does not depend on a computed class hash.
	 */
	private static final long serialVersionUID = 1L;
}
