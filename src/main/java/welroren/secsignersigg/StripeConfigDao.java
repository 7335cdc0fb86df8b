package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.StripeConfig;

/**
 * Request-scoped CRUD service for Stripe configs; the DAO is the config inheritance's StripeConfigDao2.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class StripeConfigDao extends AbstractDBRepository<StripeConfig> implements StripeConfigService {

    /**
     * Injected per request; every operation uses this connection.
     */
    @Inject
    private Connection connection;

    @Override
	protected BaseDao<StripeConfig> dao() {
		return OrgConfigInheritance.createRepository(StripeConfig.class);
	}

	@Override
	protected StripeConfig newEntity() {
		return new StripeConfig();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
