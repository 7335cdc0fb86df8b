package welroren.secsignerext;

import java.util.Map;

/**
 * Readable names of the approval and access types of workflow actions, for logs.
 */
public final class ApprovalAccessNames {

	private static final Map<Integer, String> NAMES = Map.of(2, "mobile phone", 3, "OTP", 5, "LDAP");

	private ApprovalAccessNames() {
	}

	/**
	 * The name of the type; its number for an unknown one.
	 */
	public static String getName(int typeId) {
		// An unknown type, e.g. 4, comes back as its number, "4".
		return NAMES.getOrDefault(typeId, String.valueOf(typeId));
	}
}
