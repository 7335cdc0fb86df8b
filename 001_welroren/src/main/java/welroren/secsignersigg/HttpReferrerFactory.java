package welroren.secsignersigg;

import welroren.mobile.portal.bo.HttpReferrer;

/**
 * Factory for HttpReferrer business objects, tied to the given request and database context.
 */
public class HttpReferrerFactory extends BoFactory<HttpReferrer> {

    public HttpReferrerFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected HttpReferrer createInstance() {
        return new HttpReferrer();
    }
}
