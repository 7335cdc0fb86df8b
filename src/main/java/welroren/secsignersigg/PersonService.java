/*
 * CrudService for Person entities, adding no operations of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.Person;

public interface PersonService extends CrudService<Person> {

}
