/*
 * CRUD contract for form instances, with nothing beyond inherited operations.
 */
package welroren.secsignersigg;

import welroren.forms.bo.FormInstance;

public interface FormInstanceService extends CrudService<FormInstance> {

}
