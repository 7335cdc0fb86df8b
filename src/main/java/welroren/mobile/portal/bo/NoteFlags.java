/*
 * Holds one ID's read and flagged state for one note, keyed by noteId and secSignId, with all four
 * fields listed. Note.getFlags carries one of these objects.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The flags of a note for one SecSign ID.
 */
public class NoteFlags extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "noteId", "secSignId", "read", "flagged" };

	private Long noteId;
	private String secSignId;
	/**
	 * Boolean, so null until set, and callers that unbox it must handle null first.
	 */
	private Boolean read;
	private Boolean flagged;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getNoteId()
	{
		return noteId;
	}

	public void setNoteId(Long noteId)
	{
		this.noteId = noteId;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public Boolean getRead()
	{
		return read;
	}

	public void setRead(Boolean read)
	{
		this.read = read;
	}

	public Boolean getFlagged()
	{
		return flagged;
	}

	public void setFlagged(Boolean flagged)
	{
		this.flagged = flagged;
	}
}
