package welroren.secsignersigg;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {

	protected void prepareDocumentsForSealing(final List<SigningContext> signingContexts, final RequestContext requestContext, final Connection connection) throws ConfigException, PortalException, SQLException {
		if (CollectionUtils.isEmpty(signingContexts)) {
			return;
		}

		final Map stampItems = getStampItems();
		// The seal and signature annotations and the stamp items are loaded once and shared by
		// every document in the loop.
		final SigAnnotation sealAnnotation = this.getSigAnnotation(4, requestContext, connection);
		final SigAnnotation signatureAnnotation = this.getSigAnnotation(6, requestContext, connection);
		final PDFAnnotationDataItem noAnnotationItem = new PDFAnnotationDataItem();
		noAnnotationItem.setPdfDisplayAnnotation(false);

		for (final SigningContext signingContext : signingContexts) {
			// Documents without annotation data still get a single non-displayed annotation item,
			// so every context carries an annotation list before signing.
			if (!StringUtils.isNotEmpty(signingContext.getDocument().getAnnotationData())) {
				signingContext.setAnnotations(Collections.singletonList(noAnnotationItem));
				continue;
			}
			final WorkflPortfolio portfolio = signingContext.getPortfolio();
			final Long confId = BaseDao.getConfId(portfolio);
			
			final List<PDFAnnotationDataItem> annotationItems = this.createAnnotationItems(signingContext.getDocument(), null,
					null, null, true, sealAnnotation, signatureAnnotation, stampItems, confId, requestContext, connection);
			signingContext.setAnnotations(annotationItems);
		}

		// The sealing certificate and the pws id come from this handler's own configuration, not
		// from each portfolio's confId used for the annotations.
		final WorkflowConf conf = this.getWorkflowConf(this.getConfId(), requestContext, connection);
		
		// All contexts are sealed in one signing session, and the resulting holder lists are
		// matched back to the contexts by position.
		final SigningSessionHolder sessionHolder = this.signDocuments(signingContexts, conf.getCertId(), conf.getPwsId(), true, false, SignatureMode.SEAL, false, requestContext, connection);
		this.storeSealedDocuments(sessionHolder, signingContexts, requestContext, connection);
	}
	
	protected void recordDocumentHistory(final List<DownloadRequestBuilder> downloadBuilders,
			final RequestContext requestContext, final Connection connection) throws ConfigException, PortalException, SQLException {
		
		if (CollectionUtils.isEmpty(downloadBuilders)) {
			return;
		}

		final WorkflowConf conf = this.getWorkflowConf(this.getConfId(), requestContext, connection);
		// All builders' documents are sealed together, so every history entry created below
		// receives the full revision list, not only its own portfolio's documents.
		final List<WorkflRevsnDoc> revisionDocuments = this.buildRevisionDocuments(downloadBuilders, conf.getCertId(),
				conf.getPwsId(), requestContext, connection);

		for (final DownloadRequestBuilder builder : downloadBuilders) {
			final RevisionDocumentsStatus revisionDocumentHolder = new RevisionDocumentsStatus(builder.getPortfolio(),
					revisionDocuments);
			
			this.createHistoryWithDetails(builder.getPortfolio(), builder.getStep(), null,
					revisionDocumentHolder, null);
		}
	}

	protected List<WorkflRevsnDoc> buildRevisionDocuments(final List<DownloadRequestBuilder> builders,
			final Long certId, final Long pwsId, final RequestContext requestContext,
			final Connection connection) throws ConfigException, PortalException, SQLException {

		if (CollectionUtils.isEmpty(builders)) {
			return Collections.emptyList();
		}
		
		final SigAnnotation sealAnnotation = this.getSigAnnotation(4, requestContext, connection);
		final SigAnnotation signatureAnnotation = this.getSigAnnotation(6, requestContext, connection);
		final PDFAnnotationDataItem noAnnotationItem = new PDFAnnotationDataItem();
		noAnnotationItem.setPdfDisplayAnnotation(false);
		
		final Map stampItems = getStampItems();
		
		final List<SigningContext> signingContexts = new ArrayList<SigningContext>();
		
		for (final DownloadRequestBuilder builder : builders) {
			final List<WorkflDocument> documents = builder.getDocuments();
			
			// Builders without documents add no contexts; if none add any, storeSealedDocuments
			// throws because nothing was signed.
			if (CollectionUtils.isEmpty(documents)) {
				continue;
			}
			
			for (final WorkflDocument document : documents) {
				// Each document gets its own context, so the context order follows builder order,
				// then document order, matching the holder lists.
				final SigningContext signingContext = new SigningContext(builder.getPortfolio(),
						builder.getPortfolioId(), document);
				
				if (!StringUtils.isNotEmpty(document.getAnnotationData())) {
					signingContext.setAnnotations(Collections.singletonList(noAnnotationItem));
				} else {
					final List<PDFAnnotationDataItem> annotationItems = this.createAnnotationItems(document, null, null,
							null, true, sealAnnotation, signatureAnnotation, stampItems,
							builder.getConfId(), requestContext, connection);
					signingContext.setAnnotations(annotationItems);
				}
				
				signingContexts.add(signingContext);
			}
		}

		final SigningSessionHolder sessionHolder = this.signDocuments(signingContexts, certId, pwsId,
				true, false, SignatureMode.SEAL, false, requestContext, connection);
		return this.storeSealedDocuments(sessionHolder, signingContexts, requestContext, connection);
	}

	protected List<WorkflRevsnDoc> storeSealedDocuments(final SigningSessionHolder holder, final List<SigningContext> signingContexts,
			final RequestContext requestContext, final Connection connection) throws PortalException {
		
		// An empty result from signing is treated as a failure rather than an empty success, so
		// callers never get an empty list back from here.
		if (holder == null || CollectionUtils.isEmpty(holder.getRevisionDocs())) {
			throw new PortalException("Cannot store sealed documents. No documents were found.");
		}
		
		final RevsnDocDao revisionDocDao = new RevsnDocDao(requestContext, this.getDbConfig());

		// The holder's revision, signer-image and PDF-image lists are read by the same index, and
		// signingContexts is read by it too, so all four lists must be in the same order and at
		// least as long as getRevisionDocs().
		for (int index = 0; index < holder.getRevisionDocs().size(); index++) {
			final byte[] revisionContentData = (byte[]) holder.getSignerImages().get(index);
			final byte[] pdfData = (byte[]) holder.getPdfImages().get(index);
			final WorkflRevsnDoc revisionDocument = (WorkflRevsnDoc) holder.getRevisionDocs().get(index);
			
			final ContainerFactory containerFactory = (ContainerFactory) ContextHolder.getStorage();
			File revisionContentFile = null;
			File pdfDataFile = null;
			try {
				// Without a storage factory, both files stay null and the data is kept in memory
				// on the revision document.
				if (containerFactory != null) {
					revisionContentFile = containerFactory.newStorageFile();
					FileUtils.writeBytes(revisionContentFile, revisionContentData);

					pdfDataFile = containerFactory.newStorageFile();
					FileUtils.writeBytes(pdfDataFile, pdfData);
				}
			} catch (final Exception e) {
				throw new PortalException("Could not write the workflow end seal to a storage file: " + e.getMessage(), e);
			}
			
			// Exactly one of content and path is set. When a storage file was written, the bytes
			// are dropped from the record and only the absolute path is kept; otherwise the bytes
			// are stored inline.
			revisionDocument.setRevisionContent(revisionContentFile == null ? revisionContentData : null);
			revisionDocument.setRevisionContentPath(revisionContentFile == null ? null : revisionContentFile.getAbsolutePath());
			// The size is always taken from the byte array, so it is recorded even when the
			// content itself lives in a file.
			revisionDocument.setRevisionContentSize(Long.valueOf(revisionContentData.length));
			// document type 1 is replaced by 10 for the sealed revision
			revisionDocument.setDocumentType((signingContexts.get(index).getDocument().getDocumentType() != null
					&& signingContexts.get(index).getDocument().getDocumentType() != 1
					? signingContexts.get(index).getDocument().getDocumentType()
					: 10));

			// The PDF data follows the same rule as the revision content: inline bytes without a
			// storage factory, file path with one.
			revisionDocument.setPdfData(pdfDataFile == null ? pdfData : null);
			revisionDocument.setPdfDataPath(pdfDataFile == null ? null : pdfDataFile.getAbsolutePath());
			revisionDocument.setPdfDataSize(Long.valueOf(pdfData.length));

			final WorkflPortfolio portfolio = signingContexts.get(index).getPortfolio();
			revisionDocument.setConfId(BaseDao.getConfId(portfolio));
			revisionDocument.setCreatedBy(portfolio.getCreatedBy());
			revisionDocument.setPortfolioId(signingContexts.get(index).getPortfolioId());

			try {
				revisionDocDao.insert(revisionDocument, connection);
			} catch (final Exception e) {
				throw this.wrapException(
						"Cannot store document with name '" + revisionDocument.getName() + "' in revision table.", e);
			}
		}
		return holder.getRevisionDocs();
	}

	protected int getWorkflowAction(final WorkflPortfolio portfolio, final WorkflowConf conf)
			throws PortalException {

		// The action is read from the request parameter first and falls back to the URL parameter;
		// a missing value gives status 400.
		String actionAsString = this.getParameter("action", "workflowaction");

		if (StringUtils.isEmpty(actionAsString)) {
			actionAsString = this.getUrlParameter("WorkflowAction");

			if (StringUtils.isEmpty(actionAsString)) {
				throw new PortalException("Did not send the workflow action type neither as parameter nor in url to set the signature type for portfolio with ID '" + portfolio.getId() + "'.", 400);
			}
		}
	
		// A non-numeric action makes parseInt throw NumberFormatException, which is not turned
		// into a PortalException here.
		final int action = Integer.parseInt(actionAsString);
	
		// A disallowed action is rejected with status 493.
		if (!conf.isActionAllowed(action)) {
			throw new PortalException("Cannot sign documents. The action '" + AnnotationTypeUtil.getActionName(action) + "' is not allowed by workflow config.", 493);
		}
	
		return action;
	}
	
	protected WorkflowHistory createHistory(final WorkflPortfolio portfolio, final WorkflPfStep step,
			final PortfolioStatus portfolioStatus) throws ConfigException, SQLException, PortalException {

		return ServiceLocator.getInstance().getHistoryService().addHistory(portfolio, step, portfolioStatus, this.getSession().getUserId(), this.getClientInfo());
	}
	
	protected WorkflowHistory createHistoryWithId(final WorkflPortfolio portfolio, final WorkflPfStep step,
			final PortfolioStatus portfolioStatus, final Integer action) throws ConfigException, SQLException, PortalException {
		
		return ServiceLocator.getInstance().getHistoryService().addHistoryWithAction(portfolio, step, portfolioStatus, action, this.getSession().getUserId(), this.getClientInfo());
	}
	
	protected WorkflowHistory createHistoryWithDetails(final WorkflPortfolio portfolio, final WorkflPfStep step, final HistoryDetails details,
			final PortfolioStatus portfolioStatus, final Integer action) throws ConfigException, SQLException, PortalException {
		
		return ServiceLocator.getInstance().getHistoryService().addHistoryWithDetails(portfolio, step, details, portfolioStatus, action, this.getSession().getUserId(), this.getClientInfo());
	}
	

	/**
	 * Waits for the virus scan, then either deletes the portfolio or starts it, all in its own
	 * request context and transaction.
	 */
	class VirusScanWaitThread implements Runnable {

		private WorkflPortfolio portfolio;
		private WorkflPfStep step;
		private List<WorkflDocument> documents;
		private long waitMillis;

		VirusScanWaitThread(final WorkflPortfolio portfolio, final WorkflPfStep step, final List<WorkflDocument> docs,
				final long waitMillis) {

			this.portfolio = portfolio;
			this.step = step;
			this.documents = docs;
			this.waitMillis = waitMillis;
		}

		@Override
		public void run() {
			// An interrupt does not stop the thread; the document check and the start still run.
			try {
				waitForVirusScan(waitMillis, documents);
			} catch (final InterruptedException e) {
				Log.warn("The thread to start the workflow portfolio "
						+ portfolio.getId() + " has been interrupted while waiting for the virus scan. Hence, the workflow will be started too early. " + e.getMessage());
			}

			final RequestContext requestContext = RequestContext.create();
			java.sql.Connection connection = null;

			try {
				connection = requestContext.getConnection();
				Log.debug("The wait time for the virus scanner on the workflow portfolio "
						+ portfolio.getId() + " is up. Will check if the virus scanner has deleted any uploaded documents.");
				// The next step is loaded from the portfolio's current step id in both branches,
				// so deletion and start use the same step.
				final boolean hasChangedDocs = hasRemovedDocuments(portfolio.getId(), requestContext, connection);
				final WorkflPfStep nextStep = loadStep(portfolio.getCurrentStepId(), requestContext, connection);

				if (hasChangedDocs) {
					Log.info("The workflow portfolio "
							+ portfolio.getId() + " will be deleted since at least one of its documents has apparently been removed by the virus scanner.");
					// Status 25 and the reason text mark the deletion as caused by the virus
					// scanner.
					final PortfolioDeletion deleteManager = new PortfolioDeletion(portfolio, 25, "The external virus scan has deleted documents of the portfolio.");

					final ServiceLocator locator = ServiceLocator.getInstance();
					locator.getDeletionService().deletePortfolio(portfolio, nextStep, deleteManager,
							AbstractPortfolioWorkflowBuilder.this::cleanUpPortfolio);
				} else {
					Log.info("The workflow portfolio " + portfolio.getId()
							+ " will be started since the configured " + (this.waitMillis / 1000) + " seconds waiting time for the virus scanner are up and no file has been removed by the virus scanner.");

					// A failed form update is only logged, and the workflow is still started with
					// the old documents.
					try {
						ServiceLocator.getInstance().getFormService().updateToCurrentForm(portfolio);
					} catch (final PdfException | ParseException | IOException | QueryException e) {
						Log.error(e, "Cannot update workflow documents to current form for portfolio '"
								+ portfolio.getName()
								+ "' before starting workflow.");
					}

					final PortfolioStatus startedStatus = PortfolioStatus.create(portfolio,
							2, "Started since the configured " + (this.waitMillis / 1000)
							+ " seconds waiting time for the virus scanner are up and no file has been removed by the virus scanner.");

					updatePortfolioStatus(portfolio, nextStep.getId(), startedStatus,
							requestContext, connection);
					createHistory(portfolio, nextStep, startedStatus);
					// Signers are informed for the step given to the constructor, while the status
					// and history use the freshly loaded step.
					informStepSigners(portfolio, this.step, true,
							requestContext, connection);
					
					final ServiceLocator locator = ServiceLocator.getInstance();
					// The notification queue is woken before the commit below, so it may run
					// before the new status is visible.
					locator.getNotificationQueue().wakeUp();
				}
				
				// The commit covers either the deletion or the start, including status, history
				// and signer notification.
				requestContext.commit(connection);
			} catch (final Exception e) {
				// Any failure rolls back the whole transaction, and the portfolio is neither
				// deleted nor started.
				requestContext.rollback(connection,
						"Error in thread to inform workflow step signers after the virus scan", e);
				return;
			} finally {
				// The connection is released on every path, including after a rollback.
				requestContext.release(connection);
			}
		}

	}

}
