package welroren.secsignersigg;

import welroren.mobile.bo.ExtLdapDir;

/**
 * provides methods to work with ldap dir entries
 */
public interface ExtLdapDirRepository extends CrudService<ExtLdapDir> {

}
