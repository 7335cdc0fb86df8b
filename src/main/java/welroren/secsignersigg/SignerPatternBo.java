/*
 * Reads the workflow step signer patterns of one organisation by handing the inherited find an
 * example entity that carries that organisation's id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * <p>Data access for the signer patterns of workflow steps.
 */
public class SignerPatternBo extends BaseDao<WrkflSgnrPattern>
{
	public SignerPatternBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WrkflSgnrPattern newEntity()
	{
		return new WrkflSgnrPattern();
	}

	public List<WrkflSgnrPattern> getPatterns(Long orgId, Connection connection) throws SQLException
	{
		// This example entity is built fresh for each call; only its org id is set here before
		// find matches against it.
		WrkflSgnrPattern pattern = new WrkflSgnrPattern();
		pattern.setOrgId(orgId);
		return find(pattern, connection);
	}
}
