/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * FolderStatus instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.FolderStatus;

public class FolderStatusFactory extends BaseDao<FolderStatus> {

    public FolderStatusFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected FolderStatus newEntity() {
        return new FolderStatus();
    }
}
