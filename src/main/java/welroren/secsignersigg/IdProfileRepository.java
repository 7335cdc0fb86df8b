/*
 * Declares the CRUD service contract for IdProfile entities, adding no methods.
 */
package welroren.secsignersigg;

import welroren.user.bo.IdProfile;

public interface IdProfileRepository extends CrudService<IdProfile> {
}
