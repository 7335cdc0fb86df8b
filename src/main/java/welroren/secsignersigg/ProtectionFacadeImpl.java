/*
 * Prepares a portfolio for protection and bundles it with the org's workflow config and protection
 * config into a ProtectionData, using the request's connection and context. createProtection gets
 * the protection config through getProtectionConf with the session's org ID.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class ProtectionFacadeImpl implements ProtectionFacade {

    @Inject
    private RequestContext config;

    @Inject
    private Connection connection;

    @Inject
    private ApplicationSession context;

    @Inject
    private WorkflowConfigService protectionService;

    @Inject
    private ProtectionConfService protConfService;

    @Override
    public ProtectionData createProtection(WorkflPortfolio pf, Date localDate)
            throws ConfigException, SQLException, PortalException {
        PortfolioNameBo portfolioNameBo = DaoFactory.getDao(PortfolioNameBo.class);
        // All later changes go to the object resolveName returns, and that object is the one
        // ProtectionData receives.
        WorkflPortfolio pf1 = portfolioNameBo.resolveName(pf);
        pf1.setStatus(33);
        // The status code is derived from the same number as the status, so the two stay in step.
        pf1.setStatusCode(PortfolioStatusCodes.getFilterValue(33));
        pf1.setDate(localDate);
        pf1.setStarterUserIdId(context.getUserIdId());
        WorkflProtConf conf = getProtectionConf(context.getOrgId());
        return new ProtectionData(pf1, protectionService.getConfig(context.getOrgId()),
                conf, config, connection);
    }

    @Override
    public WorkflProtConf getProtectionConf(Long customerId) throws PortalException {
        return protConfService.getConf(customerId);
    }
}
