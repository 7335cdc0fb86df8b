package welroren.secsignersigg;

import java.util.Map;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * <p>The role a workflow step's signer has by its type: a user (1), a user group (2), an external
 * signer (3), a placeholder (4), a delegate (5), a substitute (6), a permalink placeholder (7), a
 * bulk signature (8), a contact directory group (9), a directory group (1000) or a directory user
 * (1001). A request names the type by its number or its name ("user", "external", ...).
 */
public class SignerRoles extends SignerTypeCheck
{
	/** The names of the signer types, by type. */
	private static final Map<Integer, String> TYPE_NAMES = Map.ofEntries(
		Map.entry(1, "user"),
		Map.entry(2, "usergroup"),
		Map.entry(3, "external"),
		Map.entry(4, "placeholder"),
		Map.entry(5, "delegate"),
		Map.entry(6, "substitute"),
		Map.entry(7, "permalink"),
		Map.entry(8, "bulksignature"),
		Map.entry(9, "contactdirgroup"),
		Map.entry(1000, "remotegroup"),
		Map.entry(1001, "remoteuser"));

	private final int type;

	public SignerRoles(int type)
	{
		super(type);
		this.type = type;
	}

	/**
	 * The role of a type, given as its number or name, or of a signer or signer pattern (the type it
	 * has); none (0) for null.
	 *
	 * @throws IllegalArgumentException if the value names no signer type
	 */
	public SignerRoles(Object type)
	{
		this(toType(type));
	}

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
			return ((Number) value).intValue();
		}
		return value == null ? 0 : parseType(value.toString());
	}

	private static int parseType(String text)
	{
		String name = text.trim().toLowerCase();
		if (name.matches("\\d+"))
		{
			return Integer.parseInt(name);
		}
		for (Map.Entry<Integer, String> entry : TYPE_NAMES.entrySet())
		{
			if (entry.getValue().equals(name))
			{
				return entry.getKey();
			}
		}
		throw new IllegalArgumentException("Unknown signer type '" + text + "'.");
	}

	/** The type's number. */
	public int getTypeId()
	{
		return type;
	}

	/** The type's name, or its number for a type without a name. */
	public String getTypeName()
	{
		return TYPE_NAMES.getOrDefault(type, String.valueOf(type));
	}

	/** A placeholder (also a permalink's) that another signer takes the place of. */
	public boolean isPlaceholder()
	{
		return type == 4 || type == 7;
	}

	/** A user with a SecSign ID of the portal, also as delegate or substitute. */
	public boolean isSecSignIdUser()
	{
		return type == 1 || type == 5 || type == 6;
	}

	/** A user of a directory (LDAP, Azure AD). */
	public boolean isRemoteUser()
	{
		return type == 1001;
	}

	/** A group of a directory (LDAP, Azure AD). */
	public boolean isRemoteUserGroup()
	{
		return type == 1000;
	}

	/** A signer no portfolio manager looks after: a bulk signature's. */
	public boolean isWithoutManager()
	{
		return type == 8;
	}

	/** Whether the signer signs itself (is no placeholder). */
	public static boolean isSigner(WorkflStepSigner signer)
	{
		return !new SignerRoles(signer).isPlaceholder();
	}

	/** Whether the signer is an external signer. */
	public static boolean isExternalSigner(WorkflStepSigner signer)
	{
		return new SignerRoles(signer).isExternal();
	}

	/** Whether the signer is a placeholder. */
	public static boolean isPlaceholderSigner(WorkflStepSigner signer)
	{
		return new SignerRoles(signer).isPlaceholder();
	}

	/** Whether the signer is a single user (of the portal or of a directory). */
	public static boolean isUser(WorkflStepSigner signer)
	{
		return new SignerRoles(signer).isSecSignId();
	}

	/** Whether the signer is a user group of the portal. */
	public static boolean isGroup(WorkflStepSigner signer)
	{
		return new SignerRoles(signer).isUserGroup();
	}

	/** Whether the signer is known by a generated name (an external signer has no user name). */
	public static boolean needsGeneratedName(WorkflStepSigner signer)
	{
		return new SignerRoles(signer).isExternal();
	}

	/** Whether the signer is a user or group of the portal or its directories. */
	public static boolean isInternal(WorkflStepSigner signer)
	{
		SignerRoles roles = new SignerRoles(signer);
		return !roles.isExternal() && !roles.isPlaceholder();
	}
}
