package welroren.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Properties read as UTF-8 from a stream or from a resource of the class path.
 */
public class PropertyUtil extends Properties {
  private static final long serialVersionUID = 1L;

  public PropertyUtil(InputStream in) throws IOException {
    // Closing the reader also closes the given stream, so the caller cannot read from it
    // afterwards.
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      load(reader);
    }
  }

  /**
   * @param resourceName the resource's path in the class path, e.g. "welroren/pkcs/oid/oid.properties"
   * @throws FileNotFoundException if there is no such resource
   */
  public PropertyUtil(String resourceName) throws IOException {
    this(open(resourceName));
  }

  private static InputStream open(String resourceName) throws FileNotFoundException {
    // The name has no leading slash because it goes to the class loader. getResourceAsStream
    // returns null, not an exception, when the resource is missing.
    InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(resourceName);
    if (in == null) {
      throw new FileNotFoundException("Resource " + resourceName + " not found.");
    }
    return in;
  }
}
