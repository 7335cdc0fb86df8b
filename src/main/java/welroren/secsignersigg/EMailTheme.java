/*
 * Carries one email group's theme for one language as a plain mutable holder: EMailGroupDao fills
 * it and the pages read it back. The getters and setters store and return values without any check
 * or conversion. Because its fields keep generic names unrelated to what they hold, the mapping in
 * the class comment is the only guide to each one's meaning.
 */
package welroren.secsignersigg;

/**
 * <p>The theme of an email group in one language, as {@link EMailGroupDao} builds it and the pages
 * take it: the group's fifteen mail texts (title .. location), the show-logo and show-branding flags
 * (archived, deleted), the logo id (startTime), the logo alignment "horizontal,vertical" (note), the font
 * id (endTime), the background, font and summary background colors (versionLabel, source, target), the
 * language (keyword), the group's name (summary) and org id (deadline).
 */
public class EMailTheme extends TransferObject
{
	/**
	 * Fixed at 1, so Java serialization does not reject a stream written before fields were added
	 * or removed. Fields missing from such a stream come back null.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String owner;
	private String creator;
	private String status;
	private String category;
	private String comment;
	private String reference;
	private String region;
	private String language;
	private String timezone;
	private String priority;
	private String label;
	private String color;
	private String location;
	/**
	 * Wrapper Boolean rather than boolean, so a flag that was never set reads as null, not false;
	 * callers that unbox it must handle that case.
	 */
	private Boolean archived;
	private Boolean deleted;
	/**
	 * Null stands for no value having been set, as with the other Long fields; the getter returns
	 * it as is, so unboxing callers must check first.
	 */
	private Long startTime;
	private String note;
	private Long endTime;
	private String versionLabel;
	private String source;
	private String target;
	private String keyword;
	private String summary;
	/**
	 * Holds the org id, nullable like the other Long fields.
	 */
	private Long deadline;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getCreator()
	{
		return creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getTimezone()
	{
		return timezone;
	}

	public void setTimezone(String timezone)
	{
		this.timezone = timezone;
	}

	public String getPriority()
	{
		return priority;
	}

	public void setPriority(String priority)
	{
		this.priority = priority;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public Boolean getArchived()
	{
		return archived;
	}

	public void setArchived(Boolean archived)
	{
		this.archived = archived;
	}

	public Boolean getDeleted()
	{
		return deleted;
	}

	public void setDeleted(Boolean deleted)
	{
		this.deleted = deleted;
	}

	public Long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Long startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * Returns the alignment text as stored. Splitting it at the comma into its horizontal and
	 * vertical part is left to the reader, and nothing here checks that both parts are present.
	 */
	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public Long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Long endTime)
	{
		this.endTime = endTime;
	}

	public String getVersionLabel()
	{
		return versionLabel;
	}

	public void setVersionLabel(String versionLabel)
	{
		this.versionLabel = versionLabel;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getKeyword()
	{
		return keyword;
	}

	public void setKeyword(String keyword)
	{
		// The language is kept as a plain String; no locale parsing or normalisation happens here.
		this.keyword = keyword;
	}

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public Long getDeadline()
	{
		return deadline;
	}

	public void setDeadline(Long deadline)
	{
		this.deadline = deadline;
	}
}
