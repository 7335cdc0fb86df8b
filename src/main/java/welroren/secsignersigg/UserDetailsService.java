/*
 * Declares lookups that return user data as maps: procuration patterns reached through the user's
 * groups, portfolio annotation settings, the ID profile with signature images, and the signature
 * images alone.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.Map;

public interface UserDetailsService {

    Map<String, Object> getUserDetails(Long userId)
            throws ConfigException, PortalException, SQLException;

    Map<String, Object> getPortfolioConfig(Long userId,
                                           Long settingTypeId,
                                           boolean classic,
                                           boolean annotationList,
                                           Long customerId)
            throws SQLException, ConfigException, PortalException;

    Map<String, Object> getUserProfile(Long userId)
            throws ConfigException, PortalException, SQLException;

    Map<String, Object> getSigImages(Long userId)
            throws ConfigException, SQLException;
}
