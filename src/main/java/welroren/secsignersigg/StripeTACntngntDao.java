/*
 * Reads, writes and deletes StripeTACntngnt rows, each tied to a parent StripeTA through
 * stripeTaId. insertFromPaymentItem snapshots a UcPaymentItem into a new row. findByStripeTaId and
 * deleteByStripeTaId treat more than one row per parent as an error, and updateFieldById changes a
 * single row picked by id. Lower-level exceptions caught here are rethrown as PortalException with
 * status 500.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeTACntngnt;
import welroren.mobile.bo.UcPaymentItem;

public class StripeTACntngntDao extends BaseDao<StripeTACntngnt> {

    public StripeTACntngntDao(RequestContext requestContext, DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    @NotNull
    protected StripeTACntngnt newEntity() {
        return new StripeTACntngnt();
    }

    /**
     * Copies the price, titles and signature counts of the payment item unchanged. stripeTAId links the
     * row to its parent.
     */
    public void insertFromPaymentItem(@NotNull UcPaymentItem paymentItem, @NotNull Long stripeTAId, @NotNull Connection connection) throws PortalException {
        // The entity is filled field by field from the payment item, so a field is stored only if
        // it is copied here.
        StripeTACntngnt stripeTACntngnt = new StripeTACntngnt();
        stripeTACntngnt.setPaymentItemId(paymentItem.getId());
        stripeTACntngnt.setName(paymentItem.getName());
        stripeTACntngnt.setPrice(paymentItem.getPrice());
        stripeTACntngnt.setCurrency(paymentItem.getCurrency());
        stripeTACntngnt.setTitleDe(paymentItem.getTitleGerman());
        stripeTACntngnt.setTitleEn(paymentItem.getTitleEnglish());
        stripeTACntngnt.setSimpleSig(paymentItem.getSimpleSig());
        stripeTACntngnt.setAdvancedSig(paymentItem.getAdvancedSig());
        stripeTACntngnt.setAdvancedSeal(paymentItem.getAdvancedSeal());
        stripeTACntngnt.setQualifiedSealId(paymentItem.getQualifiedSealId());
        stripeTACntngnt.setQualifiedSig(paymentItem.getQualifiedSig());
        stripeTACntngnt.setQualifiedSeal(paymentItem.getQualifiedSeal());
        stripeTACntngnt.setSimpleRmtSig(paymentItem.getSimpleRmtSig());
        stripeTACntngnt.setAdvancedRmtSig(paymentItem.getAdvancedRmtSig());
        stripeTACntngnt.setQualifiedRmtSig(paymentItem.getQualifiedRmtSig());
        stripeTACntngnt.setQualifiedRmtSeal(paymentItem.getQualifiedRmtSeal());
        stripeTACntngnt.setIdentification(paymentItem.getIdentification());
        stripeTACntngnt.setSms(paymentItem.getSms());
        stripeTACntngnt.setStripeTaId(stripeTAId);
        try {
            // Each call adds a row; once a parent has two rows, findByStripeTaId throws and
            // deleteByStripeTaId raises after deleting.
            insert(stripeTACntngnt, connection);
        } catch (QueryException | ConfigException | SQLException e) {
            throw new PortalException("Can't insert StripeTACntngnt", 500, e);
        }
    }

    @Nullable
    public StripeTACntngnt findByStripeTaId(@NotNull Long stripeTAId, @NotNull Connection connection) throws PortalException {
        StripeTACntngnt stripeTACntngnt = new StripeTACntngnt();
        stripeTACntngnt.setStripeTaId(stripeTAId);

        try {
            List<StripeTACntngnt> res = find(stripeTACntngnt, connection);
            // One row is returned as is and zero rows give null. More than one row is logged and
            // raised as PortalException, so callers see at most one contingent per parent.
            if (res.size() == 1) {
                return res.get(0);
            } else if (res.size() > 1) {
                Log.error("There are more than one StripeTACntngnt for the stripeTAId " + stripeTAId + " which is currently not supported.");
                throw new PortalException("Can't get StripeTACntngnt", 500);
            } else {
                return null;
            }
        } catch (SQLException e) {
            throw new PortalException("Can't get StripeTACntngnt", 500, e);
        }
    }

    public void deleteByStripeTaId(@NotNull Long stripeTAId, @NotNull Connection connection) throws PortalException {
        StripeTACntngnt stripeTACntngnt = new StripeTACntngnt();
        stripeTACntngnt.setStripeTaId(stripeTAId);
        try {
            // Zero or one deleted row is accepted and logged; a larger count raises
            // PortalException after the delete call has already run.
            long count = delete(stripeTACntngnt, connection);
            if (count == 1) {
                Log.info("Delete 1 StripeTACntngnt object for stripeTAId " + stripeTAId);
            } else if (count == 0) {
                Log.info("No StripeTACntngnt objects assiged for stripeTAId " + stripeTAId);
            } else {
                throw new PortalException("Delete Count of " + count + " of StripeTACntngnt object for stripeTAId " + stripeTAId + " is unexcepted", 500);
            }
        } catch (ConfigException | SQLException e) {
            throw new PortalException("Can't delete StripeTACntngnt", 500, e);
        }
    }

    public void updateFieldById(@NotNull Long id, @NotNull String email, @NotNull Connection connection) throws PortalException {
        Objects.requireNonNull(id, "can't update StripeTACntngnt because the id is null");
        StripeTACntngnt stripeTACntngnt = new StripeTACntngnt();
        // The email argument is stored in the status field of the row whose id matches, and the
        // change entity carries no other field.
        stripeTACntngnt.setStatus(email);
        StripeTACntngnt where = new StripeTACntngnt();
        where.setId(id);

        try {
            long count = update(stripeTACntngnt, where, connection);
            // Any count other than 1, including 0 for an unknown id, becomes a PortalException.
            if (count != 1) {
                throw new PortalException("Updating StripeTACntngnt for id " + id + " has a count of " + count);
            }
        } catch (QueryException | ConfigException | SQLException e) {
            throw new PortalException("Can't update StripeTACntngnt", 500, e);
        }
    }
}
