/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * DraftReceiver instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.DraftReceiver;

public class DraftReceiverFactory extends BaseDao<DraftReceiver> {

    public DraftReceiverFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected DraftReceiver newEntity() {
        return new DraftReceiver();
    }
}
