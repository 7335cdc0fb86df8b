/*
 * Holds a response's URL, type, body and owning CheckoutSession, and parses HTTP Link header
 * entries into a map from relation name to target.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class LinkHeader {
	private String url, type;
	private Map<String, String> relations = new HashMap<>();
	private CheckoutSession owner;
	byte[] body;

	public LinkHeader(String url, String type, String[] links, CheckoutSession owner, byte[] body) {
		this.url = url;
		this.type = type;
		this.owner = owner;
		this.body = body;
		if (null != links) {
			for (String link : links) {
				int sep = link.indexOf(';');
				if (0 > sep) {
					Log.warn("No ; found in HTTP Link header: " + link);
					continue;
				}
				// An entry such as </page2>; rel="next" splits at the first semicolon into the
				// bracketed target and the relation, which gives target /page2 for relation next.
				String enclosed = link.substring(0, sep).trim();
				if (!enclosed.startsWith("<") || !enclosed.endsWith(">")) {
					Log.warn("URL not enclosed in <> in HTTP Link header: " + link);
					continue;
				}
				String ref = enclosed.substring(1, enclosed.length() - 1);
				String rel = link.substring(sep + 1).trim();
				if (!rel.startsWith("rel=\"")) {
					Log.warn("Relation does not start with rel= in HTTP Link header: " + link);
				}
				// Skips the five characters of rel=" at the start; a later entry with the same
				// relation replaces the earlier target in the map.
				rel = rel.substring(5, rel.length() - 1); // chop off trailing '"'
				Log.debug("rel=" + rel + ", target=" + ref);
				relations.put(rel, ref);
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}


	public CheckoutSession getOwner() {
		return owner;
	}

	public byte[] getBody() {
		return body;
	}
}
