/*
 * Holds the four values of an archived portfolio that defAttributes lists by name: the portfolio
 * id, the name of its directory, the archive id and the archive date. Each is read and written
 * through a plain getter and setter with no checks.
 */
package welroren.archive.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * A workflow portfolio stored in an archive directory.
 */
public class ArchPortfolio extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Each name here matches a field declared below and its getter and setter pair.
	 */
	private static final String[] attributeNames = { "portfolioId", "directoryName", "archiveId", "archiveDate" };

	private Long portfolioId;
	private String directoryName;
	private String archiveId;
	/**
	 * A mutable java.util.Date; the setter stores and the getter returns the same object, with no
	 * copy.
	 */
	private Date archiveDate;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getPortfolioId()
	{
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId)
	{
		this.portfolioId = portfolioId;
	}

	public String getDirectoryName()
	{
		return directoryName;
	}

	public void setDirectoryName(String directoryName)
	{
		this.directoryName = directoryName;
	}

	public String getArchiveId()
	{
		return archiveId;
	}

	public void setArchiveId(String archiveId)
	{
		this.archiveId = archiveId;
	}

	public Date getArchiveDate()
	{
		return archiveDate;
	}

	public void setArchiveDate(Date archiveDate)
	{
		this.archiveDate = archiveDate;
	}
}
