package welroren.secsignerext;

import java.util.UUID;

/**
 * The reference of one view of a page: a random text, the path segment its links (the download)
 * are reached under.
 */
public final class ViewContext {

	private final String reference;

	private ViewContext(String reference) {
		this.reference = reference;
	}

	/**
	 * A new, unique reference.
	 */
	public static ViewContext create() {
		// A random version 4 UUID of 36 characters with hyphens, so two views practically never
		// share a reference.
		return new ViewContext(UUID.randomUUID().toString());
	}

	@Override
	public String toString() {
		return reference;
	}
}
