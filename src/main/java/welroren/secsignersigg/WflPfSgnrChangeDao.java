/*
 * Declares the CRUD service for WflPfSgnrChange records without added operations.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WflPfSgnrChange;

public interface WflPfSgnrChangeDao extends CrudService<WflPfSgnrChange> {
}
