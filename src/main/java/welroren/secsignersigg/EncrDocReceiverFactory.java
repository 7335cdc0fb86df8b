/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * EncrDocReceiver instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.EncrDocReceiver;

public class EncrDocReceiverFactory extends BaseDao<EncrDocReceiver> {

    public EncrDocReceiverFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected EncrDocReceiver newEntity() {
        return new EncrDocReceiver();
    }
}
