/*
 * CRUD contract for form history entries, adding no further operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.FormHistory;

public interface FormHistoryService extends CrudService<FormHistory> {

}
