/*
 * CrudService for SmtpInboxClient entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.SmtpInboxClient;

public interface SmtpInboxClientService extends CrudService<SmtpInboxClient> {

}
