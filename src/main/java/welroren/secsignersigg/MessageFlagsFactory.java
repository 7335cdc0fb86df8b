/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * MessageFlags instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.MessageFlags;

public class MessageFlagsFactory extends BaseDao<MessageFlags> {

    public MessageFlagsFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected MessageFlags newEntity() {
        return new MessageFlags();
    }
}
