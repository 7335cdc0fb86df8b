/*
 * Declares the CRUD service contract for FieldOption entities, adding no methods.
 */
package welroren.secsignersigg;

import welroren.forms.bo.FieldOption;

public interface FieldOptionRepository extends CrudService<FieldOption> {

}
