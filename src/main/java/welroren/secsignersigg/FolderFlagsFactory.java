/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * FolderFlags.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.FolderFlags;

public class FolderFlagsFactory extends BaseDao<FolderFlags> {

    public FolderFlagsFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected FolderFlags newEntity() {
        return new FolderFlags();
    }
}
