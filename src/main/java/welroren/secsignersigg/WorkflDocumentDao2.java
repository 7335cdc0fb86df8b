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
	public List<WorkflDocument> findByPortfolio(Long portfolioId, boolean externallySigned, Connection connection) throws SQLException
	{
		WorkflDocument pattern = new WorkflDocument();
		pattern.setPortfolioId(portfolioId);
		if (externallySigned)
		{
			try
			{
				// NE with null keeps only rows whose userSignedData is set, that is, documents
				// carrying an external signature.
				pattern.addCondition("userSignedData", BaseConfig.NE, null);
			}
			catch (QueryException e)
			{
				// Wrapping the QueryException keeps this method's throws clause to SQLException
				// while the cause stays attached.
				throw new SQLException("Cannot select the externally signed documents of portfolio " + portfolioId + ": " + e.getMessage(), e);
			}
		}
		// Ordering by index keeps the portfolio's document order for callers.
		pattern.setOrderBy("index");
		return find(pattern, connection);
	}

	/**
	 * The documents of the portfolio (with externallySigned: only the externally signed ones).
	 */
	public List<WorkflDocument> findDocuments(Long portfolioId, boolean externallySigned, Connection connection) throws SQLException
	{
		return findByPortfolio(portfolioId, externallySigned, connection);
	}

	/**
	 * The document with the id, or null; withContent reads its content from its file into it if its
	 * row does not hold it.
	 */
	public WorkflDocument findDocument(Long documentId, boolean withContent, Connection connection) throws SQLException, ConfigException
	{
		// A null id returns null without querying.
		WorkflDocument document = documentId == null ? null : findById(documentId, connection);
		// The file is read only when the row holds no content and a storage path exists; otherwise
		// the document is returned exactly as read.
		if (document != null && withContent && document.getContent() == null && document.getStoragePath() != null)
		{
			// Integer.MAX_VALUE as the limit reads the whole stored file.
			document.setContent(readBytes(document, Integer.MAX_VALUE));
		}
		return document;
	}

	public long countDocuments(Long portfolioId, Connection connection) throws SQLException
	{
		WorkflDocument pattern = new WorkflDocument();
		pattern.setPortfolioId(portfolioId);
		// Counts every document of the portfolio, signed externally or not.
		return count(pattern, connection);
	}

	/**
	 * The documents of each of the portfolios, in their order.
	 */
	public Map<Long, List<WorkflDocument>> findDocumentsByPortfolioIds(Set<Long> portfolioIds, boolean externallySigned, Connection connection)
		throws SQLException
	{
		WorkflDocument pattern = new WorkflDocument();
		try
		{
			pattern.addCondition("portfolioId", BaseConfig.IN, portfolioIds);
			if (externallySigned)
			{
				pattern.addCondition("userSignedData", BaseConfig.NE, null);
			}
		}
		catch (QueryException e)
		{
			throw new SQLException("Cannot select the documents of the portfolios: " + e.getMessage(), e);
		}
		pattern.setOrderBy("index");
		// Portfolios without documents get no key, so callers see a missing entry rather than an
		// empty list.
		Map<Long, List<WorkflDocument>> documents = new HashMap<>();
		for (WorkflDocument document : find(pattern, connection))
		{
			// Rows arrive sorted by index, so appending keeps each portfolio's list in index
			// order.
			documents.computeIfAbsent(document.getPortfolioId(), k -> new ArrayList<>()).add(document);
		}
		return documents;
	}

	/**
	 * The ids of the portfolio's documents by their names (the documents a step's signature
	 * positions, restrictions and forms name).
	 */
	public Map<String, Long> getFormMap(Long portfolioId, Connection connection) throws SQLException
	{
		WorkflDocument pattern = new WorkflDocument();
		pattern.setPortfolioId(portfolioId);
		pattern.setOrderBy("index");
		// LinkedHashMap keeps index order; when two documents share a name, the later id replaces
		// the earlier one but keeps the earlier position.
		Map<String, Long> documents = new LinkedHashMap<>();
		for (WorkflDocument document : find(pattern, connection))
		{
			documents.put(document.getName(), document.getId());
		}
		return documents;
	}

	/**
	 * Stores the document and gives its new id.
	 */
	public Long insertDocument(WorkflDocument document, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// Clearing the id makes the insert treat the document as new, even one copied from an
		// existing row, and the id read afterwards is the one the insert set.
		document.setId(null);
		insert(document, connection);
		return document.getId();
	}

	/**
	 * Replaces the content of the document: in its storage file if it has one, else in its row.
	 */
	public long updateContent(Long documentId, byte[] content, Connection connection) throws SQLException, ConfigException, QueryException
	{
		WorkflDocument document = findById(documentId, connection);
		if (document == null)
		{
			// A missing document throws before any file or row is touched.
			throw new QueryException("There is no workflow document with ID '" + documentId + "'.");
		}
		WorkflDocument values = new WorkflDocument();
		// The file is rewritten only when the row holds no content; a row that holds content keeps
		// it in the row even if a storage path is also set.
		if (document.getStoragePath() != null && document.getContent() == null)
		{
			try
			{
				// Files.write creates or truncates the file, so the old content is fully replaced,
				// not appended to.
				Files.write(Paths.get(document.getStoragePath()), content);
			}
			catch (IOException e)
			{
				throw new ConfigException("Cannot write the stored document " + document.getStoragePath() + ": " + e.getMessage(), e);
			}
		}
		else
		{
			values.setContent(content);
		}
		// content must not be null, since its length is read here; the size is updated in both
		// branches so getTotalSize also stays right for file-stored documents.
		values.setContentSize((long) content.length);
		WorkflDocument where = new WorkflDocument();
		where.setId(documentId);
		return update(values, where, connection);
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
	public static long getTotalSize(List<? extends DocumentRecord> documents)
	{
		long size = 0;
		for (DocumentRecord document : documents)
		{
			// For a WorkflDocument the stored size wins even when its bytes are loaded; other
			// records count their bytes, and a record with neither adds 0. Example: stored size
			// 100, a record with 40 bytes and one with none give 140.
			Long stored = document instanceof WorkflDocument ? ((WorkflDocument) document).getContentSize() : null;
			size += stored != null ? stored : document.getBytes() != null ? document.getBytes().length : 0;
		}
		return size;
	}

	/**
	 * The document (e.g. a protocol made for a download) as a list of one unsaved workflow
	 * document; empty for none.
	 */
	public static List<WorkflDocument> toDocumentList(DocumentContent content)
	{
		List<WorkflDocument> documents = new java.util.ArrayList<>();
		if (content != null)
		{
			WorkflDocument document = new WorkflDocument();
			document.setName(content.getName());
			document.setFileName(content.getName());
			document.setContent(content.getContent());
			// content.getContent() must not be null, since its length is read here.
			document.setContentSize((long) content.getContent().length);
			documents.add(document);
		}
		return documents;
	}

	/**
	 * Replaces the detached signature of the document (e.g. by its augmented form): in its
	 * signature file, else in the row.
	 *
	 * @throws QueryException if there is no such document
	 */
	public void updateSignatureContent(Long documentId, byte[] signature, Connection connection) throws SQLException, ConfigException, IOException
	{
		WorkflDocument document = findById(documentId, connection);
		if (document == null)
		{
			throw new ConfigException(2, "There is no workflow document with ID '" + documentId + "'.");
		}
		// With a signature file the file is overwritten and the row is left unchanged.
		if (document.getSignaturePath() != null)
		{
			Files.write(Paths.get(document.getSignaturePath()), signature);
			return;
		}
		WorkflDocument values = new WorkflDocument();
		values.setUserSignedData(signature);
		WorkflDocument where = new WorkflDocument();
		where.setId(documentId);
		try
		{
			update(values, where, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot store the signature of workflow document " + documentId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * At most max bytes of the document's content: held in the row, else in its storage file.
	 */
	public static byte[] readBytes(WorkflDocument document, int max) throws ConfigException
	{
		return read(document.getContent(), document.getStoragePath(), max);
	}

	/**
	 * At most max bytes of the document's signed document (its user signed data): held in the row,
	 * else in its signature file; null if it has none.
	 */
	public static byte[] readSignature(WorkflDocument document, int max) throws ConfigException
	{
		return read(document.getUserSignedData(), document.getSignaturePath(), max);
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

	/**
	 * The content of the portfolio document: held in the row, else in its storage file.
	 */
	public static byte[] loadContent(DocumentRecord document) throws ConfigException
	{
		// Any DocumentRecord that is not a WorkflDocument fails here with ClassCastException.
		return readBytes((WorkflDocument) document, Integer.MAX_VALUE);
	}

	/**
	 * The content the portfolio document had when it was added (before it was converted or
	 * signed): held in the row, else in its file; its content if it kept none.
	 */
	public static byte[] loadOriginalContent(DocumentRecord document) throws ConfigException
	{
		WorkflDocument workflDocument = (WorkflDocument) document;
		byte[] original = read(workflDocument.getOriginalContent(), workflDocument.getOriginalContentPath(), Integer.MAX_VALUE);
		// Falls back to the current content only when neither original content nor an original
		// path exists; an original path whose file cannot be read throws instead.
		return original != null ? original : loadContent(document);
	}

	private static byte[] read(byte[] data, String path, int max) throws ConfigException
	{
		if (data != null)
		{
			// Content held in the row wins over the file. It is returned as is when it fits, else
			// cut to max; for example, 10 bytes with max 4 give the first 4.
			return data.length <= max ? data : Arrays.copyOf(data, max);
		}
		// With neither row content nor a path the result is null, not an empty array.
		if (path == null)
		{
			return null;
		}
		try (InputStream in = Files.newInputStream(Paths.get(path)))
		{
			// readNBytes stops at max or at end of file, so a shorter file gives fewer bytes; a
			// negative max throws IllegalArgumentException here, and NegativeArraySizeException in
			// the row branch.
			return in.readNBytes(max);
		}
		catch (IOException e)
		{
			// I/O failures surface as ConfigException naming the path.
			throw new ConfigException("Cannot read the stored document " + path + ": " + e.getMessage(), e);
		}
	}
}
