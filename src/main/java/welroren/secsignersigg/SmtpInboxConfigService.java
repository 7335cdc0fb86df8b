/*
 * CrudService for SmtpInboxConfig entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.SmtpInboxConfig;

public interface SmtpInboxConfigService extends CrudService<SmtpInboxConfig> {

}
