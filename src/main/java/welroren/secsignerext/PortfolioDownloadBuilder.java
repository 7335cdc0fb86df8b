package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.DocumentContent;
import welroren.secsignersigg.DownloadFactory;
import welroren.secsignersigg.DownloadType;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.Triple;
import welroren.secsignersigg.ZipOptions;
import welroren.workflow.bo.WflPfStepSigner;

/**
 * A portfolio's download as a file: the parts the options select as a ZIP (see
 * {@link DownloadFactory#createDocument}), or a single document on its own.
 */
public final class PortfolioDownloadBuilder {

	private PortfolioDownloadBuilder() {
	}

	/**
	 * The download; null if it would be empty.
	 *
	 * @param eligibleSigner    whether the documents are given as the signer's step shows them
	 * @param zipSingleDocument whether a download of one file is a ZIP too (else the file itself)
	 * @param files             the files given, by id, name and kind
	 * @param asZip             whether the ZIP is made
	 * @param encrypt           whether the ZIP is to be encrypted (refused, see DownloadFactory)
	 * @param revisions         whether the documents' signed revisions are given too
	 * @throws ConfigException if the audit trail or the certificates are asked for: no download
	 *         holds them
	 */
	public static FileContent build(Long portfolioId, Long stepId, WflPfStepSigner signer, DownloadOptions options, boolean eligibleSigner,
			boolean zipSingleDocument, Set<Triple<Long, String, DownloadType>> files, boolean asZip, boolean encrypt, boolean revisions,
			RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException {
		// This check runs before anything is built, so a refused request does no database work.
		if (options.isIncludeAuditTrail() || options.isIncludeCertificates()) {
			throw new ConfigException("A portfolio's download holds no audit trail and no certificates.");
		}
		ZipOptions zipOptions = new ZipOptions();
		zipOptions.setDocuments(options.isIncludeDocuments());
		zipOptions.setSignatures(options.isIncludeSignatures());
		zipOptions.setReport(options.isIncludeVerifyReport());
		zipOptions.setProtocol(options.isIncludeProtocol());
		zipOptions.setSignedAllowed(true);
		// When single documents are not zipped, the part list is built first. If it holds exactly
		// one part, that part is returned on its own and no ZIP is made. With zero or several
		// parts the method goes on to build the ZIP.
		if (!zipSingleDocument) {
			List<DocumentContent> parts = DownloadFactory.createDocumentList(portfolioId, stepId, signer, zipOptions, eligibleSigner, files, context, connection);
			if (parts.size() == 1) {
				DocumentContent part = parts.get(0);
				// The type follows the name's extension, compared in lower case under the root
				// locale so the result does not depend on the default locale. Example: REPORT.PDF
				// gives application/pdf, notes.txt gives application/octet-stream.
				return new FileContent(part.getContent(), part.getName().toLowerCase(Locale.ROOT).endsWith(".pdf") ? "application/pdf" : "application/octet-stream", null);
			}
		}
		// revisions and encrypt are passed only here, so the single-file path never carries
		// revisions or encryption. The list built above is not reused.
		DocumentContent zip = DownloadFactory.createDocument(portfolioId, stepId, signer, zipOptions, eligibleSigner, revisions, files, asZip, encrypt, context,
				connection);
		// A null from the factory is returned as null, so callers must check for it.
		return zip == null ? null : new FileContent(zip.getContent(), "application/zip", null);
	}
}
