package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.AutoSigPos;

/**
 * <p>
 * Implements logic for the altering of AutoSigPosition entries
 */
public interface AutoSigPosService
{

    /**
     * <p>
     * Fetches the AutoSigPos entry for a given ID
     *
     * @param id ID to fetch the AutoSigPos entry by
     * @return AutoSigPos entry with given ID
     * @throws CrudException Wrapped Exception for various DB failures
     */
    @NotNull
    AutoSigPos getById(@NotNull Long id) throws CrudException;

    /**
     * <p> Alters an AutoSigPos entry with the given ID to contain the data from the provided object.
     *
     * @param id          ID of the AutoSigPos entry to change
     * @param newObj      Object containing values to be written to the entry
     * @param nullPriolok Flag passed on to the repository update
     * @param identityId  id of the identity to check ownership permissions against
     * @throws CrudException   Wrapped Exception for various DB failures
     * @throws PortalException Thrown, if the assigned SecSign user could not be found
     */
    void update(@NotNull Long id, @NotNull AutoSigPos newObj, boolean nullPriolok, @NotNull Long identityId) throws CrudException, PortalException;

    /**
     * <p> Reorders AutoSigPos entries to the order sequence specified in the list
     *
     * @param ids        A list of AutoSigPos IDs to change the priority of.<br><b>Attention:</b> The order of this list is important.
     *                   <br>Earlier entries in the list receive a higher priority value than later ones.
     * @param identityId id of the identity to check ownership permissions against
     * @throws PortalException If the list is either empty or non-existent
     * @throws CrudException   If the AutoSigPos entries could not be changed
     */
    void reorder(@NotNull List<Long> ids, @NotNull Long identityId) throws PortalException, CrudException;

    /**
     * <p> Creates a new AutoSigPos object
     *
     * @param newEntry         Object containing the values to be written to the db
     * @param requestingUserId id of the identity to check ownership permissions against
     * @throws CrudException   Wrapped exception to report various DB failures
     * @throws PortalException Wrapped exception to report mainly application logic failures
     * @throws ConfigException
     */
    void create(@NotNull AutoSigPos newEntry, @NotNull Long requestingUserId) throws CrudException, PortalException, ConfigException;

    /**
     * <p> Deletes AutoSigPos objects by ID
     *
     * @param ids Set of IDs of the AutoSigPositions to be deleted
     * @throws PortalException If the set is empty or null
     * @throws CrudException   Wrapped exception for DB failures
     */
    void deleteByIds(@NotNull Set<Long> ids) throws PortalException, CrudException;

    /**
     * <p>
     * This method reads the template and workflow step referenced by the AutoSigPos object and inserts their data into the SQLwhere.
     * It checks if the referenced objects exist.
     *
     * @param autoSigPosBO The object to fill the SQL where for
     * @param SQLwhere     The object filled with data
     * @param userID       id of the identity to check ownership permissions against
     * @throws SQLException    If an error occurred while reading the referenced objects
     * @throws PortalException If no template, workflow step or step signer was found for the given information in {@code autoSigPosBO}
     */
    void validateAndFillReferences(@NotNull AutoSigPos autoSigPosBO, @NotNull Map<String, Object> SQLwhere, @NotNull Long userID) throws SQLException, PortalException;

    /**
     * <p>
     * Fetches the AutoSigPos entries for a org, without the entries referencing templates
     *
     * @param orgId The ID of the org to fetch AutoSigPos entries for
     * @return List of AutoSigPos objects
     * @throws PortalException Wrapped Exception for various DB failures
     */
    @NotNull
    List<AutoSigPos> listByOrg(@NotNull Long orgId) throws PortalException;
}
