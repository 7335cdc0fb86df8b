package welroren.secsignersigg;

import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * CRUD access to form-to-portfolio-step links, plus a lookup of the form instances for one step.
 */
public interface FormWorkflPfStepDao extends CrudService<FormWorkflPfStep> {
  /**
   * Read all FormInstances associated with a given Workflow Portfolio Step
   * @param wflPortfolioStepId Workflow Portfolio Step
   * @return All matching form instances
   * @throws CrudException if the form instances cannot be read
   */
  List<FormInstance> findFormInstances(Long wflPortfolioStepId) throws CrudException;
}
