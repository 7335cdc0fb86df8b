/*
 * CrudService for Text entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.bo.Text;

public interface TextService extends CrudService<Text> {

}
