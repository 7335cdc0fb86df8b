package welroren.secsignersigg;

import java.util.Map;

/**
 * <p>The annotation types of the signing actions and the signature annotation settings
 * ({@link welroren.bo.SigAnnotation} type) each of them is drawn with. The action type ids are those
 * of the workflow config (see AdminDashboardPage and WorkflowConfigService.isSameSignerForbidden).
 */
public final class AnnotationTypeUtil
{
	/** Settings type of the seal annotations. */
	private static final int SEAL_SETTINGS = 4;
	/** Settings type of the signature annotations. */
	private static final int SIGNATURE_SETTINGS = 6;

	/**
	 * The signing actions that put an annotation on the document: local simple, advanced and
	 * qualified signature and seal (2-5), remote advanced and qualified signature (8, 9), remote
	 * seal (17), remote simple signature (18) and the general signature (21).
	 */
	public static final int[] TYPES = { 2, 3, 4, 5, 8, 9, 17, 18, 21 };

	/**
	 * The document types that a remote signature provider of the org must serve: remote advanced
	 * and qualified signature (8, 9) and remote seal (17).
	 */
	public static final int[] LICENSED_DOC_TYPES = { 8, 9, 17 };

	/** The permission of each document type, by type id. */
	private static final Map<Integer, String> PERMISSIONS = Map.ofEntries(
		Map.entry(1, "welroren.secsignid.rest.signatureportal.v1.Signature.Verification"),
		Map.entry(2, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature"),
		Map.entry(3, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature"),
		Map.entry(4, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature"),
		Map.entry(5, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature"),
		Map.entry(8, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature"),
		Map.entry(9, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature"),
		Map.entry(17, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature"),
		Map.entry(18, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature"),
		Map.entry(19, "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature"),
		Map.entry(21, "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature"));

	/** Settings type of the initials (the text settings of the requests name it too). */
	public static final int INITIALS_SETTINGS = 24;

	/**
	 * Settings type of the QR code annotations: no number of its own appears in the code; the
	 * settings take the number of the annotation item type QR code (3, see
	 * {@link welroren.pdf.PDFAnnotationDataItemType}), which no signing action's settings use.
	 */
	public static final int QR_CODE_SETTINGS = 3;

	private AnnotationTypeUtil()
	{
	}

	/**
	 * The settings type an annotation type is drawn with: the seal settings for the local and
	 * remote seal, the signature settings for the other signing actions; any other type has
	 * settings of its own (e.g. 24, the initials).
	 */
	public static int toSettingsType(int annotationType)
	{
		// For example, 17 gives 4 and 9 gives 6, while 24 or 1006 come back unchanged.
		switch (annotationType)
		{
			case 5: case 17:
				return SEAL_SETTINGS;
			case 2: case 3: case 4: case 8: case 9: case 18: case 21:
				return SIGNATURE_SETTINGS;
			default:
				return annotationType;
		}
	}

	/**
	 * The permission a user needs for a signature of the document type, or null for a type
	 * without one.
	 */
	public static String getPermission(int docTypeId)
	{
		// Types without an entry, such as 22 or 24, give null.
		return PERMISSIONS.get(docTypeId);
	}

	/**
	 * Whether the document type is a remote signature (made by a remote signature provider):
	 * 8, 9, 17 or 18.
	 */
	public static boolean isRemoteSignatureType(int docTypeId)
	{
		return docTypeId == 8 || docTypeId == 9 || docTypeId == 17 || docTypeId == 18;
	}

	/**
	 * Whether a signature of the document type is charged to the user's contingent: the remote
	 * signatures, which the providers bill.
	 */
	public static boolean requiresContingent(int docTypeId)
	{
		// 18 is charged as a remote type even though LICENSED_DOC_TYPES leaves it out.
		return isRemoteSignatureType(docTypeId);
	}

	/**
	 * Whether the action is a seal (local or remote).
	 */
	public static boolean isSealAction(int actionTypeId)
	{
		// This is the same test as isAnyDigitalSeal, so the two must change together.
		return actionTypeId == 5 || actionTypeId == 17;
	}

	/**
	 * Whether an external signer, who has no SecSign ID, can do the action: viewing and checking,
	 * a simple signature, a remote signature of his own (at a provider), a signature with the
	 * SecSigner, initials and uploading documents; not the local signatures with a SecSign ID, the
	 * seals and time stamps of the org.
	 */
	public static boolean isAllowedForExternalSigner(int actionTypeId)
	{
		switch (actionTypeId)
		{
			// 22 is allowed here, yet getActionName has no name for it and shows "action 22".
			case 1: case 2: case 8: case 9: case 18: case 21: case 22: case 24:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Whether an external signer may do the action in the org of the workflow configuration: the
	 * org lets external signers take part and the action is one they can do
	 * ({@link #isAllowedForExternalSigner(int)}).
	 *
	 * @throws ConfigException without a workflow configuration
	 */
	public static boolean isAllowedForExternal(int actionTypeId, welroren.workflow.bo.WorkflowConf config) throws ConfigException
	{
		if (config == null)
		{
			throw new ConfigException("No workflow configuration tells whether external signers may do the action " + actionTypeId + ".");
		}
		// A null flag counts as not allowed.
		return Boolean.TRUE.equals(config.getAllowExternalSigners()) && isAllowedForExternalSigner(actionTypeId);
	}

	/**
	 * Whether the action is a qualified signature (local or remote: 4, 9).
	 */
	public static boolean isQualifiedSignature(int actionTypeId)
	{
		return actionTypeId == 4 || actionTypeId == 9;
	}

	/**
	 * Whether the action signs the documents: one of the {@link #TYPES} that put a signature or
	 * seal on them.
	 */
	public static boolean isSigning(int actionTypeId)
	{
		// A linear scan of TYPES. Here 1, 19, 22 and 24 are not signing actions.
		for (int type : TYPES)
		{
			if (type == actionTypeId)
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * The name of the workflow action type for messages, e.g. "qualified signature"; "action 23"
	 * for a type without one.
	 */
	public static String getActionName(int actionTypeId)
	{
		switch (actionTypeId)
		{
			case 1:
				return "view and check";
			case 2:
				return "simple signature";
			case 3:
				return "advanced signature";
			case 4:
				return "qualified signature";
			case 5:
				return "seal";
			case 8:
				return "remote advanced signature";
			case 9:
				return "remote qualified signature";
			case 17:
				return "remote seal";
			case 18:
				return "remote simple signature";
			case 19:
				return "time stamp";
			case 21:
				return "general signature";
			case 24:
				return "initials";
			default:
				return "action " + actionTypeId;
		}
	}

	/**
	 * The action type a request names: its number, or its name (as {@link #getActionName} gives
	 * it, any case); null for none.
	 *
	 * @throws PortalException (400) for a name of no action type
	 */
	public static Long parseAction(Object action) throws PortalException
	{
		if (action == null)
		{
			return null;
		}
		if (action instanceof Number)
		{
			// Any Number is truncated to long, so 4.7 becomes 4. The id is not checked against the
			// known actions.
			return ((Number) action).longValue();
		}
		String text = action.toString().trim();
		// Only plain digits are read as a number. "-1" or "+5" fall through to the name match and
		// fail there, and a digit string too long for a long throws NumberFormatException.
		if (text.matches("\\d+"))
		{
			return Long.valueOf(text);
		}
		// Only ids 1 to 24 are tried. Because getActionName(7) is "action 7", the text "action 7"
		// parses to 7.
		for (int id = 1; id <= 24; id++)
		{
			if (getActionName(id).equalsIgnoreCase(text))
			{
				return Long.valueOf(id);
			}
		}
		throw new PortalException("Unknown workflow action '" + text + "'.", 400, text);
	}

	/**
	 * Whether annotation settings of the type are those of initials.
	 */
	public static boolean isInitials(Integer settingsType)
	{
		// Null is tested first because comparing the Integer with an int unboxes it.
		return null != settingsType && settingsType == INITIALS_SETTINGS;
	}

	/**
	 * Whether annotation settings of the type are those of a QR code.
	 */
	public static boolean isQrCode(Integer settingsType)
	{
		return null != settingsType && settingsType == QR_CODE_SETTINGS;
	}

	/**
	 * The actions a step must do before the portfolio can end: all but viewing and checking (1)
	 * and time stamps (19).
	 */
	public static final long[] BLOCKING_ACTIONS = { 2, 3, 4, 5, 8, 9, 17, 18, 21, 22, 24 };

	/**
	 * The names of the action types (see {@link #getActionName}), by type id.
	 */
	public static Map<Long, String> getActionNames()
	{
		Map<Long, String> names = new java.util.LinkedHashMap<>();
		// This is a fixed list, not derived from getActionName: a new id must be added here as
		// well. 22 appears as "action 22".
		for (long id : new long[] { 1, 2, 3, 4, 5, 8, 9, 17, 18, 19, 21, 22, 24 })
		{
			names.put(id, getActionName((int) id));
		}
		return names;
	}

	/**
	 * Whether the workflow action type is the remote seal (17).
	 */
	public static boolean isDigitalSeal(int actionTypeId)
	{
		// Only the remote seal. isAnyDigitalSeal also covers the local seal 5.
		return actionTypeId == 17;
	}

	/**
	 * Whether the workflow action type is a seal, local (5) or remote (17).
	 */
	public static boolean isAnyDigitalSeal(int actionTypeId)
	{
		return actionTypeId == 5 || actionTypeId == 17;
	}
}
