/*
 * CRUD contract for form components, plus a bulk update of a form instance's components of given
 * types.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.forms.bo.FormComponent;

public interface FormComponentService extends CrudService<FormComponent> {

    void updateComponents(boolean isWithinTransaction, Long formInstanceId,
            List<Integer> componentTypes) throws CrudException;

}
