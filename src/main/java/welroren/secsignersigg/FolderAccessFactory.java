/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * FolderAccess instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.FolderAccess;

public class FolderAccessFactory extends BaseDao<FolderAccess> {

    public FolderAccessFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected FolderAccess newEntity() {
        return new FolderAccess();
    }
}
