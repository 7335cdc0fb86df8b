package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * <p>Data access for the documents of portfolios, and reading stored document content.
 */
public class WorkflDocumentDao2 extends BaseDao<WorkflDocument>
{
	public WorkflDocumentDao2(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflDocument newEntity()
	{
		return new WorkflDocument();
	}

	/**
	 * The documents of the portfolio in their order; only those with signatures of external
	 * signers (user signed data) when asked for.
	 */
	public List<WorkflDocument> findByPortfolio(Long portfolioId, boolean externallySigned, Connection connection) throws SQLException, QueryException
	{
		WorkflDocument pattern = new WorkflDocument();
		pattern.setPortfolioId(portfolioId);
		if (externallySigned)
		{
			pattern.addCondition("userSignedData", BaseConfig.NE, null);
		}
		pattern.setOrderBy("index");
		return find(pattern, connection);
	}

	/**
	 * The documents of the portfolio (with externallySigned: only the externally signed ones).
	 */
	public List<WorkflDocument> findDocuments(Long portfolioId, boolean externallySigned, Connection connection) throws SQLException
	{
		try
		{
			return findByPortfolio(portfolioId, externallySigned, connection);
		}
		catch (QueryException e)
		{
			throw new SQLException("Cannot read the documents of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The first document of the portfolio that is (or is not) a template document, or null.
	 */
	public WorkflDocument findDocument(Long portfolioId, boolean isTemplate, Connection connection) throws SQLException
	{
		WorkflDocument pattern = new WorkflDocument();
		pattern.setPortfolioId(portfolioId);
		pattern.setIsTemplate(isTemplate);
		pattern.setOrderBy("index");
		List<WorkflDocument> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	public long countDocuments(Long portfolioId, Connection connection) throws SQLException
	{
		WorkflDocument pattern = new WorkflDocument();
		pattern.setPortfolioId(portfolioId);
		return count(pattern, connection);
	}

	/**
	 * The documents of each of the portfolios, in their order.
	 */
	public Map<Long, List<WorkflDocument>> findDocumentsByPortfolioIds(Set<Long> portfolioIds, boolean externallySigned, Connection connection)
		throws SQLException, QueryException
	{
		WorkflDocument pattern = new WorkflDocument();
		pattern.addCondition("portfolioId", BaseConfig.IN, portfolioIds);
		if (externallySigned)
		{
			pattern.addCondition("userSignedData", BaseConfig.NE, null);
		}
		pattern.setOrderBy("index");
		Map<Long, List<WorkflDocument>> documents = new HashMap<>();
		for (WorkflDocument document : find(pattern, connection))
		{
			documents.computeIfAbsent(document.getPortfolioId(), k -> new ArrayList<>()).add(document);
		}
		return documents;
	}

	/**
	 * The documents of the portfolio that are forms, by form id.
	 */
	public Map<Long, WorkflDocument> getFormMap(Long portfolioId, Connection connection) throws SQLException, QueryException
	{
		Map<Long, WorkflDocument> forms = new LinkedHashMap<>();
		for (WorkflDocument document : findByPortfolio(portfolioId, false, connection))
		{
			if (document.getFormId() != null)
			{
				forms.put(document.getFormId(), document);
			}
		}
		return forms;
	}

	/**
	 * The documents filled in from the form.
	 */
	public List<WorkflDocument> findWebForms(Long formId, Connection connection) throws SQLException
	{
		WorkflDocument pattern = new WorkflDocument();
		pattern.setFormId(formId);
		return find(pattern, connection);
	}

	/**
	 * Links the document to the form.
	 */
	public long setFormInstance(Long documentId, Long formId, Connection connection) throws SQLException, QueryException, ConfigException
	{
		WorkflDocument values = new WorkflDocument();
		values.setFormId(formId);
		WorkflDocument where = new WorkflDocument();
		where.setId(documentId);
		return update(values, where, connection);
	}

	/**
	 * The total content size of the documents.
	 */
	public static long getTotalSize(List<? extends WorkflDocument> documents)
	{
		long size = 0;
		for (WorkflDocument document : documents)
		{
			size += document.getContentSize() != null ? document.getContentSize() : document.getContent() != null ? document.getContent().length : 0;
		}
		return size;
	}

	/**
	 * At most max bytes of the document's content: held in the row, else in its storage file.
	 */
	public static byte[] readBytes(WorkflDocument document, int max) throws ConfigException
	{
		return read(document.getContent(), document.getStoragePath(), max);
	}

	/**
	 * At most max bytes of the template document: held in the row, else in its stored file.
	 */
	public static byte[] readContent(WorkflDocTmplt template, int max) throws ConfigException
	{
		return read(template.getDocument(), template.getDocStoredFileName(), max);
	}

	/**
	 * At most max bytes of the revision's document (its PDF data).
	 */
	public static byte[] readDocumentData(WorkflRevsnDoc revision, int max) throws ConfigException
	{
		return read(revision.getPdfData(), revision.getPdfDataPath(), max);
	}

	/**
	 * At most max bytes of the revision's signature (its revision content).
	 */
	public static byte[] readSignatureData(WorkflRevsnDoc revision, int max) throws ConfigException
	{
		return read(revision.getRevisionContent(), revision.getRevisionContentPath(), max);
	}

	private static byte[] read(byte[] data, String path, int max) throws ConfigException
	{
		if (data != null)
		{
			return data.length <= max ? data : Arrays.copyOf(data, max);
		}
		if (path == null)
		{
			return null;
		}
		try (InputStream in = Files.newInputStream(Paths.get(path)))
		{
			return in.readNBytes(max);
		}
		catch (IOException e)
		{
			throw new ConfigException("Cannot read the stored document " + path + ": " + e.getMessage(), e);
		}
	}
}
