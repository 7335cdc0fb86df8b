package welroren.secsignersigg;

/**
 * A data source that can be checked for validity and that reports the size it read and a set of
 * flags.
 */
public interface ValidatedSource {
  /**
   * Check if this source is valid
   * @return true if validated, false otherwise
   * @throws ValidationException in case of validation errors
   * @throws ConfigException in case of configuration errors
   */
  boolean validate() throws ValidationException, ConfigException;
  
  /**
   * @return size of the data read from this source
   * @throws ValidationException in case of validation errors
   * @throws ConfigException in case of configuration errors
   */
  int readSize() throws ValidationException, ConfigException;
  
  int getFlags();
}
