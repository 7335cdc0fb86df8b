/*
 * Computes where automatic signature annotations go in a PDF and builds PDF form fields from a
 * form definition. The entry points all lead into buildAutoSignatures. buildSingleAutoSignature
 * reads the stored document and its workflow context, buildFromDocumentBytes checks and parses the
 * bytes, and buildWorkflowAutoSignatures loads configured positions filtered by workflow step.
 * buildAutoSignatures turns each parameter map into a placement request and places fixed-page
 * requests at once. It collects 'all'-mode requests for one shared search on the same
 * PagePlacementFinder, then calls finish on it. buildFormFields is independent and turns each
 * field definition into a text or checkbox field.
 */
package welroren.secsignerext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.WorkflowContextDao;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflowContext;
import welroren.secsignersigg.CollectionUtils;
import welroren.secsignersigg.AnnotationTypeUtil;
import welroren.secsignersigg.AutoSignatureLoader;
import welroren.secsignersigg.FieldRectangle;
import welroren.secsignersigg.HorizontalAlignment;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.ParamUtils;
import welroren.secsignersigg.PdfButtonField;
import welroren.secsignersigg.PdfDocument;
import welroren.secsignersigg.PdfException;
import welroren.secsignersigg.PdfFormField;
import welroren.secsignersigg.PdfPage;
import welroren.secsignersigg.PdfTextField;
import welroren.secsignersigg.ServiceLocator;
import welroren.secsignersigg.StringUtils;
import welroren.secsignersigg.VerticalAlignment;
import welroren.secsignersigg.WorkflDocumentDao2;
import welroren.workflow.bo.WorkflDocument;

/**
 * Holds only static methods and declares no fields, and the final modifier prevents subclassing.
 */
public final class AutoSignatureHelper {

    /**
     * Helper method for {@link #buildFromDocumentBytes}, when only a single auto signature position can be possible.
     */
    public static AutoSignaturePosition buildSingleAutoSignature(WorkflowDocumentRecord document, Map<String, Object> autosigParams,
                                                                 SignaturePositionOverride signaturePositionOverride,
                                                                 Long languageCode, RequestContext appContext, Connection conn)
            throws PortalException, ConfigException, SQLException {
        // Any failure while reading the document is rethrown as an PortalException that carries the
        // document ID, so callers only handle one exception type.
        final byte[] docBytes;
        try {
            // The record is cast to WorkflDocument, so a record of another type fails here with
            // ClassCastException. The catch below turns that into a PortalException like any read
            // error.
            docBytes = WorkflDocumentDao2.readBytes((WorkflDocument) document, Integer.MAX_VALUE);
        } catch (Exception e) {
            throw new PortalException("Could not read the workflow document with ID " + document.getId()
                    + " to get the auto signature parameters: " + e.getMessage(), e);
        }
        // Wrapping the single parameter map and its override in one-element lists keeps both at
        // index 0, matching the index-paired lookup of overrides in buildAutoSignatures.
        final List<Map<String, Object>> autosigList = Collections.singletonList(autosigParams);
        final List<SignaturePositionOverride> signaturePositionOverrides = Collections.singletonList(signaturePositionOverride);
        // The workflow context is looked up from the document's context ID because
        // buildAutoSignatures resolves the signature annotation defaults per context and language.
        final WorkflowContext workflowContext = new WorkflowContextDao(appContext, null).findContext(document.getContextId(), languageCode, conn);
        // Returns whichever position the result map yields first, or null when the map is empty,
        // for example when the parameters are marked disabled or no placement produced a result.
        return buildFromDocumentBytes(docBytes, document.getName(), autosigList,
                signaturePositionOverrides, workflowContext, languageCode, appContext, conn)
                .values().stream().findFirst().orElse(null);
    }

    /**
     * Create the autosignature positions for the given document.
     *
     * @param docBytes  bytes of the document (PDF)
     * @param autosigParameterList parameter data for the autosig
     * @return the auto signature positions by their ID
     */
    public static Map<Long, AutoSignaturePosition> buildFromDocumentBytes(byte[] docBytes,
                                                                          String docName,
                                                                          List<Map<String, Object>> autosigParameterList,
                                                                          List<SignaturePositionOverride> signaturePositionOverrides,
                                                                          WorkflowContext workflowContext, Long languageCode,
                                                                          RequestContext appContext, Connection conn)
            throws PortalException, ConfigException, SQLException {
        // The content check runs before parsing, so a non-PDF document fails with status 500
        // without any attempt to construct a PdfDocument.
        if (!StringUtils.isPdf(docBytes)) {
           throw new PortalException("Workflow document does not contain a PDF.", 500);
        }

        PdfDocument pdfDocument = null;
        try {
            pdfDocument = new PdfDocument(docBytes);
        } catch (ParseException | PdfException e) {
            // Parser and PDF failures are both reported as a PortalException with status 500,
            // keeping the original exception as the cause.
            throw new PortalException("Internal parse or PDF exception", 500, e);
        }

        return buildAutoSignatures(pdfDocument, docName, autosigParameterList, signaturePositionOverrides,
                workflowContext, languageCode, appContext, conn);
    }

    /**
     * Build the auto signature positions set for the defined workflow positions.
     *
     * @param pdfDocument         the document with the auto signatures in it
     * @param workflowContext     context holding the related objects
     * @param workflowStepId  the step value
     * @return the auto signature position result collection
     */
    public static List<AutoSignaturePosition> buildWorkflowAutoSignatures(PdfDocument pdfDocument, String docName,
                                                                          WorkflowContext workflowContext, Long languageCode,
                                                                          Long workflowStepId, RequestContext appContext,
                                                                          Connection conn)
            throws ConfigException, SQLException, PortalException {
        // Loads every configured position for the language, and the step filter is applied in
        // memory afterwards.
        final List<AutoSigPos> autosigPositions = new AutoSignatureLoader(appContext, null).findPositions(languageCode, conn);
        // A position without a step ID applies to every step, while one with a step ID applies
        // only to a matching step. Objects.equals compares the Long values rather than references
        // and tolerates null, so a null workflowStepId matches only positions without a step.
        final List<AutoSigPos> filteredPositions = autosigPositions.stream().filter(pos ->
                pos.getWorkflowStepId() == null || Objects.equals(pos.getWorkflowStepId(), workflowStepId)).collect(Collectors.toList());
        // No overrides are passed, so each position keeps the coordinates of its annotation style.
        // collectNonNull yields null rather than an empty list when nothing was placed, so callers
        // must handle null.
        return collectNonNull(buildAutoSignatures(pdfDocument, docName,
                AutoSignatureLoader.toParameterMaps(filteredPositions), null,
                workflowContext, languageCode, appContext, conn));
    }

    /**
     * Build the list of AutoSignaturePosition based on the given search phrases
     *
     * @param pdfDocument pdf document in which we should look for the placeholders
     * @param autoSigPositionList the auto signature parameters
     * @return the correctly positioned (calculated) auto signatures.
     */
    public static Map<Long, AutoSignaturePosition> buildAutoSignatures(PdfDocument pdfDocument,
                                                                       String docName,
                                                                       List<Map<String, Object>> autoSigPositionList,
                                                                       List<SignaturePositionOverride> signaturePositionOverrides,
                                                                       WorkflowContext workflowContext, Long languageCode,
                                                                       RequestContext appContext, Connection conn)
            throws PortalException, SQLException, ConfigException {
        // Results are keyed by the position's ID, so a later result with the same ID replaces an
        // earlier one.
        final Map<Long, AutoSignaturePosition> ret = new HashMap<>();
        if (autoSigPositionList == null || pdfDocument == null) {
            return ret;
        }

        // use returned PDF-Document and search for its positions
        final PagePlacementFinder placementFinder = new PagePlacementFinder(pdfDocument);
        // Maps each 'all'-mode request back to its parameter map so the result fields can be
        // filled from the right map after the joint search.
        final Map<SignaturePlacementRequest, Map<String, Object>> bestPosRequests = new HashMap<>();

        final int size = autoSigPositionList.size();
        // The index loop keeps idx aligned with signaturePositionOverrides, which is read at the
        // same index. A non-empty overrides list therefore needs at least as many entries as the
        // parameter list.
        for (int idx = 0; idx < size; idx++) {
            final Map<String, Object> positionParameter = autoSigPositionList.get(idx);
            // Disabled entries are skipped before any validation, so they may lack a search phrase
            // or page mode without causing an error.
            if (ParamUtils.isDisabled(positionParameter)) {
                continue;
            }

            // A missing search phrase or page mode aborts the whole call, even if earlier entries
            // were already placed. Objects.toString with a null default keeps an absent key as
            // null instead of turning it into the text "null".
            final String searchPhrase = Objects.toString(positionParameter.get("searchphrase"), null);
            if (searchPhrase == null) {
                throw new PortalException("The parameter 'searchPhrase' for auto signature is not provided");
            }
            final String pageMode = Objects.toString(positionParameter.get("pagemode"), null);

            if (pageMode == null) {
                throw new PortalException("The parameter 'pagemode' for auto signature is not provided");
            }

            final String xalignment = ParamUtils.getString(positionParameter, "xalignment");
            final String yalignment = ParamUtils.getString(positionParameter, "yalignment");
            final HorizontalAlignment horizontalAlignment = HorizontalAlignment.parse(xalignment);
            final VerticalAlignment verticalAlignment = VerticalAlignment.parse(yalignment);

            Long wflActionTypeId = null;

            // The action type is resolved in priority order. The 'isautoseal' flag forces 5,
            // otherwise an explicit 'wflactiontypeid' is used, and with neither the warning below
            // falls back to 2. For example, a map with isautoseal set and wflactiontypeid 3
            // resolves to 5.
            if (ParamUtils.isFlagSet(positionParameter, "isautoseal")) {
                wflActionTypeId = 5L;
            } else if (positionParameter.get("wflactiontypeid") != null) {
                wflActionTypeId = ParamUtils.getLong(positionParameter, "wflactiontypeid");
            }

            if (wflActionTypeId == null) {
                Log.warn("Workflow action type id unknown for defined automatic signature position. "
                        + "Defaulting to simple signature annotation style");
                wflActionTypeId = 2L;
            }

            // The resolved action type selects an annotation settings type. The SigAnnotation for
            // that type, context and language supplies the default x and y.
            final int annotationStyle = AnnotationTypeUtil.toSettingsType(wflActionTypeId.intValue());
            final SigAnnotation sigAnnotation = ServiceLocator.getInstance().getSigAnnotationService().getSigAnnotation(
                    annotationStyle, workflowContext, languageCode);

            // intValue drops any fractional part the stored coordinates may carry before they are
            // widened back to double.
            double xPos = sigAnnotation.getX().intValue();
            double yPos = sigAnnotation.getY().intValue();
            if (CollectionUtils.isNotEmpty(signaturePositionOverrides)) {
                // A null entry in the override list leaves this position at its annotation
                // defaults.
                SignaturePositionOverride posOverride = signaturePositionOverrides.get(idx);
                if (posOverride != null) {
                    if (posOverride.getX() != null) {
                        final double newXPos = posOverride.getX().doubleValue();
                        // Override coordinates with an absolute value of 1 or less are ignored and
                        // the default stays. For example, x 0.5 or -1 keeps the default, while x
                        // 120 replaces it. Each axis is checked on its own, so an override can
                        // change only y.
                        if (Math.abs(newXPos) > 1) {
                            xPos = newXPos;
                        }
                    }
                    if (posOverride.getY() != null) {
                        final double newYPos = posOverride.getY().doubleValue();
                        if (Math.abs(newYPos) > 1) {
                            yPos = newYPos;
                        }
                    }
                }
            }

            // The request carries the search phrase together with the chosen position and
            // alignment, and its outcome is read back from it through getResult after placement.
            final SignaturePlacementRequest placementRequest = new SignaturePlacementRequest(searchPhrase);
            placementRequest.setPosition(xPos, yPos, horizontalAlignment, verticalAlignment);

            // set template anchor if the search phrase is a template keyword
            final Long pageIndex = (Long) positionParameter.get("anchorPage");
            final Long top = (Long) positionParameter.get("anchorTop");
            final Long left = (Long) positionParameter.get("anchorLeft");
            final Long anchorWidth = (Long) positionParameter.get("anchorWidth");
            final Long anchorHeight = (Long) positionParameter.get("anchorHeight");
            final Long templatePageWidth = (Long) positionParameter.get("templatePageWidth");
            final Long templatePageHeight = (Long) positionParameter.get("templatePageHeight");
            final Boolean isTemplateKeyword = (Boolean) positionParameter.get("isTemplateKeyword");

            // The anchor values are cast directly, so any value present must already be a Long or
            // Boolean. A template anchor is set only when isTemplateKeyword is TRUE, and absent
            // anchor values are passed on as null.
            if (isTemplateKeyword != null && isTemplateKeyword) {
                placementRequest.setTemplateAnchor(pageIndex, top, left, anchorWidth, anchorHeight,
                        templatePageWidth, templatePageHeight, true);
            }

            try {
                // Page modes are compared ignoring case. 'first' uses page 0, 'last' uses the page
                // count minus 1, 'custom' needs a non-empty 'pages' list, and any other value
                // throws.
                if (pageMode.equalsIgnoreCase("all")) { // collected here and placed by the best position search below
                    bestPosRequests.put(placementRequest, positionParameter);
                } else if (pageMode.equalsIgnoreCase("first")) {
                    placementFinder.placeOnPage(0, placementRequest);
                } else if (pageMode.equalsIgnoreCase("last")) {
                    placementFinder.placeOnPage(pdfDocument.getPageCount() - 1, placementRequest);
                } else if (pageMode.equalsIgnoreCase("custom")) {
                    // The custom pages come from the 'pages' parameter as a list of longs, and all
                    // of them are handed to the finder with the same request.
                    final List<Long> pages = ParamUtils.getPageList(positionParameter, "pages");
                    if (CollectionUtils.isEmpty(pages)) {
                        throw new PortalException("The parameter 'pages' for auto signature is not provided or the list is empty");
                    }
                    placementFinder.placeOnPages(pages, placementRequest);
                } else {
                    throw new PortalException("Unknown parameter value of the 'pagemode' for auto signature");
                }
            } catch (ParseException e) {
                // A page that cannot be parsed during placement aborts the whole build with status
                // 500.
                throw new PortalException("Could not parse the PDF page", 500, e);
            }

            // Positions placed on fixed pages are completed here. 'all'-mode requests are
            // completed in the second loop, after findBestPositions has run.
            final AutoSignaturePosition elem = (AutoSignaturePosition) placementRequest.getResult();
            if (elem != null) {
                elem.setSearchPhrase(searchPhrase);
                elem.setAutoSigPosId(ParamUtils.getLong(positionParameter, "autosigposid"));
                elem.setTeaserText(ParamUtils.getString(positionParameter, "teasertext"));
                elem.setAutoSeal(ParamUtils.getBoolean(positionParameter, "isautoseal"));
                // The stored action type is the raw 'wflactiontypeid' parameter, not the value
                // resolved above from the auto-seal flag or the fallback.
                elem.setActionTypeId(ParamUtils.getLong(positionParameter, "wflactiontypeid"));
                ret.put(elem.getId(), elem);
            }
        }

        // now find best positions for requests with mode 'all'
        if (CollectionUtils.isNotEmpty(bestPosRequests)) {
            Log.info("Find best signature position in " + placementFinder.getPageCount() + " rendered pages for methods "
                + bestPosRequests.keySet() + ".");
            long startTime = System.currentTimeMillis();
            // All collected requests are searched in a single call on the same finder, and the
            // elapsed time is logged around it.
            placementFinder.findBestPositions(bestPosRequests.keySet());
            Log.info("Found best signature positions in " + (System.currentTimeMillis() - startTime) + "ms.");

            for (Map.Entry<SignaturePlacementRequest, Map<String, Object>> entry : bestPosRequests.entrySet()) {
                final PlacementResult result = entry.getKey().getResult();
                final Map<String, Object> map = entry.getValue();

                // The instanceof check also skips requests whose search produced no result, since
                // null is never an instance of any type.
                if (result instanceof AutoSignaturePosition) {
                    AutoSignaturePosition elem = (AutoSignaturePosition) result;
                    elem.setSearchPhrase(ParamUtils.getString(map, "searchphrase"));
                    elem.setAutoSigPosId(ParamUtils.getLong(map, "autosigposid"));
                    elem.setTeaserText(ParamUtils.getString(map, "teasertext"));
                    elem.setAutoSeal(ParamUtils.getBoolean(map, "isautoseal"));
                    elem.setActionTypeId(ParamUtils.getLong(map, "wflactiontypeid"));
                    // Unlike fixed-page placements, 'all'-mode results also receive the signer
                    // name, step ID, first and last name and the auto-completion flag. Their
                    // search phrase is read back from the map through ParamUtils.
                    elem.setSignerName(ParamUtils.getString(map, "signername"));
                    elem.setWorkflowStepId(ParamUtils.getLong(map, "workflowstepid"));
                    elem.setSignerFirstName(ParamUtils.getString(map, "signerFirstName"));
                    elem.setSignerLastName(ParamUtils.getString(map, "signerLastName"));
                    elem.setAutoCompletion(ParamUtils.getBoolean(map, "isautocompletion"));
                    ret.put(elem.getId(), elem);
                }
            }
        }

        // finish is called once, after both the immediate placements and the joint search have
        // used the finder.
        placementFinder.finish();
        return ret;
    }

    private static List<AutoSignaturePosition> collectNonNull(Map<Long, AutoSignaturePosition> positionMap) {
        // An empty or null map gives null instead of an empty list. Otherwise null values are
        // dropped and the rest keep the map's iteration order.
        if (CollectionUtils.isEmpty(positionMap)) {
            return null;
        }
        final List<AutoSignaturePosition> positionList = new ArrayList<>();
        for (AutoSignaturePosition pos : positionMap.values()) {
            if (pos != null) {
                positionList.add(pos);
            }
        }
        return positionList;
    }

    public static List<PdfFormField> buildFormFields(FormDefinition formDef, PdfDocument pdfDocument,
                                                     Map<Integer, String> formFieldValues,
                                                     String timezone)
            throws PdfException, PortalException, ConfigException {
        final List<PdfFormField> resultFields = new ArrayList<>();
        // Each field definition becomes one PdfFormField in the definition's order, and the first
        // failing field aborts the whole list.
        for (FormFieldDef fieldDef : formDef.getFields()) {
            PdfFormField pff;
            final FieldTypeInfo fieldTypeInfo = fieldDef.getTypeInfo();
            // The page is fetched by the field's page index because its height is needed to turn
            // the field's offset into a y coordinate.
            final PdfPage page = pdfDocument.getPage(fieldDef.getPageIndex().intValue());
            // A field with no entry in the value map gets a null value.
            final String xmlVal = formFieldValues.get(fieldDef.getId());
            final Integer dataType = FormFieldTypes.typeOf(fieldTypeInfo.getDataType());
            try {
                if (FormFieldTypes.TYPE_TEXT.equals(dataType) || FormFieldTypes.TYPE_TEXT_MULTILINE.equals(dataType)) {
                    boolean multiline = false;
                    if (FormFieldTypes.TYPE_TEXT_MULTILINE.equals(dataType)) {
                        multiline = true;
                    }
                    // The rectangle's y is the page height minus the field's y offset. For a page
                    // 842 units high and an offset of 100, this gives 742.
                    final FieldRectangle rt = new FieldRectangle(fieldDef.getX().intValue(),
                            page.getHeight() - fieldDef.getYOffset().intValue(),
                            fieldDef.getWidth().intValue(), fieldDef.getHeight().intValue());

                    pff = new PdfTextField(fieldDef.getName(), xmlVal, fieldDef.getPageIndex(), rt, multiline);
                    pff.setFlags(0);
                } else if (FormFieldTypes.TYPE_CHECKBOX.equals(dataType)) {
                    final FieldRectangle rt = new FieldRectangle(fieldDef.getX().intValue(),
                            page.getHeight() - fieldDef.getYOffset().intValue(),
                            fieldDef.getWidth().intValue(), fieldDef.getHeight().intValue());
                    // Boolean.valueOf is true only for the text "true" in any letter case, so
                    // null, "yes" or "1" all become "false".
                    pff = new PdfButtonField(fieldDef.getName(), PdfButtonField.CHECKBOX, String.valueOf(Boolean.valueOf(xmlVal)),
                            fieldDef.getPageIndex(), rt);
                    // When the field type has a formatter, its output for the given timezone
                    // replaces the checkbox value set above.
                    if (fieldTypeInfo.getFormatter() != null) {
                        pff.setValue(fieldTypeInfo.getFormatter().format(timezone));
                    }
                    pff.setFlags(1);
                } else {
                    // Any data type other than the two text types and checkbox is rejected. The
                    // catch below rewraps this the same way as a PDF failure, adding the field
                    // name.
                    throw new PortalException("Form field datatype '" + fieldTypeInfo.getDataType() + "' unknown");
                }
            } catch (PdfException | PortalException ex) {
                // The label in the message comes from the formatter, or is null when the field
                // type has no formatter.
                throw new PortalException("Error create pdf form field: name:'" + fieldDef.getName() + "', "
                        + "label:'" + (fieldTypeInfo.getFormatter() != null
                        ? fieldTypeInfo.getFormatter().format(timezone) : null) + "'", ex);
            }

            resultFields.add(pff);
        }

        return resultFields;
    }
}
