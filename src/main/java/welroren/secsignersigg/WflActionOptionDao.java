/*
 * Declares the CRUD service for WflActionOption entities, adding nothing.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WflActionOption;

public interface WflActionOptionDao extends CrudService<WflActionOption> {
}
