package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;

/**
 * <p>The workflow protocol of a portfolio as a PDF document (its history, one line per event), to
 * download or to seal as a revision of the portfolio.
 */
public final class PortfolioDownloadFactory
{
	/**
	 * Margin and line spacing are in PDF points. On the default Letter page, 792 points high, text
	 * runs from y 742 down, which gives 50 lines per page.
	 */
	private static final float MARGIN = 50;
	private static final float LEADING = 14;

	private PortfolioDownloadFactory()
	{
	}

	/**
	 * The portfolio's protocol ("&lt;portfolio name&gt;_protocol.pdf", "..._protocol_complete.pdf"
	 * for the complete one).
	 *
	 * @param complete     whether it is the complete protocol (for starters, managers and observers)
	 * @param addPlainPdfs whether the documents are handed out beside it (noted in the protocol)
	 */
	public static DocumentContent createProtocol(WorkflPortfolio portfolio, WorkflowConf workflowConf, WorkflProtConf protConf, boolean complete,
			boolean addPlainPdfs, RequestContext context, Connection connection) throws SQLException, ConfigException
	{
		// The note about plain documents is appended after the history, as its last line.
		String text = DownloadFactory.protocol(portfolio, context, connection) + (addPlainPdfs ? "\nThe documents are given as they are.\n" : "");
		return new DocumentContent(toPdf(text), fileName(portfolio) + (complete ? "_protocol_complete.pdf" : "_protocol.pdf"));
	}

	/**
	 * The protocol of the portfolio for one of its signers: its history headed by the signer.
	 */
	public static DocumentContent createSignerProtocol(WorkflPortfolio portfolio, WflPfStepSigner signer, WorkflowConf workflowConf,
			WorkflProtConf protConf, boolean complete, RequestContext context, Connection connection) throws SQLException, ConfigException
	{
		// The username is preferred. Without one the email is used, and a missing email shows as
		// "null". A null signer gives an empty name.
		String name = signer == null ? "" : signer.getUsername() != null ? signer.getUsername() : String.valueOf(signer.getEmailAddress());
		String text = "Signer: " + name + "\n" + DownloadFactory.protocol(portfolio, context, connection);
		// Characters other than letters, digits, dot, underscore and hyphen become "_", so "user
		// 7" gives "..._protocol_user_7.pdf".
		return new DocumentContent(toPdf(text), fileName(portfolio) + "_protocol_" + name.replaceAll("[^A-Za-z0-9._-]", "_") + ".pdf");
	}

	private static String fileName(WorkflPortfolio portfolio)
	{
		String name = portfolio.getName() == null ? "portfolio_" + portfolio.getId() : portfolio.getName();
		// Characters not allowed in Windows file names become "_", e.g. "Q1/Q2" gives "Q1_Q2".
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/**
	 * The text as a PDF document, a line of text per line, as many pages as it takes.
	 */
	static byte[] toPdf(String text) throws ConfigException
	{
		try (PDDocument document = new PDDocument())
		{
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			// split drops trailing empty lines. An empty text still yields one empty line, and so
			// one page.
			String[] lines = text.split("\n");
			int line = 0;
			while (line < lines.length)
			{
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page))
				{
					content.beginText();
					content.setFont(font, 10);
					content.setLeading(LEADING);
					content.newLineAtOffset(MARGIN, page.getMediaBox().getHeight() - MARGIN);
					for (float y = page.getMediaBox().getHeight() - MARGIN; line < lines.length && y > MARGIN; y -= LEADING, line++)
					{
						// Only characters the standard Helvetica font can encode are kept. Others,
						// including tabs and a "\r" left by CRLF line ends, show as "?".
						content.showText(lines[line].replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?"));
						content.newLine();
					}
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new ConfigException("Cannot write the protocol as a PDF document: " + e.getMessage(), e);
		}
	}
}
