/*
 * CRUD contract for form sections, with no operations beyond inherited ones.
 */
package welroren.secsignersigg;

import welroren.forms.bo.FormSection;

public interface FormSectionService extends CrudService<FormSection> {

}
