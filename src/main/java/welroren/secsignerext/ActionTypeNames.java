package welroren.secsignerext;

import java.util.Map;

/**
 * Readable names of the workflow action types, for logs.
 */
public final class ActionTypeNames {

	/**
	 * Map.of takes at most ten pairs, and all ten are used here, so another type needs
	 * Map.ofEntries.
	 */
	private static final Map<Integer, String> NAMES = Map.of(1, "view and check", 2, "simple signature", 3, "advanced signature",
			4, "qualified signature", 5, "seal", 8, "remote advanced signature", 9, "remote qualified signature", 17, "remote seal",
			21, "SecSigner signature", 24, "initials");

	private ActionTypeNames() {
	}

	/**
	 * The name of the action type; its number for an unknown one.
	 */
	public static String getName(int actionTypeId) {
		// For example, an unknown type 7 gives "7".
		return NAMES.getOrDefault(actionTypeId, String.valueOf(actionTypeId));
	}
}
