/*
 * Offers only the generic CRUD operations for Country, with no extra queries.
 */
package welroren.secsignersigg;

import welroren.bo.Country;

public interface CountryRepository extends CrudService<Country> {
}
