package welroren.secsignersigg;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;

/**
 * What the protocol of a portfolio is made from: the portfolio as protocolled, its customer's
 * workflow and protocol configuration, and the request and connection to read further data with.
 */
public class ProtectionData {

    /**
     * All fields are set once and the holder never changes, though the objects it holds may.
     */
    private final WorkflPortfolio portfolio;
    private final WorkflowConf workflowConf;
    private final WorkflProtConf protocolConf;
    private final RequestContext requestContext;
    /**
     * The connection belongs to the caller; this holder neither opens nor closes it.
     */
    private final Connection connection;

    public ProtectionData(WorkflPortfolio portfolio, WorkflowConf workflowConf, WorkflProtConf protocolConf,
            RequestContext requestContext, Connection connection) {
        this.portfolio = portfolio;
        this.workflowConf = workflowConf;
        this.protocolConf = protocolConf;
        this.requestContext = requestContext;
        this.connection = connection;
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public WorkflowConf getWorkflowConf() {
        return workflowConf;
    }

    public WorkflProtConf getProtocolConf() {
        return protocolConf;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public Connection getConnection() {
        return connection;
    }
}
