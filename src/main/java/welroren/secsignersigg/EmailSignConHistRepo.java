/*
 * CRUD contract for EmailSignConHist records; declares no members beyond CrudService.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailSignConHist;

public interface EmailSignConHistRepo extends CrudService<EmailSignConHist> {}
