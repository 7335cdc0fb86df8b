package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * <p>The metadata of portfolios: the values uploaded for a portfolio (checked against the org's
 * metadata types) and the org's metadata types.
 */
public interface PortfolioMetaDataApi
{
	/**
	 * Stores the uploaded values ("key", "value", the type by "metadatatypeid" or
	 * "metadatatypeshortname") for the portfolio.
	 */
	void storeMetaData(List<Map<String, Object>> uploadedMetaData, Long portfolioId) throws SQLException, ConfigException, PortalException;

	/**
	 * The org's metadata types of the short names (separated by commas or semicolons; all for none),
	 * by ID.
	 */
	Map<String, Object> getMetaData(String metaDataTypeShortNames) throws ConfigException, SQLException;
}
