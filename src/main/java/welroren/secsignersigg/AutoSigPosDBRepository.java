/*
 * Stores AutoSigPos records through the DAO that DaoFactory returns for AutoSignatureLoader, using
 * the connection injected for the current request. Besides the generic operations, it lists a
 * scope's positions by priority. It also updates one position by id, leaving the signer fields out
 * unless a signer is given or forced. Finally, it deletes a set of positions in one call.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.AutoSigPos;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class AutoSigPosDBRepository extends AbstractDBRepository<AutoSigPos> implements AutoSigPosRepository {

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<AutoSigPos> dao() {
        return DaoFactory.getDao(AutoSignatureLoader.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected AutoSigPos newEntity() {
        return new AutoSigPos();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public @NotNull List<AutoSigPos> findOrderedByPriority(Long scopeId) throws CrudException {
        AutoSigPos sigpos = new AutoSigPos();
        sigpos.setScopeId(scopeId);
        // The order clause is plain text that names the column and the direction, and scopeId is
        // the only criterion set.
        sigpos.setOrderBy("priorityindex DESC");
        return findByExample(sigpos);
    }

    @Override
    public void updateAutoSigPos(Long autoSigPosId, AutoSigPos newSigPos, boolean forceNullSigner) throws CrudException {
        AutoSigPos existingSigPos = new AutoSigPos();
        existingSigPos.setId(autoSigPosId);
        // without a signer the signer fields are left out of the update, unless a null signer is forced
        if (StringUtils.isEmpty(newSigPos.getAssignedUsername()) && !forceNullSigner) {
            // The caller's newSigPos object is modified here, not a copy.
            newSigPos.unsetFields(new String[]{"signername"});
            newSigPos.unsetFields(new String[]{"signerFirstname"});
            newSigPos.unsetFields(new String[]{"signerLastname"});
            newSigPos.setAssignedUsername(null);
            newSigPos.setSignerIdentifierType(null);
        }
        // The criteria hold only the id, and the count returned by updateMatching is not checked.
        updateMatching(existingSigPos, newSigPos);
    }

    @Override
    public void deleteByIds(Set<Long> autoSigPosIds) throws PortalException, CrudException {
        AutoSigPos existingSigPos = new AutoSigPos();
        try {
            // All ids go into one IN condition. A QueryException from building it becomes a
            // PortalException, while failures of the delete itself stay CrudExceptions.
            existingSigPos.addCondition("autosigposid", BaseConfig.IN, autoSigPosIds);
        } catch (QueryException e) {
            throw new PortalException("Cannot set pattern IN condition for autoSigPosID: " + e.getMessage(), e);
        }
        deleteMatching(existingSigPos);
    }
}
