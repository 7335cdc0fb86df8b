package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

/**
 * Abstract base class for all building workflow portfolios.
 */
public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {



    /**
     * Calls all defined closures and informs possible participants (like
     * workflow starter) about the final status of the workflow.
     * 
     * @param finishedPortfolios list of finished portfolios
     * @param context
     * @param connection
     * @throws SQLException
     * @throws ConfigException
     * @throws PortalException
     */
    protected void callClosures(@NotNull List<FinishedPortfolio> finishedPortfolios, RequestContext context, Connection connection)
            throws SQLException, ConfigException, PortalException {

        Objects.requireNonNull(finishedPortfolios, "Cannot call closures. List of finished portfolios must not be null.");

        // The configuration is loaded once for the whole list, so every portfolio in the loop is
        // handled with the same settings.
        WorkflowConf wflConf = loadWorkflowConf(getWorkflowKey(), context, connection);
        ClosureCaller closureCaller = new ClosureCaller(context, getContext());

        for (FinishedPortfolio finishedPortfolio : finishedPortfolios) {

            WorkflPortfolio portfolio = finishedPortfolio.getPortfolio();
            WorkflPfStep step = finishedPortfolio.getStep();
            PortfolioStatus pfStatus = finishedPortfolio.getStatus();
            int status = pfStatus.getCode();
            List closures = null;
            
            // Closures are only called when the workflow configuration enables them. Otherwise the
            // closures list stays null, which also suppresses the closure mail below.
            if (BeanMapper.isTrue(wflConf.getClosuresAllowed()))
            {
                Boolean success = Boolean.FALSE;
                Boolean failed = Boolean.FALSE;
                // Only these status codes set the success or failed flag. Any other code passes
                // both as false to the closure caller.
                switch(status) {
                case 5:
                case 8:
                case 9:
                case 25:
                case 41:
                    success = Boolean.TRUE;
                    break;
                case 4:
                case 33:
                case 19:
                    failed = Boolean.TRUE;
                    break;
                default:
                    break;
                }
    
                Log.info("Call closures for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '" + PortfolioTypeUtils.statusName(status)
                        + "'.");
    
                closures = closureCaller.findClosures(portfolio.getId(), success, failed, connection);
                if (closures.isEmpty()) {
                    Log.debug("No closures defined for for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '"
                            + PortfolioTypeUtils.statusName(status) + "'.");
                }
            }
            else
            {
                Log.info("Closures have been disable in the workflow configuration. No closures will be called for workflow portfolio status '"
                        + PortfolioTypeUtils.statusName(status) + "'.");
            }

            // A new mailer is created for each portfolio, but all of them share the workflow
            // configuration loaded once before the loop.
            WorkflowMailer mailer = new WorkflowMailer(wflConf, this.accessChecker);
            // A closure mail is only sent when closures were enabled and at least one closure was
            // returned; a null or empty list sends nothing.
            if (CollectionUtils.isNotEmpty(closures)) {
                // call closures:
                MailSenderTask mst = mailer.closureTask(closures, pfStatus, portfolio, step);
                runTask(mst);
            }
            // no notification in case of direct signature:
            if (!BeanMapper.isTrue(portfolio.getDirectSignature())) {
                MailSenderTask mst = mailer.portfolioStatusTask(portfolio, step, pfStatus);
                runTask(mst);
            } else {
                Log.debug("Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
            }
        }
    }

    /**
     * Informs the step signers of the current step. The signers will not
     * be informed if the portfolio is a direct signature.
     * 
     * @param portfolio {@link WorkflPortfolio}
     * @param step current {@link WorkflPfStep}
     * @param isFirstStep true if it is the first step.
     * @param request
     * @param connection
     * @throws ConfigException
     * @throws PortalException
     * @throws SQLException
     */
    protected void informStepSigners(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, boolean isFirstStep, RequestContext request, Connection connection)
            throws ConfigException, PortalException, SQLException {

        Objects.requireNonNull(portfolio, "Cannot inform WflPfStepSigner about current step. Given WorkflPortfolio must not be null.");
        Objects.requireNonNull(step, "Cannot inform WflPfStepSigner about current step. Given WorkflPfStep must not be null.");

        // Direct signatures never trigger step notifications; this check comes before any signer
        // loading.
        if (BeanMapper.isTrue(portfolio.getDirectSignature())) {
            Log.debug("Will not inform StepSigner, since it's a direct signature.");
            return;
        }

        List<? extends WorkflStepSigner> signers;

        // in case steps are switched off:
        if (BeanMapper.isFlagSet(portfolio.getOrdered())) {
            if (!isFirstStep) {
                Log.debug("Steps are unordered. Will not inform StepSigners, as they were already informed at workflow start.");
                return;
            }
            // load all signers in workflow:
            signers = new StepSignerLoader(request, getContext()).findByPortfolio(portfolio.getId(), connection);
            // An empty signer list is treated as a server error (500) and not as "nothing to
            // notify".
            if (signers.isEmpty()) {
                throw new PortalException("Cannot inform WflPfStepSigner about current step. Portfolio with ID '" + portfolio.getId() + "' does not have any signers.",
                        500);
            }
        }
        // default:
        else {
            signers = getStepSigners(step, portfolio.getId(), request, connection);
            if (signers.isEmpty()) {
                throw new PortalException("Cannot inform WflPfStepSigner about current step. WorkflPfStep with ID '" + step.getId() + "' does not have any associated signers.",
                        500);
            }
        }

        // Signers flagged as step signers take precedence. Only when none are flagged are all
        // loaded signers used.
        List<WorkflStepSigner> stepSigners = signers.stream().filter((sgnr) -> sgnr.isStepSigner()).collect(Collectors.toList());

        List<? extends WorkflStepSigner> signersToNotifyOf = !stepSigners.isEmpty() ? stepSigners : signers;

        // Signers with notifications disabled are dropped here. If all of them are disabled, an
        // empty list is still passed on to sendNotifications.
        List<NotificationItem> stepSignerNots = signersToNotifyOf.stream().filter((signer) -> signer.isNotificationEnabled())
                .map((signer) -> new WorkflowSignerNotification(signer, portfolio)).collect(Collectors.toList());

        sendNotifications(stepSignerNots, request, connection);
    }

    /**
     * Informs the signers of the given step.
     * 
     * @param step
     * @param context
     * @param connection
     * @throws ConfigException
     */
    protected void informSigners(WorkflPfStep step, RequestContext context, Connection connection) throws ConfigException {
        try {
            WorkflPortfolio workflPortfolio = loadPortfolio(step.getPortfolioId(), context, connection);

            List<WflPfStepSigner> signers = getStepSigners(step, workflPortfolio.getId(), context, connection);

            // Unlike informStepSigners, this path reports a step without signers as a
            // ConfigException.
            if (signers.isEmpty()) {
                throw new ConfigException("Error while informing signers of workflow portfolio step " + step.getId() + " no signers in step");
            }

            List<NotificationItem> stepSignerNots = new ArrayList<>();

            for (WflPfStepSigner signerItem : signers) {
                if (signerItem.isToBeInformed())
                    stepSignerNots.add(new StepSignerNotification(signerItem, workflPortfolio));
            }

            sendNotifications(stepSignerNots, context, connection);

            // The status is only set after the notifications were handed to the mailer task
            // without an exception.
            statusMap.put("status", "informed");

        } catch (SQLException | PortalException e) {
            throw new ConfigException("Error while informing participants of WorkflPortfolio for workflowPortfolioId " + step.getPortfolioId() + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Loads the workflow configuration on every call and hands all notifications to a single mail
     * sender task.
     */
    protected void sendNotifications(List<NotificationItem> notifications, RequestContext context, Connection connection) throws ConfigException, SQLException, PortalException {
        WorkflowConf wflConf = loadWorkflowConf(getWorkflowKey(), context, connection);

        WorkflowMailer mailer = new WorkflowMailer(wflConf, this.accessChecker);

        MailSenderTask mst = mailer.signerNotificationTask(notifications);

        runTask(mst);
    }

    /**
     * Builds the annotation items for one document, in this order of precedence: the document's
     * own annotation data, then signature positions given for this document, then the default
     * positions from the workflow configuration. An empty result means no visible annotation is
     * configured.
     */
    protected List<PDFAnnotationDataItem> createAnnotationItems(WorkflDocument document, List<Map<String, Object>> signaturePositions, Boolean displayAnnotation,
            String contactInfo,
            boolean loadGlobalKeywords, SigAnnotation sigAnno, SigAnnotation sigAnnoPressToSign, Map<String, Object> dynSigInfoPropsApi, Long wflPortfolioId,
            RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException {
        if (StringUtils.isNullOrEmpty(document.getAnnotationData())) {
            // This path returns exactly one item and ignores any signature positions.
            PDFAnnotationDataItem pdfad = parseAnnotationItem(document.getAnnotationData(), dynSigInfoPropsApi);
            pdfad = completeAnnotationItem(pdfad, sigAnno, sigAnnoPressToSign, null, false, dynSigInfoPropsApi, wflPortfolioId, context, connection);
            if (contactInfo != null) {
                pdfad.setPdfSigContactInfo(contactInfo);
            }
            return CollectionUtils.asList(new PDFAnnotationDataItem[]{pdfad});
        }
       
        List<PDFAnnotationDataItem> res = new ArrayList<>();

        // annotation data is given in signature position:
        if (CollectionUtils.isNotEmpty(signaturePositions)) {
            for (Map<String, Object> sp : signaturePositions) {
                // position for another document - ignore it unless flagged "signinstack"
                String docName = ParamUtils.getParam(sp, new String[]{"docname"});
                // A position whose document name differs is only used when it is flagged
                // "signinstack"; all other positions are skipped with an error log.
                if (!document.getName().equals(docName) && !ParamUtils.isFlagSet(sp, "signinstack")) {
                    Log.error("Ignoring document " + document.getName() + " when processing signature position for document " + docName);
                    continue;
                }
                PDFAnnotationDataItem pdfad = createSignatureAnnotation(sp, sigAnno, context, connection, document);
                if (pdfad != null) {
                    // override displayAnnot setting?
                    if (displayAnnotation != null) {
                        pdfad.setPdfDisplayAnnotation(displayAnnotation);
                    }
                    // fill with values from db if not present:
                    pdfad = completeAnnotationItem(pdfad, sigAnno, sigAnnoPressToSign, null, false, dynSigInfoPropsApi, wflPortfolioId, context, connection);
                    if (contactInfo != null) {
                        pdfad.setPdfSigContactInfo(contactInfo);
                    }
                    res.add(pdfad);
                } else {
                    Log.error("No signature annotation position was given for the document " + document.getName());
                }
            }
        }

        // Explicit positions that yielded at least one item win, and the configured defaults are
        // not consulted.
        if (CollectionUtils.isNotEmpty(res)) {
            return res;
        }

        WorkflowConf wflConf = loadWorkflowConf(this.getWorkflowKey(), context, connection);

        // For sealed documents, the configuration can suppress annotations entirely. The empty
        // list is returned before the default positions are loaded.
        if (DocumentChecks.isSealedDocument(document) && BeanMapper.isTrue(wflConf.getSkipAnnotationForSealedDocs())) {
            return new ArrayList<>();
        }


        // position from settings?
        // set default position?
        List<Map<String, Object>> positions = null;

        // Each default auto signature is wrapped in a map shaped like a signature position, bound
        // to this document's name and marked as a global keyword, so createSignatureAnnotation can
        // handle both kinds alike.
        if (wflConf.isDefaultSigPositionEnabled()) {
            List defaultPositions;
            defaultPositions = new AutoSignatureLoader(context, getContext()).loadAutoSignatures(loadGlobalKeywords, this.getWorkflowKey(), connection);

            if (CollectionUtils.isNotEmpty(defaultPositions)) {
                positions = new ArrayList<>(defaultPositions.size());
                List<Map<String, Object>> aspList =  AutoSignatureLoader.entries(defaultPositions);
               for (Map<String, Object> asp : aspList) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("autosignature", asp);
                    map.put("docname", document.getName());
                    map.put("globalkeyword", Boolean.TRUE);
                    positions.add(map);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(positions)) {
            for (Map<String, Object> sp : positions) {
                PDFAnnotationDataItem pdfad = createSignatureAnnotation(sp, sigAnno, context, connection, document);

                if (pdfad != null) {
                    // fill with values from db if not present:
                    PDFAnnotationDataItem completed = completeAnnotationItem(pdfad, sigAnno, sigAnnoPressToSign, null, false, dynSigInfoPropsApi, wflPortfolioId, context, connection);

                    // override displayAnnot setting?
                    if (null != displayAnnotation) {
                        completed.setPdfDisplayAnnotation(displayAnnotation);
                    } else {
                        String kw = pdfad.getSigPosKeyword();

                        // A default position without a keyword ends the loop at once. Only this
                        // single, always visible item is returned, and any items already collected
                        // are discarded.
                        if (StringUtils.isNullOrEmpty(kw)) {
                            // always set annotation visible
                            completed.setPdfDisplayAnnotation(true);
                            return CollectionUtils.asList(new PDFAnnotationDataItem[]{completed});
                        } else {
                            // Keyword-based defaults are shown only when the configuration enables
                            // the display of keyword annotations.
                            completed.setPdfDisplayAnnotation(BeanMapper.isTrue(wflConf.getDisplayKeywordAnnotation()));
                        }
                    }
                    if (contactInfo != null) {
                        completed.setPdfSigContactInfo(contactInfo);
                    }
                    res.add(completed);
                } else {
                    Log.error("No signature annotation position was given for the document " + document.getName());
                }
            }
        }

        return res;
    }

    /**
     * Creates the webrun file for SecSigner.
     * 
     * @param documentUrls URLs of the documents to be signed
     * @param annotations optional annotation configurations or null
     * @param postUrl URL the signed data is posted to
     * @param createTsp value of the createtsp post parameter
     * @return created file
     */
    protected DocumentContent createWebrunFile(Set<String> documentUrls, List<PDFAnnotationDataItem> annotations, String postUrl, boolean createTsp) {
        // An empty or null set is rejected here with a NullPointerException, the same exception
        // type that the requireNonNull check below uses for a null post URL.
        if (CollectionUtils.isEmpty(documentUrls)) {
            throw new NullPointerException("documentUrls is empty when creating the webrun file for SecSigner start.");
        }
        Objects.requireNonNull(postUrl, "postUrl is null when creating the webrun file for SecSigner start.");

        StringBuilder sb = new StringBuilder();
        int documentCount = 0;
        for (String documentUrl : documentUrls) {
            // Every entry is one "-Key value" line ending in CRLF, and each per-document key
            // carries the running index as a suffix. For example, the third URL yields
            // "-DocumentURL.2 <url>".
            sb.append("-DocumentURL." + documentCount + " " + documentUrl + "\r\n");
            // An annotation is paired with a document only by iteration position, so the order of
            // the set's iterator decides which annotation goes with which URL. Documents beyond
            // the end of the annotation list get only a DocumentURL line, and a null list gives no
            // annotation lines at all.
            if (null != annotations && annotations.size() > documentCount) {
                PDFAnnotationDataItem annotation = annotations.get(documentCount);
                sb.append("-PDFAnnotation.displayAnnotation." + documentCount + " " + (annotation.getPdfDisplayAnnotation() ? "on" : "off") + "\r\n");
                sb.append(
                        "-PDFAnnotation.transparentBackground." + documentCount + " " + (annotation.getPdfTransparentBackground() ? "on" : "off") + "\r\n");
                String reason = annotation.getPdfSigReason();
                if (null != reason && !reason.isEmpty()) {
                    sb.append("-PDFAnnotation.reasonBase64." + documentCount + " " + Base64Codec.encode(reason) + "\r\n");
                }
                String contactInfo = annotation.getPdfSigContactInfo();
                if (null != contactInfo && !contactInfo.isEmpty()) {
                    sb.append("-PDFAnnotation.contactInfoBase64." + documentCount + " " + Base64Codec.encode(contactInfo) + "\r\n");
                }                
                String userInitial = annotation.getPdfSigUserInitial();
                if (null != userInitial && !userInitial.isEmpty()) {
                    sb.append("-PDFAnnotation.userInitialBase64." + documentCount + " " + Base64Codec.encode(userInitial) + "\r\n");
                }
                String nameAddition = annotation.getProcurationSignerNameAddition();
                if (null != nameAddition && !nameAddition.isEmpty()) {
                  sb.append("-PDFAnnotation.procurationNameAdditionBase64." + documentCount + " " + Base64Codec.encode(nameAddition) + "\r\n");
                }                
                sb.append("-PDFAnnotation.showdate." + documentCount + " " + (annotation.getPdfSigShowDate() ? "on" : "off") + "\r\n");
                sb.append("-PDFAnnotation.showtime." + documentCount + " " + (annotation.getPdfSigShowTime() ? "on" : "off") + "\r\n");
                sb.append("-PDFAnnotation.showContactInfo." + documentCount + " " + (annotation.getPdfSigShowContactInfo() ? "on" : "off") + "\r\n");
                sb.append("-PDFAnnotation.contactInfoType." + documentCount + " " + annotation.getPdfSigAnnotContactInfoTypeId() + "\r\n");
                String description = annotation.getPdfSigDescription();
                if (null != description && !description.isEmpty()) {
                    sb.append("-PDFAnnotation.sigDescriptionBase64." + documentCount + " " + Base64Codec.encode(description) + "\r\n");
                }
                String location = annotation.getPdfSigLocation();
                if (null != location && !location.isEmpty()) {
                    sb.append("-PDFAnnotation.locationBase64." + documentCount + " " + Base64Codec.encode(location) + "\r\n");
                }
                sb.append("-PDFAnnotation.position." + documentCount + " " + annotation.getPdfSigPosition() + "\r\n");
                int[] signaturePositionArray = annotation.getPdfSigPositionArray();
                if (null != signaturePositionArray) {
                    // Only arrays of exactly three values, read as page, x and y, are written. Any
                    // other length is logged and skipped, so the file is still produced, just
                    // without an explicit position for this document.
                    if (signaturePositionArray.length != 3) {
                        Log.warn("Cannot put the PDF signature position array into the SecSigner webrun file since it has the illegal length "
                                + signaturePositionArray.length);
                    } else {
                        sb.append("-PDFAnnotation.sigPositionArray." + documentCount + ".page " + signaturePositionArray[0] + "\r\n");
                        sb.append("-PDFAnnotation.sigPositionArray." + documentCount + ".x " + signaturePositionArray[1] + "\r\n");
                        sb.append("-PDFAnnotation.sigPositionArray." + documentCount + ".y " + signaturePositionArray[2] + "\r\n");                        
                    }
                }
                sb.append("-PDFAnnotation.width." + documentCount + " " + annotation.getPdfSigWidth() + "\r\n");
                sb.append("-PDFAnnotation.height." + documentCount + " " + annotation.getPdfSigHeight() + "\r\n");
                sb.append("-PDFAnnotation.sigPadding." + documentCount + " " + annotation.getPdfSigPadding() + "\r\n");
                sb.append("-PDFAnnotation.sigPaddingLeft." + documentCount + " " + annotation.getPaddingLeft() + "\r\n");
                sb.append("-PDFAnnotation.sigPaddingTop." + documentCount + " " + annotation.getPaddingTop() + "\r\n");
                sb.append("-PDFAnnotation.sigPaddingRight." + documentCount + " " + annotation.getPaddingRight() + "\r\n");
                sb.append("-PDFAnnotation.sigPaddingBottom." + documentCount + " " + annotation.getPaddingBottom() + "\r\n");
                sb.append(
                        "-PDFAnnotation.scaleSigAnnotationElements." + documentCount + " " + (annotation.isPdfSigScaleAnnotElements() ? "on" : "off") + "\r\n");
                String sigPositionInFormFieldName = annotation.getPdfSigPositionInFormField();
                // Unlike the other text fields, this one is written even when it is an empty
                // string; only null suppresses the line.
                if (null != sigPositionInFormFieldName) {
                    sb.append("-PDFAnnotation.sigPositionInFormFieldNameBase64." + documentCount + " " + Base64Codec.encode(sigPositionInFormFieldName) + "\r\n");
                }
                String sigPositionInOutlineName = annotation.getPdfSigPositionInOutlineName();
                // As with the form field name, an empty outline name is still written, and only
                // null is skipped.
                if (null != sigPositionInOutlineName) {
                    sb.append("-PDFAnnotation.sigPositionInOutlineNameBase64." + documentCount + " " + Base64Codec.encode(sigPositionInOutlineName) + "\r\n");
                }
                sb.append("-PDFAnnotation.fontSize." + documentCount + " " + annotation.getPdfSigFontSize() + "\r\n");
                sb.append("-PDFAnnotation.initialFontSize." + documentCount + " " + annotation.getPdfSigInitialFontSize() + "\r\n");
                sb.append(
                        "-PDFAnnotation.initialHandwritingFontface." + documentCount + " "
                                + (annotation.isPdfSigInitialHandwritingFontFace() ? "on" : "off") + "\r\n");
                sb.append("-PDFAnnotation.sigAnnotationLabels." + documentCount + " " + (annotation.isPdfSigAnnotLabels() ? "on" : "off") + "\r\n");
                byte[] signerIcon = annotation.getPdfSignatureSignerIcon();
                if (null != signerIcon && signerIcon.length > 0) {
                    sb.append("-PDFAnnotation.signerIconBase64." + documentCount + " " + Base64Codec.encode(signerIcon) + "\r\n");
                }
                sb.append("-PDFAnnotation.showSignerIcon." + documentCount + " " + (annotation.isPdfShowSignerIcon() ? "on" : "off") + "\r\n");
                sb.append(
                        "-PDFAnnotation.showSignerIconAsHighAsAnnotation." + documentCount + " " + (annotation.isPdfShowSignerIconAsHighAsAnnotation() ? "on" : "off")
                                + "\r\n");
                byte[] image = annotation.getPdfSigBackgroundImage();
                if (null != image && image.length > 0) {
                    sb.append("-PDFAnnotation.imageBase64." + documentCount + " " + Base64Codec.encode(image) + "\r\n");
                }
                byte[] userSignature = annotation.getPdfSigUserSignatureImage();
                if (null != userSignature && userSignature.length > 0) {
                    sb.append("-PDFAnnotation.userSigImageBase64." + documentCount + " " + Base64Codec.encode(userSignature) + "\r\n");
                }
                sb.append(
                        "-PDFAnnotation.userSigImageAsBackgroundImage." + documentCount + " " + (annotation.isPdfSigUserSignatureImageAsBackgroundImage() ? "on"
                                : "off") + "\r\n");
                sb.append("-PDFAnnotation.sigBackgroundImageTextOverlay." + documentCount + " "
                        + (annotation.isPdfSigBackgroundImageTextOverlay() ? "on" : "off") + "\r\n");
                float[] fontColor = annotation.getPdfSigFontColor();
                if (null != fontColor) {
                    // Colors must have exactly three components, read as r, g and b. A wrong
                    // length is logged and that color is omitted, rather than failing the whole
                    // file.
                    if (fontColor.length != 3) {
                        Log.warn("Cannot put the PDF signature font color array into the SecSigner webrun file since it has the illegal length "
                                + fontColor.length);
                    } else {
                        sb.append("-PDFAnnotation.sigFontColor." + documentCount + ".r " + fontColor[0] + "\r\n");
                        sb.append("-PDFAnnotation.sigFontColor." + documentCount + ".g " + fontColor[1] + "\r\n");
                        sb.append("-PDFAnnotation.sigFontColor." + documentCount + ".b " + fontColor[2] + "\r\n");                        
                    }
                }
                float[] backgroundColor = annotation.getPdfSigBackgroundColor();
                if (null != backgroundColor) {
                    if (backgroundColor.length != 3) {
                        Log.warn("Cannot put the PDF signature background color array into the SecSigner webrun file since it has the illegal length "
                                + backgroundColor.length);
                    } else {
                        sb.append("-PDFAnnotation.sigBackgroundColor." + documentCount + ".r " + backgroundColor[0] + "\r\n");
                        sb.append("-PDFAnnotation.sigBackgroundColor." + documentCount + ".g " + backgroundColor[1] + "\r\n");
                        sb.append("-PDFAnnotation.sigBackgroundColor." + documentCount + ".b " + backgroundColor[2] + "\r\n");                        
                    }
                }
                sb.append("-PDFAnnotation.sigPositionOnPage." + documentCount + " " + annotation.getPdfSignaturePositionOnPage() + "\r\n");
                sb.append(
                        "-PDFAnnotation.sigPositionUsesPercent." + documentCount + " " + (annotation.isPdfSignaturePositionUsesPercent() ? "on" : "off") + "\r\n");
                String signaturePositionKeyword = annotation.getSigPosKeyword();
                if (null != signaturePositionKeyword && !signaturePositionKeyword.isEmpty()) {
                    sb.append("-PDFAnnotation.sigPositionKeywordBase64." + documentCount + " " + Base64Codec.encode(signaturePositionKeyword) + "\r\n");
                }
                sb.append("-PDFAnnotation.sigPositionAlignment." + documentCount + " " + annotation.getSigPosAlignment() + "\r\n");
                sb.append("-PDFAnnotation.estimatedAnnotationSize." + documentCount + " " + annotation.getEstimatedAnnotSize() + "\r\n");
            }
            // The index is incremented for every document, including those without an annotation,
            // so the suffixes stay aligned with the DocumentURL lines.
            ++documentCount;
        }
        sb.append("-welroren.secsigner.allowpdfannotationdataediting off\r\n");
        // The remaining lines are fixed SecSigner options: annotation editing is disabled, signed
        // data is not posted but the file name is, and signing is committed automatically.
        sb.append("-SignatureFormatType 3\r\n");
        sb.append("-PostURL " + postUrl + "\r\n");
        sb.append("-PostSignedData off\r\n");
        sb.append("-PostFileName on\r\n");
        // This names the post parameters that SecSigner sends back. Both names must match the
        // "-X-CSRF-token" and "-createtsp" lines that follow.
        sb.append("-PostParams X-CSRF-token,createtsp\r\n");
        // The CSRF token of the current access checker is embedded, so the file is only usable
        // within the session that produced it.
        sb.append("-X-CSRF-token " + this.accessChecker.getCsrfToken() + "\r\n");
        sb.append("-createtsp " + createTsp + "\r\n");
        sb.append("-welroren.secsigner.autocommit on\r\n");

        // The whole file is encoded as UTF-8 bytes, so any non-ASCII text written in plain form,
        // such as document URLs or the post URL, reaches SecSigner in UTF-8, while free-text
        // annotation fields are already Base64 encoded above.
        return new DocumentContent(sb.toString().getBytes(StandardCharsets.UTF_8), "sig-portal.secsignerwr");
    }
}
