/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * LastPortalLogin instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.LastPortalLogin;

public class LastPortalLoginFactory extends BaseDao<LastPortalLogin> {

    public LastPortalLoginFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected LastPortalLogin newEntity() {
        return new LastPortalLogin();
    }
}
