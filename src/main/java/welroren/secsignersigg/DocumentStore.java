package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;

/**
 * <p>The document store of a session: reads the documents of the portal through the server's
 * context and the database thread of the request it was made for.
 */
public class DocumentStore
{
	private final RequestContext context;
	private final DbContext dbContext;

	/**
	 * Makes the store of the current request.
	 */
	public DocumentStore()
	{
		// The store keeps the contexts of the request it was made in, even if it is used later.
		this(RequestContext.current(), DbContext.current());
	}

	public DocumentStore(RequestContext context, DbContext dbContext)
	{
		this.context = context;
		this.dbContext = dbContext;
	}

	/**
	 * At most max bytes of the record's document (a portfolio's or a template's); null if it has
	 * none.
	 */
	public static byte[] readContent(DocumentRecord record, int max) throws ConfigException
	{
		// Only these two record types can be read; any other type throws ConfigException.
		if (record instanceof WorkflDocument)
		{
			return WorkflDocumentDao2.readBytes((WorkflDocument) record, max);
		}
		if (record instanceof WorkflDocTmplt)
		{
			return WorkflDocumentDao2.readContent((WorkflDocTmplt) record, max);
		}
		throw new ConfigException("Cannot read documents of " + record.getClass().getSimpleName() + ".");
	}

	/**
	 * At most max bytes of the record's signature (the signed document); null if it has none (a
	 * template never has one).
	 */
	public static byte[] readSignatureContent(DocumentRecord record, int max) throws ConfigException
	{
		// A template is never read here and always yields null.
		return record instanceof WorkflDocument ? WorkflDocumentDao2.readSignature((WorkflDocument) record, max) : null;
	}

	/**
	 * The portfolio document of the id, or null; with content, its bytes are read from its storage
	 * file into it where the row holds none.
	 */
	public WorkflDocument loadDocument(Long documentId, boolean withContent, Connection connection) throws ConfigException, SQLException
	{
		WorkflDocument document = new WorkflDocumentDao2(context, dbContext).findById(documentId, connection);
		// The content is read only when asked for and the row holds none; a missing id yields
		// null.
		if (document != null && withContent && document.getContent() == null)
		{
			// The full content is read, since Integer.MAX_VALUE sets no practical limit. It is set
			// on the loaded object only and is not stored by this method.
			document.setContent(WorkflDocumentDao2.readBytes(document, Integer.MAX_VALUE));
		}
		return document;
	}
}
