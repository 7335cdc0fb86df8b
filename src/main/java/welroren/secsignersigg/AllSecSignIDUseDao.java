package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.AllSecSignIDUse;

/**
 * DAO for the SecSign IDs with their profile names and status (AllSecSignIDUse).
 */
public class AllSecSignIDUseDao extends BaseDao<AllSecSignIDUse>
{
	public AllSecSignIDUseDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected AllSecSignIDUse newEntity()
	{
		return new AllSecSignIDUse();
	}

	/**
	 * The SecSign IDs of the org in which one of the fields contains the text, or starts with it
	 * (ignoring case), in the order of the sort fields; at most maxResults of them.
	 *
	 * @throws QueryException if a field is not a column of AllSecSignIDUse
	 */
	public List<AllSecSignIDUse> search(String text, boolean startsWith, String[] fields, String sortFields, boolean ascending,
		long maxResults, Long orgId, Connection connection) throws SQLException, QueryException
	{
		AllSecSignIDUse pattern = newEntity();
		pattern.setOrgId(orgId);
		pattern.addCondition(TextSearch.anyField(AllSecSignIDUse::new, text, startsWith, fields));
		pattern.setOrderBy(TextSearch.order(sortFields, ascending));
		List<AllSecSignIDUse> found = find(pattern, connection);
		// The limit is applied only after the whole result is loaded. The size test puts
		// maxResults below an int size, so the cast cannot overflow. A negative maxResults makes
		// subList throw, and the list returned is a view of found.
		return found.size() > maxResults ? found.subList(0, (int) maxResults) : found;
	}
}
