package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;

public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {

  /**
   * Processes the uploaded documents, pairs documents with their detached signatures and creates the WorkflDocument entries.
   */
  protected Map<String, Object> createPortfolioDocuments(final Long workflowid, final Long optionalPortfolioId, final Long templateContextId, final Long templateContextId2, Long templateContextId3, final List<DocumentContent> docList,
    final Map<String, String> filenamesForPortfolio, final RequestContext requestContext, final Connection con)
    throws PortalException, ConfigException, SQLException {

    final Map<String, Object> documentIds = new HashMap<>();
    if (CollectionUtils.isEmpty(docList)) {
      Log.info("Cannot create workflow documents and add to portfolio. File list is null.");
      return documentIds;
    }

    final WorkflowConf config = loadWorkflowConf(getOrgId(), requestContext, con);
    // Decryption runs before pairing and conversion, because both read the document data.
    if (config.isEnabled("decrypt_purview_pdfs")) {
      decryptDocuments(docList, requestContext);
    }

    final WorkflDocumentDao2 docDao = new WorkflDocumentDao2(requestContext, getServices());

    Long portfolioId = optionalPortfolioId;
    final List<Long> wfdocids = new ArrayList<>(docList.size());
    final List<Object> documentInfoList = new LinkedList<>();
    final Map<String, String> portfolioMap;
    if (filenamesForPortfolio != null) {
      // This check runs before any portfolio or document is created, so invalid mappings fail
      // without side effects.
      checkFilenamesForPortfolio(filenamesForPortfolio, docList, requestContext, con);
      portfolioMap = filenamesForPortfolio;
    }
    else {
      portfolioMap = Collections.emptyMap();
    }

    // create workflow portfolio if optionalPortfolioId == null
    WorkflPortfolio wfportfolio;
    if (portfolioId == null) {
      final String portfolioName = generateWorkflowName(null, requestContext, con);
      wfportfolio = createPortfolio(portfolioName, templateContextId, templateContextId2, getDefaultOwnerId(), getOrgId(), requestContext, con);
      portfolioId = wfportfolio.getId();
    }
    else {
      // load the existing portfolio
      wfportfolio = loadPortfolio(portfolioId, requestContext, con);
    }
    // This event is recorded before the count limit is checked, so it is logged even when the
    // upload is later rejected.
    recordPortfolioEvent(wfportfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument", false, true, requestContext, con);

    // check workflow document count
    if (workflowid != null) {
      final Workflow workflow = loadWorkflow(workflowid, requestContext, con);
      final long documentCount = docDao.countDocuments(portfolioId, con);
      // The name is misleading: this is the total the portfolio would hold after the upload, which
      // is existing plus new.
      final long minDocumentCount = docList.size() + documentCount;

      if (workflow.getMinDocuments() != null) {
        final long minReqDocCount = workflow.getMinDocuments().intValue();
      }

      if (workflow.getMaxDocuments() != null) {
        final long maxReqDocCount = workflow.getMaxDocuments().intValue();

        // A maximum of zero or less means no limit. For example, with a max of 5, 3 stored and 3
        // uploaded documents, 6 > 5 is rejected before anything is created.
        if (maxReqDocCount > 0 && maxReqDocCount < minDocumentCount) {
          throw new PortalException(
            "Cannot process uploaded documents. To many documents uploaded or already in the portfolio. Max " + maxReqDocCount + " documents allowed.", 400);
        }
      }
    }

    final List<DocumentContent> dcorWithoutSignature = new ArrayList<>();
    final Map<String, LinkedList<Pair<DocumentContent, DocumentContent>>> nameDocumentContentMap = new LinkedHashMap<>();
    // Entries with a blank name or no data are set aside and later treated as signatures to be
    // matched. Entries with both a name and data are grouped by name in upload order, each
    // starting without a signature.
    for (final DocumentContent dc : docList) {
      if (CssEscaper.isBlank(dc.getName()) || StringUtils.isEmpty(dc.getData())) {
        dcorWithoutSignature.add(dc);
      }
      else {
        nameDocumentContentMap.computeIfAbsent(dc.getName(), s -> new LinkedList<>()).add(Pair.of(dc, null));
      }
    }

    // assign the remaining entries as signatures to the documents of the same name
    if (!dcorWithoutSignature.isEmpty()) {
      for (DocumentContent signature : dcorWithoutSignature) {

        // The lookup key is the normalized name, but unmatched signatures are stored under the raw
        // name, so a name that differs only by normalization is kept as its own entry.
        final LinkedList<Pair<DocumentContent, DocumentContent>> nameExists = nameDocumentContentMap.get(CssEscaper.normalize(signature.getName()));
        if (nameExists == null || nameExists.isEmpty()) {
          nameDocumentContentMap.computeIfAbsent(signature.getName(), s -> new LinkedList<>()).add(Pair.of(null, signature));
        }
        else {
          // With exactly one same-named document, the signature is attached without any
          // cryptographic check. Only when several documents share the name is each one verified
          // against the signature.
          if (1 == nameExists.size()) {
            nameExists.getFirst().setValue(signature);
          }
          else {
            // A signature that cannot be parsed or checked is still kept, as a signature-only
            // entry in the same name group, so no upload is silently dropped.
            try {
              boolean foundDoc = false;
              final SignedDataWrapper siwr = SignedDataParser.parse(signature.getData());
              for (Pair<DocumentContent, DocumentContent> pair : nameExists) {
                // Pairs created for unmatched signatures have a null key, so they are skipped
                // here. The first document that verifies takes the signature and later candidates
                // are ignored.
                if (pair.getKey() != null && SignatureChecker.verify(pair.getKey().getData(), null, siwr)) {
                  pair.setValue(signature);
                  foundDoc = true;
                  break;
                }
              }

              if (!foundDoc) {
                nameDocumentContentMap.computeIfAbsent(signature.getName(), s -> new LinkedList<>()).add(Pair.of(null, signature));
              }
            }
            catch (Exception e) {
              Log.error(e);
              nameExists.add(Pair.of(null, signature));
            }
          }
        }
      }
    }

    // The LinkedHashMap keeps the order in which names were first seen, so sort numbers follow
    // upload order per name group, not strict upload order.
    final List<Pair<DocumentContent, DocumentContent>> tuples = nameDocumentContentMap.values().stream().flatMap(List::stream).collect(Collectors.toList());

    // iterate over tuple with (docname and (document and signature))
    int sortNumber = 0;
    for (Pair<DocumentContent, DocumentContent> dcPair : tuples) {
      final DocumentContent document = dcPair.getKey();
      final DocumentContent signature = dcPair.getValue();

      if (document == null && signature == null) {
        Log.info("Found a tupel in uploaded document where neither the document is set nor the signature.");
        continue;
      }

      // CASE: signatur without document
      WorkflDocument wfDocument;
      if (document == null && signature != null) {
        Log.info(describeDocumentBytes(null, signature.getData(), false, requestContext, con).toString());

        // create the workflow document with the next sort number
        wfDocument = createTemplateDocument(portfolioId, templateContextId3, document, signature, sortNumber, requestContext, con);
        documentInfoList.add(toDocInfo(wfDocument));
        wfdocids.add(wfDocument.getId());
        sortNumber++;
      }
      else {
        // CASE: document with or without signature
        // convert document without signature if allowed
        if (signature == null) {
          final String docName = document.getName();
          // A name without a dot yields the whole name as the extension, because lastIndexOf
          // returns -1.
          final String docNameEnding = docName.substring(docName.lastIndexOf('.') + 1);
          final String[] allowdConvTypes = requestContext.getSettings().getConvertibleFileTypes();

          boolean isExtAllowed = false;
          for (String allowedType : allowdConvTypes) {
            if (allowedType.equalsIgnoreCase(docNameEnding)) {
              isExtAllowed = true;
              break;
            }
          }

          final boolean isActivated = requestContext.getFeatures().isDocumentConversionEnabled();
          final boolean isEnabledBySP = config.isEnabled("convert_documents");
          if (isActivated && isEnabledBySP && isExtAllowed) {

            // convert to pdf if activated and allowed
            final DocumentConverter docConverter = new DefaultDocumentConverter(requestContext);
            // This substring is only reached when the extension matched a convertible type. If the
            // name had no dot, lastIndexOf would be -1 and substring would throw here.
            final String docNameToConvert = docName.substring(0, docName.lastIndexOf('.'));
            byte[] convDataBytes = docConverter.convert(document.getData(), docNameEnding, "pdf");
            document.setData(convDataBytes);
            document.setName(docNameToConvert + ".pdf");
          }
        }

        // The PDF-only rule is checked after conversion, so a converted document passes while an
        // unconverted non-PDF is rejected.
        if (config.isEnabled("enforcepdfonly") && !document.isPdf()) {
          throw new PortalException("Cannot process uploaded documents. Only pdf documents are allowed.", 400,
            Collections.singletonMap(document.getName(), document.getName()), null, null);
        }

        // a mapped name replaces the context id for this and all following documents
        final String mappedName = portfolioMap.get(document.getName());
        // templateContextId3 is reassigned, so the mapped context also applies to every later
        // tuple, including signature-only ones.
        if (mappedName != null) {
          final PortfolioFinder finder = new PortfolioFinder(requestContext, getServices());
          templateContextId3 = finder.find(mappedName, getOrgId(), con).getId();
        }

        // create the workflow document with the next sort number
        wfDocument = createTemplateDocument(portfolioId, templateContextId3, document, signature, sortNumber, requestContext, con);
        documentInfoList.add(toDocInfo(wfDocument));
        wfdocids.add(wfDocument.getId());
        sortNumber++;
      }

      if (PortfolioNameBo.needsName(wfportfolio)) {
        final WorkflPfStep step = loadStep(wfportfolio.getCurrentStepId(), requestContext, con);

        // For a signature-only tuple, document is null here, so this step assumes a document is
        // present whenever the portfolio needs a name.
        final String docName = document.getName();
        final Digest digest = ServiceLocator.getInstance().getDigestFactory().create(wfDocument);
        final String hash = FingerprintFormatter.format(digest.getHash());
        final String algo = digest.getAlgorithm();

        final HistoryDetails details = new HistoryDetails(docName, hash, algo);
        createHistoryWithDetails(wfportfolio, step, details, PortfolioStatus.fromCode(35), null);
      }
    }

    // The caller reads these three keys. docids and docinfo line up with creation order.
    documentIds.put("portfolioid", portfolioId);
    documentIds.put("docids", wfdocids);
    documentIds.put("docinfo", documentInfoList);

    return documentIds;
  }

  /**
   * Sign workflow documents and protocols internally or, if a remote signature provider is given, externally.
   * 
   * @param signingContextList
   *          the signing contexts, each holding a workflow document and the pdf annotation data for it
   * @param remoteSigProvId
   *          the remote signature provider id
   * @param sigCertId
   *          the certificate id to sign
   * @param useSeal
   *          switch for a sealing process
   * @param timestampProtocol
   *          switch for a timestamp in protocol
   * @param signatureFormat
   *          the signature type which the created signature(s) should have
   * @param isPdfHashSeal
   *          whether the document data is the hash to be sealed
   */
  protected SigningSessionHolder signDocuments(final List<SigningContext> signingContextList, final Long remoteSigProvId, final Long sigCertId, final boolean useSeal, final boolean timestampProtocol, final SignatureFormat signatureFormat,
    final boolean isPdfHashSeal, final RequestContext requestContext, final Connection con)
    throws ConfigException, PortalException, SQLException {

    // sign the workflow and protocol PDFs

    if (remoteSigProvId != null) {
      return signDocumentsExternally(signingContextList, remoteSigProvId, signatureFormat, isPdfHashSeal, requestContext, con);
    }
    else {
      return signDocumentsInternally(signingContextList, sigCertId, useSeal, timestampProtocol, signatureFormat, isPdfHashSeal, requestContext, con);
    }
  }

  /**
   * The order matters: sign, verify copies of the created signatures, swap in augmented versions,
   * then build the result from the same arrays.
   */
  private SigningSessionHolder signDocumentsInternally(final List<SigningContext> signingContextList, final Long sigCertId, final boolean useSeal,
    final boolean timestampProtocol, final SignatureFormat signatureFormat, final boolean isPdfHashSeal, final RequestContext requestContext, final Connection con)
    throws ConfigException, PortalException, SQLException {

    if (CollectionUtils.isEmpty(signingContextList)) {
      Log.info("Cannot sign documents internally. No workflow documents available.");
      return SigningSessionHolder.getInstance();
    }

    final List<WorkflDocument> wfDocuments = getWorkflowDocuments(signingContextList, getOrgId());

    Log.debug("Create internal signatures with digital seal for " + signingContextList.size() + " documents and total size of " + formatDocumentSize(wfDocuments) + ".");
    Log.trace("Given sigCertUserIdId: " + sigCertId);
    final List<DocumentSig> documentSigs = buildDocumentSigs(signingContextList, signatureFormat, isPdfHashSeal);
    final ReqSign reqSign = buildSignRequest(sigCertId, useSeal, timestampProtocol, documentSigs);

    final SignatureService signatureService = new SignatureService(requestContext, getServices());

    final SignDocumentsResult result = signatureService.signDocuments(reqSign, getOrgId(), con);
    Log.info("Workflow protocol and documents signature creation result: SecPKIStatus=" + result.getStatusCode());

    checkSignResult(result);

    final DocumentSig[] createdSignatures = result.getSignatures();
    // Only the signature bytes are copied into fresh objects for verification, so the verify
    // request carries no document data.
    final DocumentSig[] toBeValidated = new DocumentSig[createdSignatures.length];
    for (int i = 0; i < createdSignatures.length; i++) {
      final DocumentSig signature = new DocumentSig();
      signature.setSignature(createdSignatures[i].getSignature());
      toBeValidated[i] = signature;
    }

    final DocumentSigCheckResult[] sigChekResults = verifyCreatedSignatures(toBeValidated, signatureService, con);
    // This assumes the check results are index-aligned with wfDocuments and at least as long. A
    // shorter result array would cause an out-of-bounds error.
    replaceWithAugmentedSignatures(wfDocuments, createdSignatures, sigChekResults);

    final SigningSessionHolder signingResult = buildSignatureResult(wfDocuments, documentSigs, createdSignatures, signatureFormat, requestContext, con);

    return signingResult;
  }

  private static List<WorkflDocument> getWorkflowDocuments(final List<SigningContext> signingContextList, final Long orgId) throws PortalException {

    final List<WorkflDocument> wfDocuments = new ArrayList<>();
    for (final SigningContext context : signingContextList) {
      // A context without a portfolio skips the org check.
      if (context.getPortfolio() != null && !BeanMapper.sameId(orgId, context.getPortfolio().getOrgId())) {
        throw new PortalException("Cannot sign workflow documents of portfolio. The portfolio belongs to a different org.");
      }

      wfDocuments.add(context.getDocument());
    }

    return wfDocuments;
  }

  private SigningSessionHolder signDocumentsExternally(final List<SigningContext> signingContextList, final Long remoteSigProvId, final SignatureFormat signatureFormat, final boolean isPdfHashSeal, final RequestContext requestContext,
    final Connection con) throws ConfigException, PortalException, SQLException {

    if (CollectionUtils.isEmpty(signingContextList)) {
      Log.info("Cannot sign documents externally. No workflow documents available.");
      return SigningSessionHolder.getInstance();
    }

    Log.trace("Given remoteSigProvId: " + remoteSigProvId);
    // This is only reachable from callers other than signDocuments, which routes a null id to
    // internal signing.
    if (null == remoteSigProvId) {
      throw new PortalException("A remote signature provider has not been configured to sign workflow documents and protocols.", 500);
    }

    final List<WorkflDocument> wfDocuments = getWorkflowDocuments(signingContextList, getOrgId());

    Log.debug("Create external signatures with digital seal for " + wfDocuments.size() + " documents and total size of " + formatDocumentSize(wfDocuments) + ".");

    // Manipulate PDF(s)

    final Pair<List<SignatureItem>, List<PdfContext>> pair = requestRemoteSignatures(signingContextList, remoteSigProvId, requestContext, signatureFormat, isPdfHashSeal, con);
    final List<SignatureItem> signatureItems = pair.getKey();
    final List<PdfContext> pdfContexts = pair.getValue();
    List<byte[]> signatures;

    final Boolean suppressConfig = Boolean.TRUE;
    final RemoteSealClient remoteClient = new RemoteSealClient();
    signatures = remoteClient.sealDocuments(signatureItems, remoteSigProvId, getOrgId(), suppressConfig, con);

    // Index alignment between documents, signatures, pdfContexts and signing contexts depends on
    // this check. Contexts skipped in requestRemoteSignatures would shrink the signature count and
    // trip it.
    if (wfDocuments.size() != signatures.size()) {
      throw new ConfigException("The sealing processs has returned " + signatures.size() + " signatures whereas the documents list has " + wfDocuments.size() + " entries.");
    }

    // Embed and validate the seal signatures

    final CertChainValidator chainValidator = createSealChainValidator(requestContext, con);
    final List<DocumentSig> docSigs = buildDocumentSigs(signingContextList, signatureFormat, isPdfHashSeal);

    for (int index = 0; index < wfDocuments.size(); index++) {
      // For formats other than PADES the raw signature is used as is. validateSealSignature still
      // receives pdfContexts.get(index), which is null for those entries.
      final PdfContext pdfContext = signatureFormat == SignatureFormat.PADES ? pdfContexts.get(index) : null;
      final byte[] digitalSig = applySignatureToPdf(pdfContext, signatures.get(index), docSigs.get(index));

      validateSealSignature(pdfContexts.get(index), digitalSig, signatures.get(index), chainValidator, signingContextList.get(index).getDocument(), isPdfHashSeal);
    }

    // Store the remote signature history of the seals
    final List<RemoteSigHstry> hstryList = new ArrayList<>();
    for (SigningContext rvi : signingContextList) {
      hstryList.add(createRemoteSigHistory(rvi.getPortfolio(), rvi.getStepId(), remoteClient, rvi.getDocument().getContent(), rvi.getDocument().getName(), signatureFormat, requestContext, con));
    }
    storeSignatureHistory(hstryList, requestContext, con);

    // The docSigs list was filled in place by applySignatureToPdf, so it serves as both the inputs
    // and the created signatures.
    return buildSignatureResult(wfDocuments, docSigs, docSigs.toArray(new DocumentSig[0]), signatureFormat, requestContext, con);
  }

  private SigningSessionHolder buildSignatureResult(final List<WorkflDocument> wfDocuments, final List<DocumentSig> docSigs, final DocumentSig[] signatures,
    final SignatureFormat signatureFormat, final RequestContext requestContext, final Connection con) throws PortalException, SQLException {

    String filenameSuffix = null;
    try {
      final SigningSessionHolder signingResult = new SigningSessionHolder();

      // Map the signatures to their revision docs
      final List<DocumentContent> revisionDocs = createRevisionDocs(wfDocuments, docSigs, requestContext, con);
      signingResult.setRevisionDocs(revisionDocs);

      final List<PdfContext> pdfSignatures = new ArrayList<>();
      final List<DocumentContent> cadesSignatures = new ArrayList<>();
      final List<byte[]> pdfImages = new ArrayList<>();

      int i = 0;
      for (DocumentSig signatureItem : signatures) {

        if (signatureFormat == SignatureFormat.PADES) {
          final PdfContext pdfContext = new PdfContext(signatureItem.getSignature());
          pdfSignatures.add(pdfContext);
          pdfContext.setDescription(signatureItem.getDescription());
        }

        // The detached signature file name is the document name plus the first configured suffix.
        // The index i assumes signatures align with wfDocuments.
        if (signatureFormat == SignatureFormat.CADES_DETACHED) {
          filenameSuffix = wfDocuments.get(i).getName();
          final String resultFilename = filenameSuffix + requestContext.getSettings().getSignatureFileSuffix(0);

          cadesSignatures.add(new DocumentContent(signatureItem.getSignature(), resultFilename));
        }
        pdfImages.add(signatureItem.getSignature());
        i++;
      }

      signingResult.setTasks(cadesSignatures); // CAdES detached signatures
      signingResult.setSignerList(pdfSignatures); // PAdES signed PDFs
      signingResult.setPdfImages(pdfImages); // Signature bytes
      List<byte[]> signerImages = new ArrayList<>();
      for (DocumentSig documentSigs : docSigs) {
        signerImages.add(documentSigs.getDocument());
      }
      signingResult.setSignerImages(signerImages); // Documents given for signing

      return signingResult;
    }
    catch (ParseException | PdfException e) {
      throw new PortalException("Error while creating pdf list from document sig list", e);
    }
  }

  private static DocumentSig[] replaceWithAugmentedSignatures(final List<WorkflDocument> wfDocuments, final DocumentSig[] createdSignatures,
    final DocumentSigCheckResult[] signatureVerifyResults) {
    for (int index = 0; index < wfDocuments.size(); index++) {
      // A missing augmented signature only produces a warning, and the original signature is kept.
      byte[] augmentedSignatureBytes = signatureVerifyResults[index].getAugmentedSignature();
      if (augmentedSignatureBytes == null) {
        Log.warn("No augmented signature for the just created signature available. Hence the signature may not be in long term validation format.");
      }
      else {
        Log.trace("Replacing the just created signature of " + createdSignatures[index].getSignature().length + " bytes with the augmented signature of " + augmentedSignatureBytes.length + " bytes.");
        createdSignatures[index].setSignature(augmentedSignatureBytes);
      }
    }
    return createdSignatures;
  }

  private static byte[] applySignatureToPdf(final PdfContext pdfContext, final byte[] signature, final DocumentSig docToSign) throws PortalException {

    byte[] digitalSig;
    if (signature == null) {
      throw portalError("Signature is null. Did not sign the document '" + docToSign.getDescription());
    }

    // When there is no prepared PDF, the raw signature is used with format type 0. Otherwise the
    // signature is embedded into the prepared gap with type 3.
    if (pdfContext == null) {
      docToSign.setSignature(signature);
      docToSign.setSignatureFormatType(0);
      digitalSig = signature;
    }
    else {
      try {
        pdfContext.setSignatureBytes(signature);
        // restore first description
        pdfContext.setDescription(docToSign.getDescription());
        digitalSig = pdfContext.getSignedBytes();
        docToSign.setSignature(digitalSig);
        docToSign.setSignatureFormatType(3);
      }
      catch (Exception e) {
        throw new PortalException("Could not set the signature into prepared gap: " + e.getMessage(), 500, e);
      }
    }

    return digitalSig;
  }

  private static void validateSealSignature(final PdfContext pdfContext, final byte[] digitalSig, final byte[] tst, final CertChainValidator chainValidator,
    final WorkflDocument wfDocument, final boolean isPdfHashSeal) throws ConfigException {
    final boolean verifyResult;
    try {
      if (pdfContext != null) {
        final SignatureVerifier sigVerifier = new SignatureVerifier(digitalSig);

        verifyResult = sigVerifier.verify(0, null, chainValidator, false, false, null);
      }
      else {
        // For a hash seal, the document data is the hash and is passed as the hash argument
        // instead of as content.
        verifyResult = SignatureChecker.verify(isPdfHashSeal ? null : wfDocument.getContent(), isPdfHashSeal ? wfDocument.getContent() : null, tst);
      }
    }
    catch (Exception e) {
      throw new ConfigException("Sealing validation failed: " + e.getMessage(), e);
    }

    if (!verifyResult) {
      throw new ConfigException("Signature check failed for the seal of the document '" + wfDocument.getName() + "'.");
    }
  }

  private DocumentSigCheckResult[] verifyCreatedSignatures(final DocumentSig[] toBeValidated, final SignatureService signatureService, final Connection con)
    throws PortalException {

    final ReqVerifySignature signatureValidationRequest = new ReqVerifySignature();
    signatureValidationRequest.setDocumentSig(toBeValidated);
    // Algorithm suitability and the non-repudiation flag are relaxed, since these signatures were
    // just created by this system.
    signatureValidationRequest.setEnforceAlgSuitability(false);
    signatureValidationRequest.setRequireNonRepudiationFlag(false);
    signatureValidationRequest.setVerifyAll(true);

    final ResVerifySignature signatureValidationResult;
    try {
      signatureValidationResult = signatureService.verifySignatures(signatureValidationRequest, getOrgId(), false, con);
    }
    catch (Exception e) {
      throw new PortalException("Could not verify the created signature: " + e.getMessage(), 500, e);
    }

    Log.info("Verification result of the created signatures: SecPKIStatus=" + signatureValidationResult.getStatusCode());

    final DocumentSigCheckResult[] sigCheckResult = signatureValidationResult.getDocumentSigCheckResult();
    if (ArrayUtils.isEmpty(sigCheckResult)) {
      throw new PortalException("Verifying the created signatures doesn't return any results for signature verification.", 500);
    }

    return sigCheckResult;
  }

  private static ReqSign buildSignRequest(final Long sigCertId, final boolean useSeal, final boolean timestampProtocol, final List<DocumentSig> toBeSignedDocuments) {
    final ReqSign reqSign = new ReqSign();
    reqSign.setWaitForCardAndPin(false);

    // The id is narrowed to int, so values outside the int range would wrap around.
    if (sigCertId != null) {
      reqSign.setUserId(sigCertId.intValue());
    }

    if (useSeal) {
      reqSign.setUseSeal(Boolean.TRUE);
    }

    reqSign.setDocumentSig(toBeSignedDocuments.toArray(new DocumentSig[] {}));

    reqSign.setGenerateTimestamp(timestampProtocol);
    return reqSign;
  }

  /**
   * Prepares the items to be sealed by the remote signature provider, together with the prepared PDFs.
   */
  private Pair<List<SignatureItem>, List<PdfContext>> requestRemoteSignatures(final List<SigningContext> revisionInfoList, final Long remoteSigProvId, final RequestContext requestContext, final SignatureFormat signatureFormat,
    final boolean isPdfHashSeal, final Connection con) throws ConfigException, SQLException, PortalException {

    Log.debug("Use remote signature provider with ID '" + remoteSigProvId + "' for external signing of documents and protocols.");
    final DocumentTemplateFiller templateFiller = ServiceLocator.getInstance().getTemplateFiller();

    final PDFAnnotationDataItem defaultAnnDataItem = new PDFAnnotationDataItem();
    defaultAnnDataItem.setPdfDisplayAnnotation(false);

    final WorkflowConf config = loadWorkflowConf(getOrgId(), requestContext, con);
    final int saHsmType = config.getSaHsmType();
    // One revision date is shared by all documents in this batch.
    final Date revisionDate = new Date();

    final List<SignatureItem> signatureItems = new ArrayList<>(revisionInfoList.size());
    final List<PdfContext> pdfContexts = new ArrayList<>(revisionInfoList.size());
    for (final SigningContext rvi : revisionInfoList) {
      final WorkflDocument wfDocument = rvi.getDocument();

      // Skipped documents add no pdfContext and no item, which breaks index alignment for the
      // caller. The caller rejects that through its count check.
      if (wfDocument.getUserSignedData() == null && wfDocument.getContent() == null) {
        Log.error("The workflow document in revision info does not contain a signature nor a document. Will skip this document " + wfDocument.getId());
        continue;
      }

      // Data the user already signed takes precedence over the raw document.
      final byte[] toBeSigned = StringUtils.hasContent(wfDocument.getUserSignedData()) ? wfDocument.getUserSignedData() : wfDocument.getContent();
      byte[] sealableContent = null;

      final boolean setFormsReadOnly = isFormsReadOnlyRequired(rvi, config, con, requestContext);

      if (signatureFormat == SignatureFormat.PADES && StringUtils.hasContent(toBeSigned)) {
        final PdfContext pdfContext;
        try {
          pdfContext = new PdfContext(toBeSigned);
          final AnnotationBlock[] annotationBlocks = templateFiller.getAnnotationBlocks(wfDocument);
          final PDFAnnotationDataItem[] annotations;
          if (!CollectionUtils.isEmpty(rvi.getAnnotations())) {
            annotations = rvi.getAnnotations().toArray(new PDFAnnotationDataItem[0]);
          }
          else {
            annotations = new PDFAnnotationDataItem[] { defaultAnnDataItem };
          }

          sealableContent = pdfContext.prepareSignatureBytes(saHsmType, revisionDate, annotations, annotationBlocks, setFormsReadOnly);

          pdfContexts.add(pdfContext);
        }
        catch (Exception e) {
          throw new ConfigException("Could not get the parts to be signed with a seal from the PDF: " + e.getMessage(), e);
        }
      }
      else {
        sealableContent = toBeSigned;
        pdfContexts.add(null);
      }

      // Seal the content as is if it is already a hash, else seal its hash
      byte[] document;
      // In hash-seal mode the data is already a digest and is sealed as is.
      if (isPdfHashSeal) {
        document = sealableContent;
      }
      else {
        final Digest digest = new Digest();
        digest.update(sealableContent);
        document = digest.getHash();
      }

      final SignatureItem item = new DefaultSignatureItem(document, con);
      item.setName(wfDocument.getName());
      item.setAttributes(SignatureAttributeBuilder.build(toBeSigned, signatureFormat, true, true, false));
      signatureItems.add(item);
    }

    return Pair.of(signatureItems, pdfContexts);
  }

  private boolean isFormsReadOnlyRequired(@NotNull final SigningContext rvi, @NotNull final WorkflowConf config, final Connection con, final RequestContext requestContext)
    throws SQLException, PortalException, ConfigException {
    Objects.requireNonNull(rvi, "RevisionInfo must not be null.");
    Objects.requireNonNull(config, "Workflow Config must noch be null.");
    boolean setFormsReadOnly = false;

    if (requestContext.getFeatures().isFormsReadOnlyEnabled() && config.isFormsReadOnly()) {
      final boolean isPortfolioSet = rvi.getPortfolio() != null;
      final boolean isStepSet = rvi.getStepId() != null;

      if (isPortfolioSet && isStepSet) {
        // Use steps from portfolio (relation)
        final WorkflPfStep step = loadStep(rvi.getStepId(), requestContext, con);
        final WorkflPortfolio portfolio = rvi.getPortfolio();
        final boolean isNextStepSignable = hasNoSignableNextStep(portfolio, step, requestContext, con);

        // The name says the opposite of the method: forms become read-only when the next step is
        // not signable.
        if (isNextStepSignable) {
          setFormsReadOnly = true;
        }
      }
      else {
        Log.warn("WorkflowConf formsreadonly is set, Portfolio was" + (isPortfolioSet ? "" : " not") + " set and StepID was" + (isStepSet ? "" : " not") + " set, but both need to be set. Form(s) will not be set to read-only!");
      }
    }

    return setFormsReadOnly;
  }

  private static List<DocumentSig> buildDocumentSigs(final List<SigningContext> toBeSignedDocuments, final SignatureFormat signatureFormat, final boolean signAsPdfHashSeal) {
    final List<DocumentSig> docSigs = new ArrayList<>();

    final PDFAnnotationDataItem defaultAnnDataItem = new PDFAnnotationDataItem();
    defaultAnnDataItem.setPdfDisplayAnnotation(false);

    for (SigningContext rvi : toBeSignedDocuments) {
      final WorkflDocument wfDocument = rvi.getDocument();

      byte[] document;
      byte[] documentHash;
      String documentHashAlgorithm;
      int signatureFormatType;
      String description;

      final byte[] userSigs = wfDocument.getUserSignedData();
      if (!StringUtils.hasContent(userSigs)) {

        // In hash-seal mode the stored data is treated as a SHA-256 hash, with no document
        // content.
        if (signAsPdfHashSeal) {
          document = null;
          documentHash = wfDocument.getContent();
          documentHashAlgorithm = "SHA-256";
        }
        else {
          document = wfDocument.getContent();
          documentHash = null;
          documentHashAlgorithm = null;
        }

        description = wfDocument.getName();
        // An empty document or hash-only entry gets type 0. Content gets type 3 unless the format
        // is detached, which forces type 0 below.
        signatureFormatType = StringUtils.hasContent(document) ? 3 : 0;
      }
      else {
        document = userSigs;
        documentHash = null;
        documentHashAlgorithm = null;
        description = wfDocument.getUserSignedDataName();
        signatureFormatType = 3;
      }

      if (signatureFormat == SignatureFormat.CADES_DETACHED) {
        signatureFormatType = 0;
      }

      final DocumentSig docSig = new DocumentSig();
      docSig.setDocument(document);
      docSig.setDocumentHash(documentHash);
      docSig.setDocHashAlgName(documentHashAlgorithm);
      docSig.setSignatureFormatType(signatureFormatType);
      docSig.setDescription(description);

      // if there is at least one annotation-datasets added. Set the array.
      if (CollectionUtils.isEmpty(rvi.getAnnotations())) {
        docSig.setPDFAnnotations(new PDFAnnotationDataItem[] { defaultAnnDataItem });
      }
      else {
        PDFAnnotationDataItem[] pdfAnnotations = rvi.getAnnotations().toArray(new PDFAnnotationDataItem[0]);
        docSig.setPDFAnnotations(pdfAnnotations);
      }

      // Detached signatures carry no PDF annotations, overriding the defaults set above.
      if (signatureFormat == SignatureFormat.CADES_DETACHED) {
        docSig.setPDFAnnotations(null);
      }

      docSigs.add(docSig);
    }
    return docSigs;
  }

  private CertChainValidator createSealChainValidator(final RequestContext requestContext, final Connection con) throws ConfigException {
    try {
      return requestContext.getCertValidatorFactory(con).createChainValidator(getOrgId(), con);
    }
    catch (Exception e) {
      throw new ConfigException("Cannot get a certificate chain validator to validate the workflow seal signer's certificate: " + e.getMessage(), e);
    }
  }

  private void storeSignatureHistory(final List<RemoteSigHstry> hstryList, final RequestContext requestContext, final Connection con)
    throws PortalException, SQLException {
    final RemoteSigHistoryDao remoteSigHistoryDao = new RemoteSigHistoryDao(requestContext, getServices());
    try {
      remoteSigHistoryDao.store(hstryList, getOrgId(), con);
    }
    catch (QueryException | ConfigException e) {
      throw new PortalException("Cannot store remote signature history entries from sealing in database: " + e.getMessage(), 500, e);
    }
  }
}
