package welroren.secsignersigg;

import welroren.mobile.portal.bo.FolderFlags;

/**
 * Factory for FolderFlags business objects, tied to the given request and database context.
 */
public class FolderFlagsFactory extends BoFactory<FolderFlags> {

    public FolderFlagsFactory(final RequestContext requestContext, final DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected FolderFlags createInstance() {
        return new FolderFlags();
    }
}
