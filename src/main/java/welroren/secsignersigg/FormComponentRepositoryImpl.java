/*
 * Request-scoped database repository for FormComponent entities, backed by the DAO that DaoFactory
 * returns for FormDao2. Besides the usual AbstractDBRepository hooks, it bulk-updates the required
 * flag of a form's components in one DAO update call. That call uses the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormComponent;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FormComponentRepositoryImpl extends AbstractDBRepository<FormComponent> implements FormComponentService {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<FormComponent> dao() {
        return DaoFactory.getDao(FormDao2.class);
    }

    @Override
    protected FormComponent newEntity() {
        return new FormComponent();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Method for updating the required state of form components
     *
     * @param pRequiredParam new required state
     * @param pFormId id of the form
     * @param pSequence sequence numbers of the components to update
     * @throws CrudException
     */
    @Override
    public void updateComponents(boolean pRequiredParam, Long pFormId, List<Integer> pSequence) throws CrudException {
        try {
            // Only the required attribute is set here, so this object carries just the new value
            // the update writes.
            FormComponent attributesForUpdate = new FormComponent();
            attributesForUpdate.setRequired(pRequiredParam);

            FormComponent filter = new FormComponent();
            filter.setFormId(pFormId);
            // The filter matches the form id and any sequence in the list. For example, true, 7
            // and [1, 3] mark the components of form 7 with sequence 1 or 3 as required.
            filter.addCondition("sequence", BaseConfig.IN, pSequence);

            // The update goes through the same injected connection that getConnection exposes to
            // the base class.
            dao().update(attributesForUpdate, filter, connection);
        } catch (QueryException | SQLException e) {
            throw new CrudException("Error while updating form component required state", e);
        } catch (ConfigException e) {
            // A ConfigException is wrapped with its error code kept, while query and SQL failures
            // are wrapped without one.
            throw new CrudException("Error while updating form component required state", e.getErrorCode(), e);
        }

    }


}
