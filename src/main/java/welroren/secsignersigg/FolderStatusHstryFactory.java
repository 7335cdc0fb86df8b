/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * FolderStatusHstry instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.FolderStatusHstry;

public class FolderStatusHstryFactory extends BaseDao<FolderStatusHstry> {

    public FolderStatusHstryFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected FolderStatusHstry newEntity() {
        return new FolderStatusHstry();
    }
}
