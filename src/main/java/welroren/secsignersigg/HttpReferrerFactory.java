/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * HttpReferrer instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.HttpReferrer;

public class HttpReferrerFactory extends BaseDao<HttpReferrer> {

    public HttpReferrerFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected HttpReferrer newEntity() {
        return new HttpReferrer();
    }
}
