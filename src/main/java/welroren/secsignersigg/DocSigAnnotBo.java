package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WflPfDocSigAnnot;

/**
 * <p>Data access for the signature positions on portfolio documents.
 */
public class DocSigAnnotBo extends BaseDao<WflPfDocSigAnnot>
{
	public DocSigAnnotBo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflPfDocSigAnnot newEntity()
	{
		return new WflPfDocSigAnnot();
	}

	/**
	 * Deletes the row with the id.
	 */
	public long delete(Long id, Connection connection) throws ConfigException
	{
		WflPfDocSigAnnot pattern = new WflPfDocSigAnnot();
		pattern.setId(id);
		try
		{
			return delete(pattern, connection);
		}
		catch (SQLException e)
		{
			throw new ConfigException("Cannot delete the signature position " + id + ": " + e.getMessage(), e);
		}
	}

	public List<WflPfDocSigAnnot> findByDocumentId(Long documentId, Connection connection) throws SQLException
	{
		WflPfDocSigAnnot pattern = new WflPfDocSigAnnot();
		pattern.setDocumentId(documentId);
		return find(pattern, connection);
	}

	public List<WflPfDocSigAnnot> getAnnotations(Long portfolioId, Long stepId, Connection connection) throws SQLException
	{
		WflPfDocSigAnnot pattern = new WflPfDocSigAnnot();
		pattern.setPortfolioId(portfolioId);
		pattern.setStepId(stepId);
		return find(pattern, connection);
	}

	/**
	 * The values of the stored annotation data (plain or base64 encoded), keyed by name.
	 *
	 * @throws ConfigException if the data cannot be decoded
	 */
	public static Map<String, Object> parseAnnotation(String annotation) throws ConfigException
	{
		return PdfAnnotationDataCodec.toMap(PdfAnnotationDataCodec.decodeAny(annotation));
	}

	public static Map<String, Object> annotationToMap(WflPfDocSigAnnot annotation)
	{
		return AutoSignatureLoader.toAttributeMap(annotation);
	}

	/**
	 * Stores the signature position: a new one is inserted, a stored one (with its id) updated.
	 *
	 * @return its id
	 */
	public Long save(WflPfDocSigAnnot entity, Connection connection) throws SQLException, ConfigException, QueryException
	{
		return insertOrUpdate(entity, connection);
	}
}
