/*
 * Data-access class for UserIdLgnType rows; BaseDao supplies all queries and persistence, and this
 * subclass only builds the empty entity BaseDao asks for through newEntity.
 */
package welroren.secsignerext;

import welroren.secsignersigg.DbContext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.BaseDao;
import welroren.user.bo.UserIdLgnType;

/**
 * DAO for UserIdLgnType entities; all behavior comes from BaseDao.
 */
public class UserIdLgnTypeDao extends BaseDao<UserIdLgnType> {

    public UserIdLgnTypeDao(RequestContext appContext, DbContext sessionContext) {
        super(appContext, sessionContext);
    }

    @Override
    protected UserIdLgnType newEntity() {
        return new UserIdLgnType();
    }
}
