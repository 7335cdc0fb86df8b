package welroren.secsignersigg;

import welroren.secsignerext.SignerType;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * <p>The role a workflow step's signer has by its type ({@link SignerType}): a user (1), a user
 * group (2), an external signer (3), a placeholder (4), a delegate (5), a substitute (6), a
 * permalink placeholder (7), a bulk signature (8), a contact directory group (9), a directory
 * group (1000) or a directory user (1001). A request names the type by its name ("user",
 * "external", ...) or its number.
 */
public class SignerRoles extends SignerType
{
	public SignerRoles(int type)
	{
		super(type);
	}

	/**
	 * The role of a type, given as its number or name, or of a signer or signer pattern (the type
	 * it has).
	 */
	public SignerRoles(Object type)
	{
		this(toType(type));
	}

	/**
	 * Signers and patterns recurse on their stored type, which may be a number or a name. Null and
	 * any string that is not all digits go to typeCodeFromName.
	 */
	private static int toType(Object value)
	{
		if (value instanceof WorkflStepSigner)
		{
			return toType(((WorkflStepSigner) value).getSignerType());
		}
		if (value instanceof WrkflSgnrPattern)
		{
			return toType(((WrkflSgnrPattern) value).getSignerType());
		}
		if (value instanceof Number)
		{
			// intValue truncates a fraction (3.7 gives 3), and a long beyond int range wraps.
			return ((Number) value).intValue();
		}
		String name = value == null ? null : value.toString().trim();
		// The string is trimmed first, so " 3 " gives 3. A digit string beyond int range makes
		// parseInt throw NumberFormatException.
		return name != null && name.matches("\\d+") ? Integer.parseInt(name) : typeCodeFromName(name);
	}

	/** The type's name. */
	public String getTypeName()
	{
		return getName();
	}

	/** The type's number. */
	public int getTypeId()
	{
		return getTypeCode();
	}

	/** A placeholder (also a permalink's) that another signer takes the place of. */
	public boolean isPlaceholder()
	{
		// The permalink placeholder (7) counts as a placeholder too.
		return isPlaceholderType() || getTypeCode() == 7;
	}

	/** An external signer, reached by e-mail. */
	public boolean isExternal()
	{
		return isExternalType();
	}

	/** A user with a SecSign ID of the portal, also as delegate or substitute. */
	public boolean isSecSignIdUser()
	{
		// Delegates (5) and substitutes (6) count as SecSign ID users here.
		return isUserType() || getTypeCode() == 5 || getTypeCode() == 6;
	}

	/** A user of a directory (LDAP, Azure AD). */
	public boolean isRemoteUser()
	{
		return isRemoteUserType();
	}

	/** A user group of the portal (also a bulk signature's). */
	public boolean isUserGroup()
	{
		// Bulk signatures (8) count as user groups here.
		return isGroupType() || getTypeCode() == 8;
	}

	/** A group of a directory (LDAP, Azure AD). */
	public boolean isRemoteUserGroup()
	{
		return isRemoteGroupType();
	}

	/** A group of a contact directory. */
	public boolean isContactGroup()
	{
		return isContactDirGroupType();
	}

	/** A signer no portfolio manager looks after: a bulk signature's. */
	public boolean isWithoutManager()
	{
		return getTypeCode() == 8;
	}

	/** Whether the signer signs itself (is no placeholder). */
	public static boolean isSigner(WorkflStepSigner signer)
	{
		// Both placeholder checks are needed. Neither one alone covers both placeholder kinds.
		return !isPlaceholderSigner(signer) && !isPermalinkPlaceholderSigner(signer);
	}

	/** Whether the signer is a single user of the portal. */
	public static boolean isUser(WorkflStepSigner signer)
	{
		return isUserSigner(signer);
	}

	/** Whether the signer is a user group of the portal. */
	public static boolean isGroup(WorkflStepSigner signer)
	{
		return isGroupSigner(signer);
	}

	/** Whether the signer is known by a generated name (an external signer has no user name). */
	public static boolean needsGeneratedName(WorkflStepSigner signer)
	{
		return isExternalSigner(signer);
	}

	/** Whether the signer is a user or group of the portal or its directories. */
	public static boolean isInternal(WorkflStepSigner signer)
	{
		// This is the same test as isSigner, with external signers also excluded.
		return !isExternalSigner(signer) && !isPlaceholderSigner(signer) && !isPermalinkPlaceholderSigner(signer);
	}
}
