/*
 * CRUD contract for EmailEncrConHist records; declares no members beyond CrudService.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailEncrConHist;

public interface EmailEncrConHistRepo extends CrudService<EmailEncrConHist> {}
