/*
 * Declares the CRUD service contract for IdCard entities, adding no methods.
 */
package welroren.secsignersigg;

import welroren.user.bo.IdCard;

public interface IdCardRepository extends CrudService<IdCard> {
}
