/*
 * CrudService for SecTranslation entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.bo.SecTranslation;

public interface SecTranslationService extends CrudService<SecTranslation> {

}
