package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Consumer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.DbContext;
import welroren.secsignersigg.Module;
import welroren.secsignersigg.QueryException;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.Scope;
import welroren.secsignersigg.Service;
import welroren.secsignersigg.WorkflDocumentDao2;
import welroren.workflow.bo.WorkflDocument;

/**
 * The documents of portfolios: their content, and their pages and bytes.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class DocumentUtils {

	/** The most bytes read of a document. */
	private static final int MAX_SIZE = Integer.MAX_VALUE - 8;

	/**
	 * Hands each document of the portfolio to the consumer.
	 */
	public void forEachDocument(Long portfolioId, Consumer<WorkflDocument> consumer, Connection connection) throws SQLException, ConfigException {
		// The consumer runs once per document the DAO returns; an exception thrown by the consumer
		// ends the loop.
		new WorkflDocumentDao2(RequestContext.current(), DbContext.current()).findByPortfolio(portfolioId, false, connection).forEach(consumer);
	}

	/**
	 * The document's content: held in its row, else in its storage file.
	 */
	public static byte[] readBytes(WorkflowDocumentRecord document) throws ConfigException {
		// The cast requires every record passed in to be a WorkflDocument; any other
		// implementation throws ClassCastException.
		return WorkflDocumentDao2.readBytes((WorkflDocument) document, MAX_SIZE);
	}

	/**
	 * The document's bytes and pages (a PDF's pages; 1 for any other document with content, 0
	 * for an empty one).
	 */
	public static DocumentStats getStats(WorkflowDocumentRecord document) {
		byte[] content;
		try {
			content = readBytes(document);
		} catch (ConfigException e) {
			// The checked exception is wrapped in an unchecked one, so getStats declares no
			// checked exceptions.
			throw new IllegalStateException("Cannot read the document " + document.getId() + ": " + e.getMessage(), e);
		}
		if (content == null || content.length == 0) {
			return new DocumentStats(0, 0);
		}
		long pages = 1;
		// Only content starting with the %PDF signature is parsed; content of 4 bytes or fewer
		// counts as one page even if it is "%PDF".
		if (content.length > 4 && content[0] == '%' && content[1] == 'P' && content[2] == 'D' && content[3] == 'F') {
			try (PDDocument pdf = Loader.loadPDF(content)) {
				// A PDF that fails to parse is reported as an error rather than counted as one
				// page.
				pages = pdf.getNumberOfPages();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the PDF document " + document.getId() + ": " + e.getMessage(), e);
			}
		}
		return new DocumentStats(pages, content.length);
	}
}
