/*
 * Lists the merge strategies and parses option text into one.
 */
package welroren.secsignersigg;

enum MergeStrategy {
  ADDONLY, OVERWRITE, MIXED;

  static MergeStrategy fromString(String optVal) throws ConfigException {
    // Case is ignored, so "Mixed" gives MIXED; other text throws ConfigException.
    switch (optVal.toLowerCase()) {
      case "addonly":
        return ADDONLY;
      case "overwrite":
        return OVERWRITE;
      case "mixed":
        return MIXED;
      default:
        throw new ConfigException("Unknown merge strategy: " + optVal);
    }
  }
}
