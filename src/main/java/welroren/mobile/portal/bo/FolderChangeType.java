package welroren.mobile.portal.bo;

/**
 * The change type codes of the folder history.
 */
public enum FolderChangeType
{
	/**
	 * The codes are not contiguous. For example, 2, 3 and 6 have no entry, and nameOf returns
	 * "unknown" for them.
	 */
	CONTENT_CHANGED(1), RENAMED(4), MOVED(5), DELETED(7), RESTORED(8), ACCESS_GRANTED(9), DOCUMENTS_DELETED(13),
	DOCUMENT_RENAMED(14), DOCUMENTS_RESTORED(15), DOCUMENTS_MOVED(16), DOCUMENTS_COPIED(17), MESSAGE_STORED(20),
	MESSAGES_DELETED(21), INVITATION_DENIED(26), LABEL_CHANGED(29);

	/**
	 * Has no getter, so code is reachable only through nameOf. Changing a value changes which name
	 * a number maps to.
	 */
	private final int code;

	FolderChangeType(int code)
	{
		this.code = code;
	}

	/**
	 * The name of the change type with the given code, or "unknown" for a code not listed here.
	 */
	public static String nameOf(int code)
	{
		// Linear scan over a fresh copy of values() on every call. For example, nameOf(9) returns
		// "ACCESS_GRANTED".
		for (FolderChangeType type : values())
		{
			if (type.code == code)
			{
				return type.name();
			}
		}
		return "unknown";
	}
}
