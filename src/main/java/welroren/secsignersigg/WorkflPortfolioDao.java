/*
 * Declares the CRUD service for WorkflPortfolio entities with nothing added.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

public interface WorkflPortfolioDao extends CrudService<WorkflPortfolio> {
}
