/*
 * Declares the protection operations: building protection data for a portfolio at a given date,
 * and fetching a customer's protection configuration.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;

public interface ProtectionFacade {

    ProtectionData createProtection(WorkflPortfolio pf, Date localDate)
            throws ConfigException, SQLException, PortalException;

    WorkflProtConf getProtectionConf(Long customerId) throws PortalException;

}
