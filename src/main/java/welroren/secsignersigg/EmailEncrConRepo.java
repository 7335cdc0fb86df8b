/*
 * CRUD contract for EmailEncrCon records; declares no members beyond CrudService.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailEncrCon;

public interface EmailEncrConRepo extends CrudService<EmailEncrCon> {}
