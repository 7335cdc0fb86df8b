/*
 * CrudService for Org entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.bo.Org;

public interface OrgService extends CrudService<Org> {

}
