package welroren.secsignerext;

import welroren.user.bo.UserIdLgnType;

/**
 * DAO for UserIdLgnType entities; all behavior comes from AbstractDao.
 */
public class UserIdLgnTypeDao extends AbstractDao<UserIdLgnType> {

    public UserIdLgnTypeDao(AppContext appContext, SessionContext sessionContext) {
        super(appContext, sessionContext);
    }

    @Override
    protected UserIdLgnType newEntity() {
        return new UserIdLgnType();
    }
}
