/*
 * CRUD contract for form section components, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.forms.bo.FormSectionComp;

public interface FormSectionCompService extends CrudService<FormSectionComp> {

}
