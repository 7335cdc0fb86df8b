package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import welroren.common.PropertyUtil;

public class OidBundleLoader {
  private ResourceLoader resourceLoader;
  /**
   * Static and loaded once; later instances with another language or country reuse the first
   * bundle loaded.
   */
  private static PropertyUtil oidProperties;

  public OidBundleLoader(ResourceLoader loader, String lang, String country)
      throws ConfigException {
    this.resourceLoader = loader;

    if (null == oidProperties) {
      oidProperties = findOidBundle(lang, country);
    }
    if (null == oidProperties) {
      throw new ConfigException(2, "No OID resource bundle found for " + lang + "_" + country);
    }
  } // OidBundleLoader

  /**
   * Loads the bundle for the specified language and country. If such a bundle does not exist,
   * loads the bundle for the language. If such a bundle does not exist, loads the bundle
   * oid.properties.
   * 
   * @param language - Name of the language
   * @param country - Name of the country
   * 
   * @return The loaded properties, or null if none was found.
   */
  private final PropertyUtil findOidBundle(String language, String country) {
    StringBuilder fileNameBuilder = new StringBuilder();
    fileNameBuilder.append("welroren/pkcs/oid/oid");
    fileNameBuilder.append("_");
    fileNameBuilder.append(language);
    fileNameBuilder.append("_");
    fileNameBuilder.append(country);
    fileNameBuilder.append(".properties");
    String propFileName = fileNameBuilder.toString();

    // load
    PropertyUtil prop = loadBundle(propFileName);

    if (null == prop) {
      fileNameBuilder.setLength(0);
      fileNameBuilder.append("welroren/pkcs/oid/oid");
      fileNameBuilder.append("_");
      fileNameBuilder.append(language);
      fileNameBuilder.append(".properties");
      propFileName = fileNameBuilder.toString();

      // load
      prop = loadBundle(propFileName);

      if (null == prop) {
        fileNameBuilder.setLength(0);
        fileNameBuilder.append("welroren/pkcs/oid/oid");
        fileNameBuilder.append(".properties");
        propFileName = fileNameBuilder.toString();

        // load
        prop = loadBundle(propFileName);

        if (null == prop) {
          Log.info("oid property filename not found");
        }
      }
    }

    return prop;
  } // findOidBundle

  private final PropertyUtil loadBundle(String propFileName) {
    PropertyUtil prop = null;
    try {
      if (null != resourceLoader) {
        byte[] ref = resourceLoader.load(propFileName);
        if (null != ref) {
          prop = new PropertyUtil(new ByteArrayInputStream(ref));
          Log.info("load " + propFileName + " from resource OK");
        }
      }
      // Falls back to PropertyUtil loading by name when there is no resource loader or it returned
      // nothing; an IOException yields null so the next name is tried.
      if (null == prop) {
        prop = new PropertyUtil(propFileName);
      }

    } catch (IOException e) {
      Log.error(e);
      prop = null;
    }

    return prop;
  }

  public static boolean isLoaded() {
    return null != oidProperties;
  }

  public static String getOidName(String oid) {
    String name = null;
    if (null != oidProperties) {
      name = oidProperties.getProperty(oid);
    }
    // Unknown OIDs are returned unchanged, so callers always get a printable value.
    if (null == name) {
      name = oid;
    }
    return name;
  }

  public static String getOidProperty(String property, String defVal) {
    // Returns null, not defVal, when no bundle has been loaded.
    if (null != oidProperties) {
      return oidProperties.getProperty(property, defVal);
    }
    return null;
  }

} // class OidBundleLoader
