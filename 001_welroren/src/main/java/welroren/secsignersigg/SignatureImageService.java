package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.SigImg;

/**
 * Data access for the signature images of users.
 */
public class SignatureImageService extends BaseDao<SigImg>
{
	public SignatureImageService(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SigImg newEntity()
	{
		return new SigImg();
	}

	public List<SigImg> findByUserId(Long userIdId, Connection connection) throws SQLException
	{
		SigImg pattern = new SigImg();
		pattern.setUserIdId(userIdId);
		return find(pattern, connection);
	}

	/**
	 * The first signature image of the user, or null.
	 */
	public SigImg findFirstByUserId(Long userIdId, Connection connection) throws SQLException
	{
		List<SigImg> found = findByUserId(userIdId, connection);
		return found.isEmpty() ? null : found.get(0);
	}
}
