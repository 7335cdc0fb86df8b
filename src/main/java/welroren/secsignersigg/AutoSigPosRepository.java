package welroren.secsignersigg;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.AutoSigPos;

/**
 * Repository for AutoSigPos, with lookups by scope and updates and deletes by id.
 */
public interface AutoSigPosRepository extends CrudService<AutoSigPos> {

    /**
     * Finds all {@link AutoSigPos} for the given scope id ordered by priority descending
     *
     * @param scopeId scope id
     * @return all {@link AutoSigPos} for the given scope id.
     * @throws CrudException
     */
    @NotNull
    List<AutoSigPos> findOrderedByPriority(Long scopeId) throws CrudException;

    /**
     * Update all persisted values of {@link AutoSigPos} with the given autoSigPosId with all values of newAutoSigPos
     *
     * @param autoSigPosId {@link AutoSigPos} that will be updated
     * @param newAutoSigPos object that contains the new values
     * @param forceNullSigner whether the signer fields are updated even when no signer is given
     * @throws CrudException
     */
    void updateAutoSigPos(Long autoSigPosId, AutoSigPos newAutoSigPos, boolean forceNullSigner) throws CrudException;

    /**
     * Deletes all {@link AutoSigPos} with the given autoSigPos ids
     *
     * @param autoSigPosIds of {@link AutoSigPos} that should be deleted
     * @throws PortalException
     * @throws CrudException
     */
    void deleteByIds(Set<Long> autoSigPosIds) throws PortalException, CrudException;
}
