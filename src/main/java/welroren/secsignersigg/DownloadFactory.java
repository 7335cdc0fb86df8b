package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowHistory;

/**
 * <p>The downloads of a portfolio (for mails and links): its documents, their signatures, the
 * verification report and the workflow protocol, as one ZIP file or as single files.
 */
public final class DownloadFactory
{
	/** The most bytes read of one file. */
	private static final int MAX_FILE_SIZE = 256 * 1024 * 1024;

	/**
	 * The kind of portfolio end the download is for.
	 */
	public enum Kind
	{
		FINISH, CANCEL, ERROR;

		/**
		 * The kind of the portfolio status: finished (3, 11), canceled (4, 19, 33), else error.
		 */
		public static Kind of(int status)
		{
			return PortfolioTypeUtils.isFinished(status) ? FINISH : PortfolioTypeUtils.isCanceled(status) ? CANCEL : ERROR;
		}
	}

	/**
	 * Who a download is for.
	 */
	public enum Audience
	{
		SIGNER, EXTERNAL, STARTER, MANAGER, OBSERVER;

		/**
		 * The audience of a user by his roles in the portfolio, the first that applies: an external
		 * signer, the starter, a manager, an observer, else a signer.
		 */
		public static Audience of(boolean external, boolean observer, boolean manager, boolean starter)
		{
			return external ? EXTERNAL : starter ? STARTER : manager ? MANAGER : observer ? OBSERVER : SIGNER;
		}
	}

	private DownloadFactory()
	{
	}

	/**
	 * The names of the documents (their file names).
	 */
	public static List<String> documentNames(List<? extends WorkflDocument> documents)
	{
		List<String> names = new ArrayList<>();
		for (WorkflDocument document : documents)
		{
			names.add(document.getFileName());
		}
		return names;
	}

	/**
	 * The documents the step shows (visibleOnly) or lets sign (signableOnly): those its document
	 * accesses name, or all if the step has none; none of no documents.
	 */
	public static List<StepDocument> visibleDocuments(List<WorkflDocument> documents, WorkflPortfolio portfolio, Long stepId, boolean visibleOnly,
			boolean signableOnly, RequestContext context, Connection connection) throws SQLException
	{
		List<WorkflPfDocAccess> accesses = List.of();
		if (documents == null)
		{
			return new ArrayList<>();
		}
		if (stepId != null)
		{
			WorkflPfDocAccess pattern = new WorkflPfDocAccess();
			pattern.setPfStepId(stepId);
			accesses = new SignerFlagRepo(context, DbContext.current()).find(pattern, connection);
		}
		List<StepDocument> visible = new ArrayList<>();
		for (WorkflDocument document : documents)
		{
			WorkflPfDocAccess access = null;
			for (WorkflPfDocAccess candidate : accesses)
			{
				if (document.getId() != null && document.getId().equals(candidate.getDocumentId()))
				{
					access = candidate;
				}
			}
			boolean shown = accesses.isEmpty() || access != null && !Boolean.FALSE.equals(access.isVisible());
			boolean signable = accesses.isEmpty() ? !Boolean.FALSE.equals(document.getSignable())
					: access != null && Boolean.TRUE.equals(access.getSignable());
			if ((!visibleOnly || shown) && (!signableOnly || signable))
			{
				visible.add(new StepDocument(document, signable));
			}
		}
		return visible;
	}

	/**
	 * The portfolio's download as one ZIP file ("&lt;portfolio name&gt;.zip") of the parts the
	 * options select; null if it would be empty. Each file put in is added to the files.
	 *
	 * @param stepId         the step whose documents are given (all for null)
	 * @param signer         the signer the download is for, or null
	 * @param eligibleSigner whether the documents are given as the signer's step shows them
	 * @param revisions      whether the documents' signed revisions are given too
	 * @param files          the files given, by id, name and kind
	 * @param asZip          whether the ZIP is made (else null)
	 * @param encrypt        whether the ZIP is meant to be encrypted (not supported: refused)
	 */
	public static DocumentContent createDocument(Long portfolioId, Long stepId, WflPfStepSigner signer, ZipOptions options, boolean eligibleSigner,
			boolean revisions, Set<Triple<Long, String, DownloadType>> files, boolean asZip, boolean encrypt, RequestContext context,
			Connection connection) throws SQLException, ConfigException, PortalException
	{
		if (encrypt)
		{
			throw new PortalException("Encrypted portfolio downloads are not supported.", 400);
		}
		List<DocumentContent> parts = createDocumentList(portfolioId, stepId, signer, options, eligibleSigner, files, context, connection);
		if (!asZip || parts.isEmpty())
		{
			return null;
		}
		return zip(portfolioId, parts, context, connection);
	}

	/**
	 * The files in one ZIP file ("&lt;portfolio name&gt;.zip"); files of the same name get a number
	 * before theirs.
	 */
	private static DocumentContent zip(Long portfolioId, List<DocumentContent> parts, RequestContext context, Connection connection)
			throws SQLException, ConfigException
	{
		WorkflPortfolio portfolio = new PortfolioNameBo(context, DbContext.current()).findById(portfolioId, connection);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			Set<String> names = new HashSet<>();
			for (DocumentContent part : parts)
			{
				String name = part.getName();
				for (int i = 2; !names.add(name); i++)
				{
					name = i + "_" + part.getName();
				}
				zip.putNextEntry(new ZipEntry(name));
				zip.write(part.getContent());
				zip.closeEntry();
			}
		}
		catch (IOException e)
		{
			throw new ConfigException("Cannot make the download of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
		String name = portfolio == null || portfolio.getName() == null ? "portfolio_" + portfolioId : portfolio.getName();
		return new DocumentContent(bytes.toByteArray(), name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".zip");
	}

	/**
	 * The download of the files: none for none, a single file as it is unless it is to be zipped,
	 * else a ZIP file; names of files made safe where the options ask for it. An encrypted download
	 * is refused (not supported).
	 */
	private static DocumentContent pack(Long portfolioId, List<DocumentContent> parts, ZipOptions options, boolean zipSingleFile,
			RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException
	{
		if (options.isEncrypt())
		{
			throw new PortalException("Encrypted portfolio downloads are not supported.", 400);
		}
		if (options.isReplaceUnsafeFilenameChars())
		{
			for (int i = 0; i < parts.size(); i++)
			{
				parts.set(i, new DocumentContent(parts.get(i).getContent(), parts.get(i).getName().replaceAll("[\\\\/:*?\"<>|]", "_")));
			}
		}
		if (parts.isEmpty())
		{
			return null;
		}
		return parts.size() == 1 && !zipSingleFile ? parts.get(0) : zip(portfolioId, parts, context, connection);
	}

	/**
	 * The portfolio's download for a user: of all steps (downloadAll) or the step's documents as
	 * the signer's step shows them (isSigner), the parts the options select.
	 *
	 * @param forPortal    whether it is shown in the portal (else sent)
	 * @param addPlainPdfs whether the documents are added as they are, beside their signatures
	 */
	public static DocumentContent createPortfolioDownload(Long portfolioId, Long stepId, WflPfStepSigner signer, ZipOptions options, boolean downloadAll,
			boolean zipSingleFile, Set<Triple<Long, String, DownloadType>> files, boolean forPortal, boolean addPlainPdfs, boolean isSigner,
			RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException
	{
		if (addPlainPdfs)
		{
			options.setDocuments(true);
		}
		List<DocumentContent> parts = createDocumentList(portfolioId, downloadAll ? null : stepId, signer, options, isSigner && !downloadAll, files,
				context, connection);
		return pack(portfolioId, parts, options, zipSingleFile, context, connection);
	}

	/**
	 * The verification report of the portfolio's signatures, with its documents and signatures as
	 * asked.
	 */
	public static DocumentContent createReportDownload(Long portfolioId, Long stepId, WflPfStepSigner signer, ZipOptions options, boolean withDocuments,
			boolean withSignatures, Set<Triple<Long, String, DownloadType>> files, boolean zipSingleFile, boolean eligibleSigner, RequestContext context,
			Connection connection) throws SQLException, ConfigException, PortalException
	{
		options.setReport(true);
		options.setDocuments(withDocuments);
		options.setSignatures(withSignatures);
		List<DocumentContent> parts = createDocumentList(portfolioId, stepId, signer, options, eligibleSigner, files, context, connection);
		return pack(portfolioId, parts, options, zipSingleFile, context, connection);
	}

	/**
	 * The portfolio's download of the parts the options select.
	 */
	public static DocumentContent createDownload(Long portfolioId, Long stepId, WflPfStepSigner signer, ZipOptions options, boolean eligibleSigner,
			boolean zipSingleFile, Set<Triple<Long, String, DownloadType>> files, RequestContext context, Connection connection)
			throws SQLException, ConfigException, PortalException
	{
		List<DocumentContent> parts = createDocumentList(portfolioId, stepId, signer, options, eligibleSigner, files, context, connection);
		return pack(portfolioId, parts, options, zipSingleFile, context, connection);
	}

	/**
	 * The external signatures the documents came with (their detached signatures), in one ZIP
	 * file; null if none has one.
	 */
	public static DocumentContent createExtSigDownload(Long portfolioId, Long stepId, List<WorkflDocument> documents, boolean replaceUnsafeChars,
			Set<Triple<Long, String, DownloadType>> files, RequestContext context, Connection connection) throws SQLException, ConfigException,
			PortalException
	{
		List<DocumentContent> parts = new ArrayList<>();
		for (WorkflDocument document : documents)
		{
			if (document.getUserSignedData() != null && document.getUserSignedData().length > 0)
			{
				String name = document.getUserSignedDataName() != null ? document.getUserSignedDataName() : document.getFileName() + ".p7s";
				parts.add(new DocumentContent(document.getUserSignedData(), name));
				files.add(new Triple<>(document.getId(), name, DownloadType.SIGNATURE));
			}
		}
		ZipOptions options = new ZipOptions();
		options.setReplaceUnsafeFilenameChars(replaceUnsafeChars);
		return pack(portfolioId, parts, options, true, context, connection);
	}

	/**
	 * The revisions (their data and signatures as read) the options select: the signed data with
	 * signatures, the documents with documents.
	 */
	public static DocumentContent createRevisionDownload(Long portfolioId, Long stepId, WflPfStepSigner signer, List<WorkflRevsnDoc> revisions,
			ZipOptions options, boolean withDocuments, boolean withSignatures, Set<Triple<Long, String, DownloadType>> files, boolean zipSingleFile,
			RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException
	{
		List<DocumentContent> parts = new ArrayList<>();
		for (WorkflRevsnDoc revision : revisions)
		{
			String name = revision.getFileName() == null ? "document_" + revision.getDocumentId() : revision.getFileName();
			if ((withDocuments || options.isDocuments()) && revision.getData() != null)
			{
				parts.add(new DocumentContent(revision.getData(), name));
				files.add(new Triple<>(revision.getId(), name, DownloadType.DOCUMENT));
			}
			if ((withSignatures || options.isSignatures()) && revision.getSignatureData() != null)
			{
				parts.add(new DocumentContent(revision.getSignatureData(), name + "_" + revision.getRevision() + ".p7s"));
				files.add(new Triple<>(revision.getId(), name + "_" + revision.getRevision() + ".p7s", DownloadType.SIGNATURE));
			}
		}
		return pack(portfolioId, parts, options, zipSingleFile, context, connection);
	}

	/**
	 * The files of the portfolio's download the options select, each on its own.
	 *
	 * @see #createDocument
	 */
	public static List<DocumentContent> createDocumentList(Long portfolioId, Long stepId, WflPfStepSigner signer, ZipOptions options,
			boolean eligibleSigner, Set<Triple<Long, String, DownloadType>> files, RequestContext context, Connection connection)
			throws SQLException, ConfigException
	{
		List<DocumentContent> parts = new ArrayList<>();
		WorkflPortfolio portfolio = new PortfolioNameBo(context, DbContext.current()).findById(portfolioId, connection);
		List<WorkflDocument> documents = new WorkflDocumentDao2(context, DbContext.current()).findByPortfolio(portfolioId, false, connection);
		if (eligibleSigner && stepId != null)
		{
			documents = new ArrayList<>(visibleDocuments(documents, portfolio, stepId, true, false, context, connection));
		}
		if (options.isDocuments())
		{
			for (WorkflDocument document : documents)
			{
				parts.add(new DocumentContent(WorkflDocumentDao2.readBytes(document, MAX_FILE_SIZE), document.getFileName()));
				files.add(new Triple<>(document.getId(), document.getFileName(), DownloadType.DOCUMENT));
			}
		}
		List<WorkflRevsnDoc> revisions = new ArrayList<>();
		if (options.isSignatures() || options.isReport())
		{
			WorkflRevsnDoc pattern = new WorkflRevsnDoc();
			pattern.setPortfolioId(portfolioId);
			pattern.setSigned(Boolean.TRUE);
			revisions = new RevsnDocDao(context, DbContext.current()).find(pattern, connection);
		}
		if (options.isSignatures() && options.isSignedAllowed())
		{
			for (WorkflRevsnDoc revision : revisions)
			{
				if (eligibleSigner && stepId != null
						&& documents.stream().noneMatch(d -> d.getId() != null && d.getId().equals(revision.getDocumentId())))
				{
					continue;
				}
				byte[] signature = WorkflDocumentDao2.readSignatureData(revision, MAX_FILE_SIZE);
				if (signature != null && signature.length > 0)
				{
					String name = (revision.getFileName() == null ? "document_" + revision.getDocumentId() : revision.getFileName()) + "_"
							+ revision.getRevision() + ".p7s";
					parts.add(new DocumentContent(signature, name));
					files.add(new Triple<>(revision.getId(), name, DownloadType.SIGNATURE));
				}
			}
		}
		if (options.isReport())
		{
			parts.add(new DocumentContent(report(portfolio, documents, revisions).getBytes(StandardCharsets.UTF_8), "verification_report.txt"));
			files.add(new Triple<>(portfolioId, "verification_report.txt", DownloadType.REPORT));
		}
		if (options.isProtocol())
		{
			parts.add(new DocumentContent(protocol(portfolio, context, connection).getBytes(StandardCharsets.UTF_8), "protocol.txt"));
			files.add(new Triple<>(portfolioId, "protocol.txt", DownloadType.WORKFLOW_PROTOCOL));
		}
		return parts;
	}

	/**
	 * The report of the portfolio's signatures: per document its signed revisions.
	 */
	private static String report(WorkflPortfolio portfolio, List<WorkflDocument> documents, List<WorkflRevsnDoc> revisions)
	{
		StringBuilder text = new StringBuilder("Signatures of portfolio '").append(portfolio == null ? "" : portfolio.getName()).append("'\n\n");
		for (WorkflDocument document : documents)
		{
			text.append(document.getFileName()).append(":\n");
			int count = 0;
			for (WorkflRevsnDoc revision : revisions)
			{
				if (document.getId() != null && document.getId().equals(revision.getDocumentId()))
				{
					text.append("  revision ").append(revision.getRevision()).append(", signed").append(Boolean.TRUE.equals(revision.getExternallySigned())
							? " externally" : "").append('\n');
					count++;
				}
			}
			text.append(count == 0 ? "  not signed\n" : "");
		}
		return text.toString();
	}

	/**
	 * The protocol of the portfolio: its history, one line per event.
	 */
	static String protocol(WorkflPortfolio portfolio, RequestContext context, Connection connection) throws SQLException
	{
		WorkflowHistory pattern = new WorkflowHistory();
		pattern.setPortfolioId(portfolio == null ? null : portfolio.getId());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder text = new StringBuilder("Protocol of portfolio '").append(portfolio == null ? "" : portfolio.getName()).append("'\n\n");
		for (WorkflowHistory entry : new WorkflowHistoryQuery(context, DbContext.current()).find(pattern, connection))
		{
			text.append(entry.getDateCreated() == null ? "" : format.format(entry.getDateCreated())).append("  ")
					.append(PortfolioTypeUtils.toName(entry.getStatus())).append(entry.getStepId() == null ? "" : ", step " + entry.getStepId())
					.append(entry.getUserIdId() == null ? "" : ", user " + entry.getUserIdId())
					.append(entry.getStatusMsg() == null ? "" : ": " + entry.getStatusMsg()).append('\n');
		}
		return text.toString();
	}
}
