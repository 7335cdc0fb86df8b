/*
 * Data access for StripeTAType rows, plus a static lookup from type codes to labels.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.StripeTAType;

public class StripeTATypeDao extends BaseDao<StripeTAType> {

    public StripeTATypeDao(RequestContext requestContext, DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected StripeTAType newEntity() {
        return new StripeTAType();
    }

    /**
     * Only type 1 has a name; every other value, including 0 and negatives, gives "Unknown".
     */
    public static String getTypeName(int type) {
        if (type == 1) {
            return "User Contingent";
        }
        return "Unknown";
    }
}
