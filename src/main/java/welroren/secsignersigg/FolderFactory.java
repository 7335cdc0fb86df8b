/*
 * DAO built from a request and database context; its only override hands BaseDao a new, empty
 * Folder.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.Folder;

public class FolderFactory extends BaseDao<Folder> {

    public FolderFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected Folder newEntity() {
        return new Folder();
    }
}
