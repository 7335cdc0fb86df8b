/*
 * Request-scoped database repository for GenericUserGroup entities. Through its three overrides,
 * the AbstractDBRepository base receives a DAO from DaoFactory for GenericUserGroupMapper, a blank
 * GenericUserGroup, and the connection injected into this instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.GenericUserGroup;

/**
 * Contains methods to read genericgroups
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class GenericUserGroupRepositoryImpl extends AbstractDBRepository<GenericUserGroup>
        implements GenericUserGroupRepository {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<GenericUserGroup> dao() {
        return DaoFactory.getDao(GenericUserGroupMapper.class);
    }
    
    @Override
    protected GenericUserGroup newEntity() {
        return new GenericUserGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
