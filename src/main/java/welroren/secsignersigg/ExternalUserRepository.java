/*
 * Declares the CRUD service contract for ExternalUser entities, adding no methods.
 */
package welroren.secsignersigg;

import welroren.user.bo.ExternalUser;

public interface ExternalUserRepository extends CrudService<ExternalUser> {

}
