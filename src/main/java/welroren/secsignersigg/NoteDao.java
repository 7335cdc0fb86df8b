package welroren.secsignersigg;

import welroren.mobile.portal.bo.Note;

/**
 * Data access for the notes on folders and documents.
 */
public class NoteDao extends BaseDao<Note>
{
	public NoteDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Note newEntity()
	{
		// Each call returns a new Note, so entities built from it share no state.
		return new Note();
	}
}
