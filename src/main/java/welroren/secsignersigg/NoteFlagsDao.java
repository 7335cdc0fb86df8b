package welroren.secsignersigg;

import welroren.mobile.portal.bo.NoteFlags;

/**
 * Data access for the flags of notes.
 */
public class NoteFlagsDao extends BaseDao<NoteFlags>
{
	public NoteFlagsDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected NoteFlags newEntity()
	{
		// Each call returns a new NoteFlags, so entities built from it share no state.
		return new NoteFlags();
	}
}
