package welroren.secsignersigg;

import java.util.Date;

/**
 * <p>The settings of a workflow template's permalink, by which anyone with the link starts a
 * portfolio of the template (in the place of its permalink placeholder): whether the link is
 * active, until when it may be used and how often.
 */
public class PermalinkConf extends TransferObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The fields are boxed, so each may be unset (null); id stays null until save stores new
	 * settings.
	 */
	private Long id;
	private Boolean active;
	/**
	 * validUntil and maxUses bound the use of the link, by time and by count.
	 */
	private Date validUntil;
	private Long maxUses;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

	public Date getValidUntil()
	{
		return validUntil;
	}

	public void setValidUntil(Date validUntil)
	{
		this.validUntil = validUntil;
	}

	public Long getMaxUses()
	{
		return maxUses;
	}

	public void setMaxUses(Long maxUses)
	{
		this.maxUses = maxUses;
	}
}
