package welroren.secsignersigg;

import welroren.mobile.portal.bo.MessageDraft;

/**
 * Factory for MessageDraft business objects, tied to the given request and database context.
 */
public class MessageDraftFactory extends BoFactory<MessageDraft> {

    public MessageDraftFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected MessageDraft createInstance() {
        return new MessageDraft();
    }
}
