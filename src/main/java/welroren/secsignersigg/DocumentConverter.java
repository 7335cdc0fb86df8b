package welroren.secsignersigg;

/**
 * <p>Converts a document from one file type to another (e.g. to PDF).
 */
public interface DocumentConverter
{
	/**
	 * The document of the source type (its file extension) converted to the target type.
	 *
	 * @throws PortalException (415) if the types cannot be converted, (400) if the document cannot
	 *         be read
	 */
	byte[] convert(byte[] document, String sourceType, String targetType) throws PortalException;
}
