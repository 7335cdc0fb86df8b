/*
 * Offers only the generic CRUD operations for Component, with no extra queries.
 */
package welroren.secsignersigg;

import welroren.forms.bo.Component;

public interface ComponentRepository extends CrudService<Component> {
}
