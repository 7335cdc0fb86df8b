package welroren.secsignersigg;

/**
 * <p>The kinds of directory that know users and their groups: an organisation's LDAP servers
 * (Active Directory), Azure AD (through Microsoft Graph) and the SecSign ID server's own user
 * groups.
 */
public enum DirectoryType
{
	LDAP, AZUREAD, SECSIGNIDSERVER
}
