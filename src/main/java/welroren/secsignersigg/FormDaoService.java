/*
 * CRUD contract for forms, adding nothing to the inherited operations.
 */
package welroren.secsignersigg;

import welroren.forms.bo.Form;

public interface FormDaoService extends CrudService<Form> {

}
