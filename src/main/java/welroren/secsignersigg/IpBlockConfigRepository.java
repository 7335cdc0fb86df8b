/*
 * Declares the CRUD service contract for IpBlockConfig entities, adding no methods.
 */
package welroren.secsignersigg;

import welroren.user.bo.IpBlockConfig;

public interface IpBlockConfigRepository extends CrudService<IpBlockConfig> {
}
