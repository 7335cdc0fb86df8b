/*
 * CRUD contract for form field values, with no operations of its own.
 */
package welroren.secsignersigg;

import welroren.forms.bo.FormFieldValue;

public interface FormFieldValueService extends CrudService<FormFieldValue> {

}
