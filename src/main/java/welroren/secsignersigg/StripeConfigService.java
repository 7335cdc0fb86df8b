/*
 * CrudService for StripeConfig entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.StripeConfig;

public interface StripeConfigService extends CrudService<StripeConfig> {

}
