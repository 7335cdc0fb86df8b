package welroren.secsignersigg;

import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * <p>What a step signer's type code says about how the signer is reached: 1 user, 2 user group, 3
 * external signer, 4 placeholder, 5 delegate, 6 substitute, 7 permalink placeholder, 8 bulk
 * signature, 9 contact directory group, 1000 directory (remote) group, 1001 directory (remote)
 * user.
 */
public class SignerTypeCheck
{
	private final int type;

	public SignerTypeCheck(int type)
	{
		this.type = type;
	}

	/** A placeholder not yet filled: it gets no mails. */
	public boolean isSkipped()
	{
		// Covers both placeholder codes: 4, and the permalink placeholder's 7.
		return type == 4 || type == 7;
	}

	/** An external signer, reached by e-mail. */
	public boolean isExternal()
	{
		return type == 3;
	}

	/** A user group of the portal. */
	public boolean isUserGroup()
	{
		// A bulk signature (8) counts as a user group here.
		return type == 2 || type == 8;
	}

	/** A group of a directory (LDAP, Azure AD). */
	public boolean isGenericGroup()
	{
		return type == 1000;
	}

	/** A group of a contact directory. */
	public boolean isContactGroup()
	{
		return type == 9;
	}

	/** A single user with a SecSign ID (also as delegate, substitute or directory user). */
	public boolean isSecSignId()
	{
		// A directory user (1001) also counts as a single SecSign ID user.
		return type == 1 || type == 5 || type == 6 || type == 1001;
	}

	/**
	 * Whether one of the signers is an external signer.
	 */
	public static boolean isAnyExternal(List<WflPfStepSigner> signers)
	{
		for (WflPfStepSigner signer : signers)
		{
			// Signers without a type are passed over rather than failing. A null list throws
			// NullPointerException.
			if (signer.getSignerType() != null && new SignerTypeCheck(signer.getSignerType().intValue()).isExternal())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The first external signer of the signers, else the first signer; null for none.
	 */
	public static WflPfStepSigner firstSigner(List<WflPfStepSigner> signers)
	{
		for (WflPfStepSigner signer : signers)
		{
			if (signer.getSignerType() != null && new SignerTypeCheck(signer.getSignerType().intValue()).isExternal())
			{
				return signer;
			}
		}
		// With no external signer, the first signer is returned even if it has no type.
		return signers.isEmpty() ? null : signers.get(0);
	}
}
