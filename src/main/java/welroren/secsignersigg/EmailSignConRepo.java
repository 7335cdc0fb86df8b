/*
 * CRUD contract for EmailSignCon records; declares no members beyond CrudService.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailSignCon;

public interface EmailSignConRepo extends CrudService<EmailSignCon> {}
