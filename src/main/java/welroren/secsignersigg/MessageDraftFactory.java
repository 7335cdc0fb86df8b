/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * MessageDraft instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.MessageDraft;

public class MessageDraftFactory extends BaseDao<MessageDraft> {

    public MessageDraftFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected MessageDraft newEntity() {
        return new MessageDraft();
    }
}
