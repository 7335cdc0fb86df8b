/*
 * Declares the CRUD service for FormWorkflowStep entities, adding no operations.
 */
package welroren.secsignersigg;

import welroren.forms.bo.FormWorkflowStep;

public interface FormWorkflowStepDao extends CrudService<FormWorkflowStep> {
}
