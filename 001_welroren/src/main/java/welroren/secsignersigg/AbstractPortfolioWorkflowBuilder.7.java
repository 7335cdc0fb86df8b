package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflSigPos;
import welroren.workflow.bo.WflSigPosObj;
import welroren.workflow.bo.WflSigPosObjType;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

/**
 * Extends the handler by methods to build a Signature Portal workflow from a
 * portfolio as entry.
 */
public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {

  protected void checkPortfolioState(WorkflPortfolio pf, int allowedState) throws PortalException {
    checkPortfolioState(pf, allowedState, -1);
  }
  
  /**
   * Verifies that a portfolio is in a certain state.
   */
  protected void checkPortfolioState(WorkflPortfolio pf, int allowedState, int userAllowedState)
    throws PortalException {
    int pfId = pf.getId().intValue();
    int pfStatus = pf.getStatus();
    int pfState = pf.getPortfolioState();
  
    final String loginfo = "Check status of portfolio with ID '" + pfId + "' "
                         + "with state '" + PortfolioTypeUtils.toName(pfState) + "' "
                         + "and status '" + PortfolioTypeUtils.toName(pfStatus) + "' "
                         + "for allowed " + allowedState + " and user allowed "
                         + userAllowedState + " states.";
    Log.debug(loginfo);
    
    // The allowed state is valid for every user.
    if (allowedState > 0 && allowedState == pfState) {
      return;
    }
    
    // The user state applies only to the portfolio owner. With a SecSignerSession the owner is
    // compared against the session user, and otherwise against the current registered user. A null
    // owner never matches.
    if (userAllowedState > 0) {
      // Only the owner is allowed to run the action in the user allowed state.
      Long ownerId = pf.getCreatedBy();
      Boolean allowed = false;
      
      if (this.session instanceof SecSignerSession) {
        SecSignerSession v3Session = (SecSignerSession) this.session;
        if (ownerId != null && ownerId.equals(v3Session.getUserId()) && pfState == userAllowedState) {
          // The session user is the owner of the portfolio
          // and the state of the portfolio is the userAllowedState, so the action is allowed.
          allowed = true;
        }
      } else {
        Long registeredUserId = this.getCurrentUserId();
        if (ownerId != null && ownerId.equals(registeredUserId) && pfState == userAllowedState) {
          // If the registered user is the owner of the portfolio
          // and the state of the portfolio the same like the userAllowedState then the action is allowed.
          allowed = true;
        }
      }      
      
      if (allowed) {
        return;
      }
    }
    
    // Reaching this line means no rule allowed the state. The thrown message depends on the
    // portfolio state.
    throwPortfolioStateError(pfId, pfState, pfStatus);
  }
  
  /**
   * Verifies that a portfolio is in one of the allowed states.
   */
  protected void checkPortfolioStateAllowed(WorkflPortfolio pf,
                                            int[] allowedStates,
                                            int [] allowedUserStates)
    throws PortalException {
    int pfId     = pf.getId().intValue();
    int pfStatus = pf.getStatus();
    int pfState  = pf.getPortfolioState();
  
    final String loginfo = "Check status of portfolio with ID '" + pfId + "' "
                         + "with state '" + PortfolioTypeUtils.toName(pfState) + "' "
                         + "and status '" + PortfolioTypeUtils.toName(pfStatus) + "' "
                         + "for allowed " + Arrays.toString(allowedStates) + " "
                         + "and user allowed " + Arrays.toString(allowedUserStates) + " states.";
    Log.debug(loginfo);
    
    // A null array skips that group of checks. If both arrays are null, the method always throws.
    if (allowedStates != null) {
      for (int allowedState : allowedStates) {
        if (pfState == allowedState) {
          return;
        }
      } // for
    }
    
    // No allowed state matched, so check the user allowed states.
    if (allowedUserStates != null) {
      // Now we only check if the owner is allowed to run action.
      Long ownerId = pf.getCreatedBy();
      
      if (this.session instanceof SecSignerSession) {
        SecSignerSession v3session = (SecSignerSession) this.session;
        if (ownerId != null && ownerId.equals(v3session.getUserId())) {
          // The session user is the owner of the portfolio.
          for (int allowedState : allowedUserStates) {
            if (pfState == allowedState) {
              return;
            }
          } // for
        }
      } else {
        Long registeredUserId = this.getCurrentUserId();
        if (ownerId != null && ownerId.equals(registeredUserId)) {
          // If the registered user is the owner of the portfolio.
          for (int allowedState : allowedUserStates) {
            if (pfState == allowedState) {
              return;
            }
          } // for
        }
      }
    }
  
    // Handle the error because as fallback we do not find a suitable state.
    throwPortfolioStateError(pfId, pfState, pfStatus);
  }
  
  /**
   * Throws a {@link PortalException} with the matching cause
   * for the entity passed.
   */
  private static void throwPortfolioStateError(int pfId, int pfState, int pfStatus)
      throws PortalException {
    // Every path throws. The error code is 500 for all states. Only the message differs.
    switch (pfState) {
      case 1 :
        throw new PortalException(
          "Workflow portfolio with ID '" + pfId + "' was not yet started.",
          500);
        
      case 3 :
        throw new PortalException(
          "Workflow portfolio with ID '" + pfId + "' is already finished or was rejected/denied/canceled.",
          500);
        
      case 7 :
        throw new PortalException(
          "Workflow portfolio with ID '" + pfId + "' is locked.",
          500);
        
      case 6 :
        throw new PortalException(
          "Workflow portfolio with ID '" + pfId + "' is already pending.",
          500);
        
      default:
        throw new PortalException(
        "Workflow portfolio with ID '" + pfId + "' is in state '" + PortfolioTypeUtils.toName(pfState)
        + "' and status '" + PortfolioTypeUtils.toName(pfStatus) + "'",
        500);
    }
  }

  protected boolean verifySignature(byte[] doc, byte[] sig, RequestContext appContext, Connection con) {
    ResVerifySignature resVerSig = verifySignatureResult(doc, sig, false, appContext, con);
    // Only status 0 counts as verified. A failed call returns -1 from verifySignatureResult, so it
    // is reported as false.
    return resVerSig != null && resVerSig.getStatusCode() == 0;
  }
  
  /**
   * Invokes the secPKI service to verify a signature for a document.
   *
   * @return the result
   */
  protected ResVerifySignature verifySignatureResult(byte[] doc, byte[] sig, 
      boolean returnSignersCert, RequestContext appContext, Connection con) {
    final DocumentSig docSig = new DocumentSig();
    docSig.setSignature(sig);
    docSig.setDocument(doc);

    final ReqVerifySignature reqVerSig = new ReqVerifySignature();
    reqVerSig.setDocumentSig(new DocumentSig[] { docSig });
    reqVerSig.setReturnSignersCert(returnSignersCert);
    reqVerSig.setEnableSignatureEvidencePreservation(true);
    reqVerSig.setEnforceAlgSuitability(false);
    reqVerSig.setGenerateVerifyReportsPDF(false);
    reqVerSig.setGenerateOverallVerifyReportPDF(false);
    reqVerSig.setRequireNonRepudiationFlag(false);
    reqVerSig.setVerifyAll(true);

    final SecSignature verifier = new SecSignature(appContext, getSettings());
    ResVerifySignature resVerSig;

    try {
      // One setting switches both the qualified-certificate requirement and the qualified-device
      // requirement.
      boolean accept = Boolean.parseBoolean(ServiceLocator.getInstance().getConfig().getSetting("verifyacceptqualsigonly", this.getTenantId()));
      reqVerSig.setRequireQualifiedCert(accept);
      reqVerSig.setPrivKeyInQualifiedSignatureCreationDeviceRequired(accept);
      resVerSig = verifier.verifyDocumentSigs(reqVerSig, getTenantId(), false, con);
      Log.info("Signature verification result: SecPKIStatus=" + resVerSig.getStatusCode());
    } catch (Exception e) {
      Log.error(e, "Could not verify the workflow signature");
      resVerSig = new ResVerifySignature(-1, "Could not verify the workflow signature: "
          + e.getMessage());
    }
    return resVerSig;
  }


  /**
   * Create a list by collecting the metadata of the given documents and adding the
   * document's signature result (if available).
   *
   * @param docListObjects
   *          the list containing the documents with the meta data
   * @param portfolioId
   *          the id of the portfolio to which the documents belong
   * @return
   *          a list with maps containing the meta data and the signature check keyed by 'sigcheck'
   */
  protected List<Map<String, Object>> collectDocumentData(List<? extends DocumentRecord> docListObjects, Long portfolioId,
      RequestContext context, Connection con) throws SQLException, PortalException, ConfigException {
    List<Map<String, Object>> docList = new ArrayList<Map<String, Object>>(docListObjects.size());

    for (DocumentRecord entry : docListObjects) {
      Map<String, Object> entryMap = toBaseMap(entry);
      Map<String, Object> details = buildDocumentDetails(entry, portfolioId, context, con);
      Map<String, Object> sigcheck = ParamUtils.get(details, "sigcheck");
      byte[] augmentedSigBytes = null;
      // The augmented signature is removed from the sigcheck map so the raw bytes are not copied
      // into the returned entry map by putAll. They are only persisted through
      // updateAugmentedSignature.
      if (sigcheck != null && sigcheck.containsKey("augmentedSig")) {
        augmentedSigBytes = (byte[]) sigcheck.remove("augmentedSig");
      }
      updateAugmentedSignature(augmentedSigBytes, entry, context, con);
      entryMap.putAll(details);
      docList.add(entryMap);
    }
    return docList;
  }

  /**
   * Updates the signature bytes of the document for post-processing.
   *
   * @param augmentedSigBytes
   *          the augmented bytes to store back in the document
   * @param docRec
   *          the document to update
   * @param context
   *          the application context to lookup the dao
   * @param con
   *          the connection to use
   * @throws SQLException on a sql error
   * @throws PortalException on invalid data
   * @throws ConfigException on a config error
   */
  @SuppressWarnings("resource")
  private final void updateAugmentedSignature(byte[] augmentedSigBytes, DocumentRecord docRec,
      RequestContext context, Connection con) throws ConfigException, SQLException, PortalException {  
    if (augmentedSigBytes == null) {
      // do nothing here as no augmented signature is present
      return;
    } // if augmented signature not present
    // Only WorkflDocument rows are persisted by WorkflDocumentDao2. Any other record type is
    // skipped with a warning rather than failing the whole listing.
    if (!(docRec instanceof WorkflDocument)) {
      Log.warn("Could not update the augmented signature in workflow document "
          + docRec.getId() + " since it is of type " + docRec.getClass().getName());
      return;
    }
    
    try {
      WorkflDocumentDao2 dao = new WorkflDocumentDao2(context, getSettings());
      // If the document has its own signature, the augmented bytes replace the signature content.
      // Otherwise, if it has content, they replace the document content. If neither holds, only a
      // warning is logged and nothing is stored.
      if ((StringUtils.hasValue(docRec.getSignature()) && StringUtils.hasValue(augmentedSigBytes))
          || (StringUtils.isNonEmpty(docRec.getSignature()) && StringUtils.isNonEmpty(augmentedSigBytes))) {
        // update the augmented signature as the signature content
        dao.updateSignatureContent(docRec.getId(), augmentedSigBytes, con);
      } else if (StringUtils.hasValue(docRec.getContent()) && StringUtils.hasValue(augmentedSigBytes)) {
        // update the augmented signature as the document content
        dao.updateContent(docRec.getId(), augmentedSigBytes, con);
      } else  {
        Log.warn("Could not update the augmented signature in workflow document " + docRec.getId()
            + " since the augmented signature is another document type as signature or document.");
      }
    } catch (IOException ex) {
      throw newPortalError("Cannot update signature data for workflow document", ex);
    }
  }

  /**
   * Formats the total document size to given documents.
   *
   * @param docList the list of documents
   * @return a string in MB
   */
  protected static String formatDocumentSize(List<? extends DocumentRecord> docList) {
    long totalSize = WorkflDocumentDao2.getTotalSize(docList);
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
    nf.setMaximumFractionDigits(2);
    nf.setGroupingUsed(false);
    // Integer division would drop the fraction, so the total is cast to float before dividing by
    // 1048576. For example, 3670016 bytes gives "3.5 MB". Locale.ROOT makes the decimal separator
    // always a dot, and grouping is turned off so large sizes have no thousands separators.
    return nf.format((float) totalSize / (1024 * 1024)) + " MB";
  }

  /**
   * Converts the keyword based SigPos annotations of the portfolio steps into positioned annotations.
   */
  protected void convertSigPosAnnotations(WorkflPortfolio portfolio, RequestContext context, Connection con)
      throws ConfigException, SQLException, PortalException {
    final PortfolioStepBo stepDao = new PortfolioStepBo(context, getSettings());
    final DocSigAnnotBo annotDao = new DocSigAnnotBo(context, getSettings());
    
    List<WorkflPfStep> steps = stepDao.getSteps(portfolio.getId(), con);

    for (WorkflPfStep step : steps) {
      Map<Long, List<WflPfDocSigAnnot>> map = this.getPortfolioSigAnnots(portfolio, step, context, con);
      // The map is keyed by step id, and only the entry for the current step is processed.
      if (map != null && map.containsKey(step.getId())) {
        List<WflPfDocSigAnnot> listAnnots = map.get(step.getId());
        if (CollectionUtils.isEmpty(listAnnots)) {
          continue;
        }
        
        for (WflPfDocSigAnnot pfAnnot : listAnnots) {
          Map<String,Object> annotMap = DocSigAnnotBo.parseAnnotation(pfAnnot.getAnnotation());
          if (CollectionUtils.isEmptyMap(annotMap)) { 
            continue;
          }

          String sigtype = ParamUtils.get(annotMap, "sigtype");
          // Only keyword-based annotations are converted. All other sigtypes are left unchanged.
          if (sigtype == null || (!sigtype.equals("predefinedKeyword") &&
                                  !sigtype.equals("predefinedAdvancedKeyword"))) {
            continue;
          }
          
          // check for page location, no preset location needed
          int pageIdx = 0;
          Integer annotPageIdx = getInteger("page", annotMap);
          if (annotPageIdx != null) {
            pageIdx = annotPageIdx;
          }

          // check for relative page offset sent from the client
          Integer offset = getInteger("pageidxoffset", annotMap);
          // A positive client offset shifts the page index back, clamped at 0. For example, page 2
          // with offset 5 gives page 0. Zero or negative offsets are ignored.
          if (offset != null && offset.intValue() > 0) {
            pageIdx = Math.max(0, pageIdx - offset);
          }

          // parse the location
          final String X;
          X = annotMap.get("left") != null ? String.valueOf(annotMap
              .get("left")) : null;
          String Y;
          Y = annotMap.get("top") != null ? String.valueOf(annotMap
              .get("top")) : null;
          String width;
          width = annotMap.get("width") != null ? String.valueOf(annotMap
              .get("width")) : null;
          String height;
          height = annotMap.get("height") != null ? String.valueOf(annotMap
              .get("height")) : null;

          SigPosLocation location = SigPosLocation.fromStrings(X, Y);

          // parse the size
          int w = -1;
          if (width != null) {
            w = AbstractRestHandler.parseInteger(width);
          }
          int h = -1;
          if (height != null) {
            h = AbstractRestHandler.parseInteger(height);
          }

          // A SigPos annotation must refer to one document. An annotation without a document id
          // fails the whole conversion.
          if (pfAnnot.getDocumentId() == null) {
            throw newPortalError("Stack-Signing is not avaiable with SigPos annotations");
          }

          WorkflDocument pfDoc = getWorkflDocument(pfAnnot.getDocumentId(), true, context, con);

          if (pfDoc == null) {
            throw newPortalError("No workflow document provided while converting SigPos annotations");
          }
          if (pfDoc.getContent() == null) {
            throw newPortalError("Workflow document bytes not retrieved from database while converting SigPos annotation");
          }

          SigPosTemplate tpl;
          Long sigPosId = ParamUtils.getLong(annotMap, "sigPosTemplateId");
          String keyword = ParamUtils.get(annotMap, "sigPosKeyword");
          // A missing or zero template id means the position is found by keyword alone. Any other
          // id loads the stored template and its objects from the database.
          if (sigPosId == null || sigPosId.longValue() == 0) {
            tpl = new SigPosKeywordTemplate(keyword);
          } else {
            tpl = buildSigPosTemplate(context, con, sigPosId);
          }
          String keywordX;
          String keywordY;
          keywordX = ParamUtils.get(annotMap, "sigPosHorizontalAlignment");
          keywordY = ParamUtils.get(annotMap, "sigPosVerticalAlignment");
          HorizontalAlignment horizPos = HorizontalAlignment.parse(keywordX);
          VerticalAlignment vertPos = VerticalAlignment.parse(keywordY);
          tpl.configure(w, h, horizPos, vertPos);
          
          byte[] bytes;
          bytes = pfDoc.getContent();
          if (!StringUtils.hasValue(bytes)) {
            throw newPortalError("Workflow document does not contain a PDF");
          }

          PdfContext pdfContext;
          try {
            pdfContext = new PdfContext(bytes);
          } catch (ParseException | PdfException pe) {
            throw newPortalError("Internal parse or PDF exception", pe);
          }
          
          SigPosLayout layout;
          SigPosWriter writer = new SigPosWriter(pdfContext);
          try {
            writer.write(tpl);
            layout = tpl.getLayout();
          } catch (ParseException e1) {
            throw newPortalError("Internal parse or PDF exception", e1);
          }
          // finish and close run only after write succeeds. If write throws, the PdfContext is not
          // closed here.
          writer.finish();
          pdfContext.close(true);

          // When the writer found the keyword, the page and location from the layout override the
          // page and left/top from the annotation. Otherwise the values parsed from the annotation
          // are kept.
          if (layout != null) {
            pageIdx = layout.getPage();
            location = new SigPosLocation(layout.getPosition());
          }

          PDFAnnotationDataItem dataItem; 
          dataItem = buildAnnotationItem(null, pageIdx, location.left, location.top, location.rotation, w, h, false, false, null, false);
          // Both alignment flags are OR-ed into one value, so the horizontal and vertical flags
          // must not share bits.
          dataItem.setSigPosAlignment(horizPos.getFlag() | vertPos.getFlag());

          String jsonString = PdfAnnotationDataCodec.encode(dataItem, true);
          
          try {
            // The first object carries only the new annotation data and the second only the id.
            // The DAO call updates the row with this id to the new data.
            WflPfDocSigAnnot annotForUpdate = new WflPfDocSigAnnot();
            annotForUpdate.setId(pfAnnot.getId());
            WflPfDocSigAnnot annotForSet = new WflPfDocSigAnnot();
            annotForSet.setAnnotation(jsonString);
            annotDao.update(annotForSet, annotForUpdate, con);
          } catch (PersistenceException pex) {
            throw newPortalError("Could not update WorkflPfDocSigAnnot while converting SigPos annotations", pex);
          }
        }
      }
    }
  }


  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected void prepareStepActions(List<HistoryBase> stepHistory, RequestContext context, Connection con)
      throws ConfigException, SQLException, PortalException {
    if (CollectionUtils.isEmpty(stepHistory)) {
      return;
    }

    // This uses a raw list because PendingStepAction and PendingStepNotice share the list passed
    // to sendNotifications.
    List pendingSteps = new ArrayList();
    for (HistoryBase histBase : stepHistory) {
      if (!(histBase instanceof StepHolder)) {
        continue;
      }
      
      StepHolder stepHolder = (StepHolder)histBase;
      WorkflowStep step = stepHolder.getStep();
      
      // a signer pair adds the action and the notice for the same signer
      if (histBase instanceof StepSignerPair) {
        StepSignerPair pair = (StepSignerPair)histBase;
        boolean isAlternate = pair.getSigner().isFlag();
        // A signer flagged as alternate is skipped unless its step id equals the id of this
        // history entry's step. Non-alternate signers are always added.
        if (isAlternate) {
          // an alternate signer is only taken if it belongs to this step
          boolean hasNotAllowedAlternate = !pair.getSigner().getStepId().equals(step.getId());
          if (hasNotAllowedAlternate) {
            continue;
          }
        }
        pendingSteps.add(new PendingStepAction(pair.getFirst(), pair.getSigner(), histBase));
        // A pair produces two entries for the same signer: an action from the first element and a
        // notice from the second.
        pendingSteps.add(new PendingStepNotice(pair.getSecond(), pair.getSigner()));
      } else if (histBase instanceof StepSignerSingle) {
        StepSignerSingle single = (StepSignerSingle)histBase;
        boolean isAlternate = single.getSigner().isFlag();
        if (isAlternate) {
          boolean hasNotAllowedAlternate = !single.getSigner().getStepId().equals(step.getId());
          if (hasNotAllowedAlternate) {
            continue;
          }
        }
        pendingSteps.add(new PendingStepAction(single.getFirst(), single.getSigner(), histBase));
      } else if (histBase instanceof StepSignerAlt) {
        StepSignerAlt alt = (StepSignerAlt)histBase;
        boolean isAlternate = alt.getSigner().isFlag();
        if (isAlternate) {
          boolean hasNotAllowedAlternate = !alt.getSigner().getStepId().equals(step.getId());
          if (hasNotAllowedAlternate) {
            continue;
          }
        }
        // For an alternate entry, the action is built from the second element, not the first.
        pendingSteps.add(new PendingStepAction(alt.getSecond(), alt.getSigner(), histBase));
      }
    }
    sendNotifications(pendingSteps, context, con);
  }

  protected SigPosResult buildSigPosTemplate(RequestContext context, Connection con, Long sigPosId) 
      throws ConfigException, SQLException, PortalException {
    final WflSigPosDao posDao = new WflSigPosDao(context, getSettings());
    final WflSigPosObjDao posObjDao = new WflSigPosObjDao(context, getSettings());
    WflSigPos sigPos = posDao.findById(sigPosId, con);
              
    if (sigPos == null) {
      throw entityNotFound("WflSigPos", (Object) sigPosId);
    }
    
    List<WflSigPosObj> objs = posObjDao.findObjects(sigPosId, con);
    List<SigPosObject> sigPosObjects = new ArrayList<SigPosObject>();
    for (WflSigPosObj obj : objs) {
      SigPosObject sigPosObject;
      final Rectangle2D rectangle = new Rectangle2D.Double();
      // Each coordinate is unboxed, so a null x, y, width or height causes a NullPointerException.
      rectangle.setRect(obj.getX().doubleValue(), obj.getY().doubleValue(), obj.getWidth().doubleValue(), obj.getHeight().doubleValue());

      if (obj.getType().equals(WflSigPosObjType.LABEL)) {
        sigPosObject = new SigPosLabelObject(obj.getLabel(), rectangle);
      } else {
        // Only LABEL objects keep their text. Every other type becomes a plain rectangle with -1
        // as its second argument.
        sigPosObject = new SigPosObject(rectangle, -1);
      }

      sigPosObjects.add(sigPosObject);
    }
    
    return new SigPosResult(sigPos.getWidth().intValue(), sigPos.getHeight().intValue(), sigPosObjects); 
  }

  /**
   * Generates the workflow name based on the conf.
   *
   * @param portfolioId
   *          the id of the portfolio for the new workflow
   * @param context
   *          the request context
   * @param con
   *          the connection to use
   * @return the resulting name
   */
  protected String generateWorkflowName(Long portfolioId, RequestContext context, Connection con)
          throws ConfigException, SQLException, PortalException {

    WorkflowConf conf = loadWorkflowConf(getTenantId(), context, con);

    final Date date = new Date();

    // get pattern and substitute user name, portfolio id and org name
    String pattern = conf.getString("default_workflow_name_pattern");
    // A blank pattern falls back to user name plus the current date and time in the default
    // locale. Placeholders are only substituted in a configured pattern.
    if (StringUtils.isBlank(pattern)) {
      String nowDisplay = DateFormat.getDateTimeInstance().format(date);
      pattern = session.getUserName() + " (" + nowDisplay + ")";
    } else {
      String orgName = context.getOrgName(this.getTenantId(), con);
      // Only the user name is sanitized. The portfolio id becomes an empty string when null.
      pattern = pattern.replace("%workflowstarter%", StringUtils.sanitize(session.getUserName()))
                          .replace("%portfolio%", Objects.toString(portfolioId, ""))
                          .replace("%org%", orgName);

      // get the date in en and de locale
      DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale("en"));
      // %date% and %date_en% both use the English long format. %date_de% uses the German one. All
      // three are formatted from the same Date, so they show the same instant.
      pattern = pattern.replace("%date%", format.format(date));
      // use the en format as well here
      pattern = pattern.replace("%date_en%", format.format(date));
      format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale("de"));
      pattern = pattern.replace("%date_de%", format.format(date));
    }
    // name can only have 255 characters
    return StringUtils.truncate(pattern, 255);
  }
  
  /**
   * Collects the contact entries from the input data.
   * Thereby validates that entries have name and type.
   *
   * @param contacts the contacts to collect (maybe empty or null)
   * @return the list of collected contact entries (may be an empty list)
   * @throws PortalException if a contact entry lacks name/type
   */
  protected static List<Map<String, String>> collectContactEntries(List<Map<String, Object>> contacts) throws PortalException {
    List<Map<String, String>> collectedEntries = new ArrayList<Map<String, String>>();
    if (CollectionUtils.isNotEmpty(contacts)) {
      for (Map<String, Object> curContact : contacts) {
        // Both name and user_type are required. A missing value rejects the whole list with 400,
        // and none of the entries is returned.
        if (curContact.get("name") == null || curContact.get("user_type") == null) {
          throw new PortalException("The WorkflowPortfolioHandler " + curContact + " is missing name or type.",
                                    400);
        }
        
        Map<String, String> collectedEntry = new HashMap<String, String>();
        collectedEntry.put("name", ParamUtils.get(curContact, "name"));
        collectedEntry.put("user_type", ParamUtils.get(curContact, "user_type"));
        collectedEntry.put("contactdirgroupid", ParamUtils.get(curContact, "contactdirgroupid"));
        collectedEntries.add(collectedEntry);
      }
    }
    return collectedEntries;
  }

  /**
   * Checks if documents in the given portfolio have been removed.
   * @param portfolioId Id of the workflow portfolio
   * @param appContext The application context
   * @param con The database connection
   * @return True if a document file is missing for any of the text or signature documents
   * @throws SQLException If an database error occurs during checking
   */
  protected static boolean hasRemovedDocuments(final Long portfolioId, final RequestContext appContext, final Connection con) throws SQLException {
    final WorkflDocumentDao2 docDao = new WorkflDocumentDao2(appContext, null);
    boolean removed = false;
    final WorkflDocument dbSearchObj = new WorkflDocument();
    dbSearchObj.setPortfolioId(portfolioId);
    final WorkflDocument dbSearchFilterObj = new WorkflDocument();
    // Empty strings in the filter object select which columns the search loads. The storage path,
    // signature path and name are needed for the file checks below.
    dbSearchFilterObj.setStoragePath("");
    dbSearchFilterObj.setSignaturePath("");
    dbSearchFilterObj.setName("");
    dbSearchObj.setFilter(dbSearchFilterObj);
    final List<WorkflDocument> docList = docDao.find(dbSearchObj, con);
    for(WorkflDocument curDoc : docList) {
      String path = curDoc.getStoragePath();
      if(null != path) {
        // Every document is checked, even after a missing file is found, so each missing path is
        // logged. A null path is not counted as removed.
        if(new File(path).exists()) {
          Log.debug("Document storage file " + path + " of workflow portfolio " + portfolioId + " was not removed by the external virus scanner.");
        } else {
          Log.error("Document storage file " + path + " of workflow portfolio " + portfolioId + " has apparently been removed by the external virus scanner.");
          removed = true;
        }
      }
      path = curDoc.getSignaturePath();
      if(null != path) {
        if(new File(path).exists()) {
          Log.debug("Signature storage file " + path + " of workflow portfolio " + portfolioId + " was not removed by the external virus scanner.");
        } else {
          Log.error("Signature storage file " + path + " of workflow portfolio " + portfolioId + " has apparently been removed by the external virus scanner.");
          removed = true;
        }
      }
    }
    return removed;
  }

  /**
   * Waits the virus scan wait time if needed.
   * @param wait The virus scan wait time in milliseconds
   * @param createdStepCurrentDocuments The documents uploaded at the step phase
   * @throws InterruptedException If an thread error occurs during waiting
   */
  protected static void waitForVirusScan(final long wait, final List<WorkflDocument> createdStepCurrentDocuments) throws InterruptedException {
    //determine the latest uploaded document as a base context for the virus scan wait time calculation
    Optional<WorkflDocument> latestUploadedDocument = createdStepCurrentDocuments.stream()
            .max(Comparator.comparing(WorkflDocument::getUploadTime));
    // An empty list has no maximum, so the method returns without sleeping. A document with a null
    // upload time would make the comparator throw before this point.
    if(!latestUploadedDocument.isPresent()) {
      Log.warn("No waiting for virus scan needed as no workflow document given.");
      return;
    }
    // The wait is measured from the newest upload only. For example, with wait 5000 and the latest
    // upload 1200 ms ago, the thread sleeps 3800 ms. Older documents have had at least that long
    // already.
    long msSinceUpload = System.currentTimeMillis() - latestUploadedDocument.get().getDateCreated().getTime();
    if(wait > msSinceUpload) {
      Log.debug("Waiting " + (wait - msSinceUpload) + "ms for virus scan.");
      Thread.sleep(wait - msSinceUpload);
    } else {
      Log.debug("No waiting for virus scan needed as last document was uploaded " + msSinceUpload + "ms ago and virus scan time is " + wait + "ms.");
    }
  }

  /**
   * Waits the virus scan time if needed
   *
   * @param documents The documents to save temporarily.
   */
  protected void writeAndAwaitVirusScan(final List<DocumentContent> documents, RequestContext requestContext, Connection con) throws PortalException, ConfigException {
    WorkflowConf conf = loadWorkflowConf(getTenantId(), requestContext, con);
    // A null configured wait falls back to the DAO default rather than disabling the wait.
    long wait = conf.getVirusScanWait() == null ? WorkflowConfDao.defaultWaitMillis : conf.getVirusScanWait();
    
    final ContainerFactory containerFactory = (ContainerFactory)ContextHolder.getContainer();
    // Wait 0 or less, or no container to create temp files in, skips the scan step entirely and
    // returns without checking anything.
    if(wait > 0 && null != containerFactory) {
      List<File> tmpFiles = new ArrayList<>();
      try {
        for (DocumentContent docContent: documents) {
          File tmpFile = containerFactory.createTempFile();
          FileUtils.write(tmpFile, docContent.getBytes());
          tmpFiles.add(tmpFile);
        }
      } catch (IOException e) {
        throw new PortalException("Error while writing to temporary file. Reason: " + e.getLocalizedMessage(), 500, e);
      }
      // This sleeps the full configured wait with no credit for time already passed, unlike
      // waitForVirusScan. The temp files must exist before the sleep starts so the scanner has the
      // whole interval to act on them.
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
        String userMessage = "The thread to process the uploaded documents '" + documents + "' has been interrupted while waiting for the virus scan.";
        Log.error( userMessage + e.getMessage() );
        throw new PortalException(userMessage, 500, e);
      }
      // A temp file that vanished during the wait counts as rejected, and the first missing file
      // aborts the upload. The loop only checks that the files still exist. It does not delete
      // them.
      for (File file: tmpFiles) {
        if(!file.exists()) {
          Log.error("Error while processing the uploaded document '" + file.getName() + "'. An external process has removed the temporary file " + file.getAbsolutePath() + ", possible because it was deemed malicious.");
          throw new PortalException("Error while processing file " + file.getName() + " please try uploading a different file", 500);
        }
      }
    }
  }


  /**
   * This method deletes one or more/all workflow portfolio document(s) from the given workflow portfolio.
   *
   * If documentIds is null or empty then the deletion is delegated to the delete document operation.
   *
   * A history entry is created for each deleted document if the workflow portfolio needs one.
   *
   * @param documentIds The unique identifiers of the workflow document(s),
   * @param context The application context,
   * @param connection The database connection,
   * @throws PortalException Is thrown if the documents could not be deleted.
   * @throws ConfigException If the configuration of application is invalid.
   * @throws SQLException If any other error occurs during removal of the document.
   */
  protected void deleteWorkflowPortfolioDocuments(List<Long> documentIds, RequestContext context, Connection connection)
      throws PortalException, ConfigException, SQLException {

    if (CollectionUtils.isEmpty(documentIds)) {
      // No ids given, so delegate to the delete document operation.
      String operationId = "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument";
      deleteByOperation(operationId, context, connection);
      return;
    }

    // The portfolio is taken from the first id only. All ids are expected to belong to that same
    // portfolio.
    WorkflDocument workflDoc = getWorkflDocument(documentIds.get(0), false, context, connection);
    Long portfolioId = workflDoc.getPortfolioId();
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, context, connection);

    String deleteOperationId = "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument";
    List<Long> filteredDocIds = filterDeletableDocuments(portfolio, null, documentIds, deleteOperationId, false, true, context, connection);

    // If ids could be removed proceed:
    if (filteredDocIds != null) {
      WorkflDocumentDao2 docDao = new WorkflDocumentDao2(context, getSettings());
      DocAccessBo accessDao = new DocAccessBo(context, getSettings());
      for (Long docId : filteredDocIds) {
        // delete AccessEntries
        deleteDocumentAccess(docId, accessDao, connection, context);

        WorkflDocument doc = getWorkflDocument(docId, false, context, connection);
        FileRemover.remove(doc);

        // delete the document itself
        WorkflDocument filterdoc = new WorkflDocument();
        filterdoc.setId(docId);
        docDao.delete(filterdoc, connection);

        // Update history if needed and if we have one.
        if (PortfolioNameBo.needsHistory(portfolio)) {
          WorkflPfStep step = loadStep(portfolio.getCurrentStepId(), context, connection);

          // The history entry uses the name and digest of the first document, workflDoc, for every
          // deleted id, not of doc.
          String filename = workflDoc.getName();
          Digest digest = ServiceLocator.getInstance().getDigestService().digest(workflDoc);
          String hash = FingerprintFormatter.format(digest.getDigestBytes());
          String algo = digest.getAlgorithm();

          DocumentHistoryEntry docHist = new DocumentHistoryEntry(filename, hash, algo);

          // Status code 36 is recorded once per deleted document.
          createHistoryWithDetails(portfolio, step, docHist, PortfolioStatus.fromCode(36), null);
        }
      }
    }
  }

  private final void deleteDocumentAccess(Long documentId, DocAccessBo accessDao, Connection connection, RequestContext context) throws ConfigException, SQLException {
    // delete AccessEntries
    WorkflPfDocAccess filterAccess = new WorkflPfDocAccess();
    filterAccess.setDocumentId(documentId);
    accessDao.delete(filterAccess, connection);

    // delete AnnotationEntries
    DocSigAnnotBo annotDao = new DocSigAnnotBo(context, getSettings());
    WflPfDocSigAnnot filterAnnot = new WflPfDocSigAnnot();
    filterAnnot.setDocumentId(documentId);
    annotDao.delete(filterAnnot, connection);
  }

}
