/*
 * Declares the CRUD service contract for IpBlockLog entities, adding no methods.
 */
package welroren.secsignersigg;

import welroren.user.bo.IpBlockLog;

public interface IpBlockLogRepository extends CrudService<IpBlockLog> {
}
