package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

	/**
	 * The signature images of the user; none for no user.
	 */
	public List<SigImg> findByUserId(Long userIdId, Connection connection) throws SQLException
	{
		// No query runs for a null user; the empty list returned is a new mutable one.
		if (userIdId == null)
		{
			return new ArrayList<>();
		}
		// The query pattern carries only the user id.
		SigImg pattern = new SigImg();
		pattern.setUserIdId(userIdId);
		return find(pattern, connection);
	}

	/**
	 * The first signature image of the user, or null.
	 */
	public SigImg findFirstByUserId(Long userIdId, Connection connection) throws SQLException, ConfigException
	{
		List<SigImg> found = findByUserId(userIdId, connection);
		// The first in the order find returns; nothing is sorted here.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The image as an entry of the list sent to the REST client: its id, user and image.
	 */
	public static Map<String, Object> toMapEntry(SigImg sigImg)
	{
		return toMap(sigImg, true, false);
	}
}
