package welroren.secsignersigg;

import welroren.forms.bo.Field;

/**
 * CRUD access to Field entities. save is redeclared here only for its documentation.
 */
public interface FieldRepository extends CrudService<Field> {

    /**
     * Stores the provided field
     *
     * @param field the field to store
     * @throws CrudException
     */
    @Override
    public void save(Field field) throws CrudException;
}
