/*
 * Builds a new PDFAnnotationDataItem that describes how one signature or initials field is drawn
 * and filled. It merges several sources in a fixed order: the stored annotation settings, the
 * signer's image or typed name from the request parameters, the user's profile, workflow-specific
 * options, request text overrides, and finally the position data of the incoming item. Later steps
 * overwrite earlier ones, so the order of the blocks in buildAnnotationItem decides which source
 * wins. The private helper narrows a portfolio's workflow options to those of one annotation.
 * Failed database or configuration lookups are logged and skipped, while an unsupported uploaded
 * image or a forced but missing signature aborts with a PortalException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.bo.SigImg;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflowConf;

public class SignatureAnnotationBuilder {
    /**
     * Returns a new item and only reads from pdfItem. pdfItem may be null; then the signature
     * annotation is used and no position data is copied. queryParams carries the request values
     * read below: text settings, images, typed names and the procuration id. The parameter initial
     * is the language code used when neither the user nor pdfItem supplies one.
     */
    public static PDFAnnotationDataItem buildAnnotationItem(PDFAnnotationDataItem pdfItem, SigAnnotation annotation, SigAnnotation initialsAnnotation, IdProfile currentUser, boolean userNotLoggedIn, Map<String, Object> queryParams, Long portfolioId, RequestContext requestContext, Connection connection, Long workflowId, String initial, boolean disableProfileSigUsage) throws PortalException {
        PDFAnnotationDataItem   retVal = new PDFAnnotationDataItem();
        // Starts as the new item's default contact info type. It keeps that value only when no
        // annotation is selected, and it is passed to the contact info builder further down.
        int                     contactFlags = retVal.getPdfSigAnnotContactInfoTypeId();

        // Get the correct annotation (signature or initials)
        SigAnnotation           selectedSigAnnotation = null;

        if (pdfItem != null) {
            // The incoming item's initials flag picks between the two annotations. Without an
            // item, the signature annotation is always taken.
            selectedSigAnnotation = pdfItem.getIsInitials() ? initialsAnnotation : annotation;
        } else {
            selectedSigAnnotation = annotation;
        }

        // The field counts as initials or QR code if either the incoming item or the annotation
        // type says so. The QR flag later lets a forced signature pass without any image.
        boolean isInitials = (pdfItem != null && pdfItem.getIsInitials()) || AnnotationTypeUtil.isInitials(selectedSigAnnotation.getType());
        boolean isQRCode = (pdfItem != null && pdfItem.isQrcode()) || AnnotationTypeUtil.isQrCode(selectedSigAnnotation.getType());

        // Get the text settings for initials or for the signature
        Map settings = null;

        // textSettings is expected to map numeric type keys, held as strings, to per-type setting
        // maps.
        @SuppressWarnings("unchecked")
        Map<String, Object> textSettings = ParamUtils.getValue(queryParams, new String[]{"textSettings"});

        Map<String, Object> sigSettings  = null;
        Map<String, Object> initSettings = null;

        if (CollectionUtils.isNotEmpty(textSettings)) {
            for (final Map.Entry<String, Object> e : textSettings.entrySet()) {
                // A key that is not an integer makes parseInt throw NumberFormatException, which
                // ends the whole build.
                final int type = Integer.parseInt(e.getKey());
                final Object tS = e.getValue();
                // Non-map values are ignored. Every key other than 24 writes sigSettings, so when
                // there are several such keys the one iterated last wins.
                if (tS instanceof Map) {
                    // type 24: initials
                    if (type == 24) {
                        initSettings = (Map<String, Object>) tS;
                    } else {
                        sigSettings = (Map<String, Object>) tS;
                    }
                }
            }
        }

        // Picks the map the text override block applies. It stays null when the request sent no
        // matching entry, and that disables the block.
        settings = isInitials ? initSettings : sigSettings;

        if (selectedSigAnnotation != null) {
            retVal.setPdfDisplayAnnotation(!selectedSigAnnotation.getHidden());
            retVal.setPdfSigDescription(selectedSigAnnotation.getDescription());
            retVal.setPdfSigLocation(selectedSigAnnotation.getLocation());
            retVal.setPdfSigReason(selectedSigAnnotation.getReason());
            // A missing contact info type falls back to 0x01. The value is kept in contactFlags
            // for the contact info built from the user later.
            contactFlags = selectedSigAnnotation.getContactInfoTypeId() != null ? selectedSigAnnotation.getContactInfoTypeId() : 0x01;
            retVal.setPdfSigAnnotContactInfoTypeId(contactFlags);
            retVal.setPdfSigWidth(selectedSigAnnotation.getWidth());
            retVal.setPdfSigHeight(selectedSigAnnotation.getHeight());
            retVal.setPdfSigPadding(selectedSigAnnotation.getPadding());
            retVal.setPaddingLeft(selectedSigAnnotation.getPaddingLeft());
            retVal.setPaddingTop(selectedSigAnnotation.getPaddingTop());
            retVal.setPaddingRight(selectedSigAnnotation.getPaddingRight());
            retVal.setPaddingBottom(selectedSigAnnotation.getPaddingBottom());
            retVal.setPdfSigShowDate(selectedSigAnnotation.getShowDate());
            retVal.setPdfSigShowTime(selectedSigAnnotation.getShowTime());
            retVal.setPdfSigShowContactInfo(selectedSigAnnotation.getShowContactInfo());
            retVal.setPdfShowReason(selectedSigAnnotation.getShowReason());
            retVal.setPdfShowLocation(selectedSigAnnotation.getShowLocation());
            retVal.setPdfShowDescription(selectedSigAnnotation.getShowDescription());
            retVal.setPdfSigAnnotLabels(selectedSigAnnotation.getAnnotLabels());
            retVal.setPdfShowSignedPhrase(selectedSigAnnotation.getShowSignedPhrase());
            retVal.setPdfSigScaleAnnotElements(selectedSigAnnotation.getScaleAnnotElements());

            retVal.setAdjustWidth(selectedSigAnnotation.getAdjustWidth());
            retVal.setAdjustHeight(selectedSigAnnotation.getAdjustHeight());

            // Nullable values such as font sizes, colours, layouts and indices are copied only
            // when set, so otherwise the new item's own defaults remain.
            if (selectedSigAnnotation.getFontSize() != null) {
                retVal.setPdfSigFontSize(selectedSigAnnotation.getFontSize());
            }

            if (selectedSigAnnotation.getInitialFontSize() != null) {
                retVal.setPdfSigInitialFontSize(selectedSigAnnotation.getInitialFontSize());
            }

            retVal.setPdfSigInitialHandwritingFontFace(selectedSigAnnotation.getInitialHandwritingFontFace());

            if (selectedSigAnnotation.getFontColor() != null) {
                retVal.setPdfSigFontColor(ColorUtils.b(selectedSigAnnotation.getFontColor()));
            }
            if (selectedSigAnnotation.getBackgroundColor() != null) {
                retVal.setPdfSigBackgroundColor(ColorUtils.b(selectedSigAnnotation.getBackgroundColor()));
            }
            retVal.setPdfTransparentBackground(selectedSigAnnotation.getTransparentBackground());
            if (selectedSigAnnotation.getBackgroundImageLayout() != null) {
                retVal.setPdfSigBackgroundImageLayout(selectedSigAnnotation.getBackgroundImageLayout());
            }
            retVal.setPdfSigBackgroundImage(selectedSigAnnotation.getBackgroundImage());
            if (selectedSigAnnotation.getFrameColor() != null) {
                retVal.setFrameColor(ColorUtils.b(selectedSigAnnotation.getFrameColor()));
            }
            if (selectedSigAnnotation.getFrameThickness() != null) {
                retVal.setFrameThickness(selectedSigAnnotation.getFrameThickness());
            }
            final byte[] signerIcon = selectedSigAnnotation.getSignerIcon();

            retVal.setPdfShowSignerIcon(selectedSigAnnotation.getShowSignerIcon());
            retVal.setPdfSignatureSignerIcon(signerIcon);
            retVal.setPdfShowSignerIconAsHighAsAnnotation(selectedSigAnnotation.getSignerIconAsHighAsAnnotation());

            if (selectedSigAnnotation.getSignerIconLayout() != null) {
                retVal.setPdfShowSignerIconLayout(selectedSigAnnotation.getSignerIconLayout());
            }
            if (selectedSigAnnotation.getSignerIconIndex() != null) {
                retVal.setPdfShowSignerIconIndex(selectedSigAnnotation.getSignerIconIndex());
            }

            retVal.setPdfSigUserSignatureImageAsHighAsAnnotation(selectedSigAnnotation.getUserSignatureImageAsHighAsAnnotation());

            if (selectedSigAnnotation.getUserSignatureImageLayout() != null) {
                retVal.setPdfSigUserSignatureImageLayout(selectedSigAnnotation.getUserSignatureImageLayout());
            }
            if (selectedSigAnnotation.getUserSignatureImageIndex() != null) {
                retVal.setPdfSigUserSignatureImageIndex(selectedSigAnnotation.getUserSignatureImageIndex());
            }
            retVal.setPdfSigUserSignatureImageAsBackgroundImage(selectedSigAnnotation.getUserSignatureImageAsBackgroundImage());
            retVal.setPdfSigBackgroundImageTextOverlay(selectedSigAnnotation.getBackgroundImageTextOverlay());
        }

        byte[]                  currentProfileSig = null;
        boolean                 userHasSigImage   = false;
        boolean                 userHasInitials   = false;

        // The profile image is looked up only for a user with a known id and only when profile
        // usage is not disabled. A failed lookup is logged and leaves currentProfileSig null, so
        // every later fallback to it then does nothing.
        if (!disableProfileSigUsage && currentUser != null && currentUser.getUserIdId() != null) {
            SignatureImageService sigImgService = DaoFactory.getDao(SignatureImageService.class);

            try {
                final SigImg currentUserImg = sigImgService.findFirstByUserId(currentUser.getUserIdId(), connection);
                if (currentUserImg != null) {
                    currentProfileSig = currentUserImg.getImage();
                }
            } catch (ConfigException | SQLException e) {
                Log.error(e, "Cannot get signature images of user wth ID '" + currentUser.getUserIdId() + "'");
            }
        }

        // Get configured optional operations from annotation
        boolean sigUploadEnabled  = selectedSigAnnotation.getSignatureUploadEnabled();
        boolean forceSigEnabled   = selectedSigAnnotation.getForceSignature();
        boolean imgSelectEnabled  = selectedSigAnnotation.getImageSelectEnabled();
        boolean useProfileSigImg  = selectedSigAnnotation.getUseProfileSignatureImage();

        // If the request carries a typed name ("username", or "initialsusername" for initials),
        // the typed-name branch runs and the image parameters are ignored.
        boolean initialsParamPresent = ParamUtils.containsKey(queryParams, (Object) (isInitials ? "initialsusername" : "username"));

        if (!initialsParamPresent) {
            final String sigImg         = ParamUtils.getValue(queryParams, new String[]{isInitials ? "initialsimg" : "signatureimg"});
            final boolean removeSigImg  = ParamUtils.isTrue(queryParams, isInitials ? "noinitialsimg" : "nosignatureimg");

            // With a forced signature, an image must come from the upload or the profile unless
            // the field is a QR code. Example: forceSignature is on, there is no "signatureimg",
            // useProfileSignatureImage is on and a profile image was found, so the profile image
            // is used. With no profile image and a non-QR field, the build throws.
            if (forceSigEnabled)
            {
                if (sigImg == null) {
                    // no image uploaded: fall back to the profile image if configured
                    if (useProfileSigImg && currentProfileSig != null) {
                        retVal.setPdfSigUserSignatureImage(currentProfileSig);
                        userHasSigImage = true;
                    }
                    // At least one of image settings is used (profile image, QR code...)?
                    else if (!userHasSigImage && !isQRCode) {
                        throw new PortalException("Settings forbid having no signature image");
                    }
                } else {
                    // ForceSig --> accept the image if its type is supported
                    final byte[] imgBytes = Base64Codec.decode(sigImg);
                    // The uploaded value is Base64-decoded and accepted only if Base64Encoder.a
                    // with these arguments or the GIF check passes. Anything else throws, and the
                    // same test is repeated in the optional-upload branch.
                    if (Base64Encoder.a(imgBytes, 0x01, 0x03) || StringUtils.isGif(imgBytes, null)) {
                        retVal.setPdfSigUserSignatureImage(imgBytes);
                        userHasSigImage = true;
                    } else {
                        throw new PortalException("Uploaded base64 user signature image is of an unsupported type.");
                    }
                }
            } else {
                // The "no image" flag stores a null image but still marks userHasSigImage, so
                // neither the profile fallback nor the incoming item's image refills it later.
                // When the flag is absent and upload, selection and profile use are all disabled,
                // an uploaded image is silently ignored.
                if (removeSigImg) {
                    retVal.setPdfSigUserSignatureImage(null);
                    userHasSigImage = true;
                }
                // Optional features: Accept image only if configuration allows (sig upload, image selection or image from profile)
                else if (sigUploadEnabled || imgSelectEnabled || useProfileSigImg) {
                    // image was uploaded
                    if (sigImg != null ) {
                        final byte[] imgBytes = Base64Codec.decode(sigImg);
                        if (Base64Encoder.a(imgBytes, 0x01, 0x03) || StringUtils.isGif(imgBytes, null)) {
                            retVal.setPdfSigUserSignatureImage(imgBytes);
                            userHasSigImage = true;
                        } else {
                            throw new PortalException("Uploaded base64 user signature image is of an unsupported type.");
                        }
                    }
                    // no image was uploaded
                    else {
                        // Without an upload, the profile image is used only when profile use is
                        // configured. Otherwise nothing is set here, and the incoming item's image
                        // may fill the gap later.
                        if (useProfileSigImg && currentProfileSig != null) {
                            retVal.setPdfSigUserSignatureImage(currentProfileSig);
                            userHasSigImage = true;
                        }
                    }
                }
            }
        }
        else {
            final String sigImg = ParamUtils.getValue(queryParams, new String[]{isInitials ? "initialsusername" : "username"});
            // A blank typed name sets nothing, which leaves the later image fallbacks free to
            // apply. A non-blank one sets the text and clears the image. It also marks both flags,
            // so neither the profile image nor the incoming item's image or initial text replaces
            // it.
            if (!StringUtils.isBlank(sigImg)) {
                retVal.setPdfSigUserInitial(sigImg);
                userHasInitials = true;
                retVal.setPdfSigUserSignatureImage(null);    // remove signature if only initials are used
                userHasSigImage = true;
            }
        }

        // Read procuration ID
        String procurationIdParam = ParamUtils.getValue(queryParams, new String[]{"procurationid"});
        // A non-numeric id makes parseInt throw, and ids of zero or below are ignored. The
        // procuration is loaded for the given workflow. A failed load is only logged and leaves no
        // signer name addition.
        if (StringUtils.isNotEmpty(procurationIdParam)) {
            Integer procurationId = Integer.parseInt(procurationIdParam);
            if (procurationId > 0) {
                ProcurationDao procurationDao = DaoFactory.getDao(ProcurationDao.class);
                WflProcurePttrn prc = null;
                try {
                    prc = procurationDao.load(Long.valueOf(procurationId), workflowId, connection);
                } catch (SQLException | ConfigException e) {
                    Log.error(e);
                }

                if (prc != null) {
                    retVal.setProcurationSignerNameAddition(prc.getSignerNameAddition());
                }
            }
        }

        if (currentUser != null) {
            // Builds contact info from the user's name fields, using contactFlags. The user's
            // language is set first, so the incoming item's language only fills a gap.
            PdfAnnotationDataCodec.buildContactInfo(retVal, contactFlags, null, currentUser.getCommonName(), currentUser.getTitle(), currentUser.getFirstName(), currentUser.getLastName(), currentUser.getPosition(), currentUser.getDepartment(), currentUser.getCompanyName());
            // Take the user's language
            retVal.setLanguageCode(currentUser.getLanguage());

            // Fall back to the profile signature image if no image has been set yet
            if (useProfileSigImg && !userHasSigImage) {
                // Runs after the request branch, so it fills the image only when no upload, typed
                // name or removal flag has already decided it.
                if (currentProfileSig != null) {
                    retVal.setPdfSigUserSignatureImage(currentProfileSig);
                    userHasSigImage = true;
                }
            }
        }

        // Applies only when workflow options are enabled on the annotation and a portfolio is
        // given. Only the first returned option is used, and each of its non-null fields overrides
        // the annotation value; showDate sets both the date flag and the time flag. A lookup
        // failure is logged as a warning and leaves the annotation values in place.
        if (BeanMapper.isTrue(selectedSigAnnotation.getWorkflowOptionsEnabled()) && portfolioId != null) {
            try {
                List<WfPfAnnotOptions> wFAnnotOpt = findWorkflowOptions(selectedSigAnnotation.getId(), portfolioId, requestContext, connection);
                if (!wFAnnotOpt.isEmpty()) {
                    WfPfAnnotOptions option = wFAnnotOpt.get(0);
                    if (option.getShowContactInfo() != null) {
                        retVal.setPdfSigShowContactInfo(option.getShowContactInfo());
                    }
                    if (option.getShowDate() != null) {
                        retVal.setPdfSigShowDate(option.getShowDate());
                        retVal.setPdfSigShowTime(option.getShowDate());
                    }
                    if (option.getShowReason() != null) {
                        retVal.setPdfShowReason(option.getShowReason());
                    }
                    if (option.getSigReason() != null) {
                        retVal.setPdfSigReason(option.getSigReason());
                    }
                }
            } catch (SQLException | ConfigException e) {
                Log.warn("Could not get workflow specific annotation options for portfolio ID " + portfolioId + ": " + e.getMessage());
            }
        }

        // Override visibility and texts if configured
        if (BeanMapper.isTrue(selectedSigAnnotation.getTextOverrideEnabled()) && CollectionUtils.isNotEmpty(settings)) {
            // Runs after the workflow options, so request settings win over them. Each key is
            // applied only when present. The values for "reason", "location" and "description" are
            // cast to String, so a value of another type throws ClassCastException.
            if (settings.containsKey("showname")) {
                retVal.setPdfSigShowContactInfo(ParamUtils.getBoolean(settings, new String[]{"showname"}));
            }
            if (settings.containsKey("showsignedphrase")) {
                retVal.setPdfShowSignedPhrase(ParamUtils.getBoolean(settings, new String[]{"showsignedphrase"}));
            }
            if (settings.containsKey("showdate")) {
                retVal.setPdfSigShowDate(ParamUtils.getBoolean(settings, new String[]{"showdate"}));
            }
            if (settings.containsKey("showtime")) {
                retVal.setPdfSigShowTime(ParamUtils.getBoolean(settings, new String[]{"showtime"}));
            }
            if (settings.containsKey("showreason")) {
                retVal.setPdfShowReason(ParamUtils.getBoolean(settings, new String[]{"showreason"}));
            }
            if (settings.containsKey("reason")) {
                retVal.setPdfSigReason((String) settings.get("reason"));
            }
            if (settings.containsKey("showlocation")) {
                retVal.setPdfShowLocation(ParamUtils.getBoolean(settings, new String[]{"showlocation"}));
            }
            if (settings.containsKey("location")) {
                retVal.setPdfSigLocation((String) settings.get("location"));
            }
            if (settings.containsKey("showdescription")) {
                retVal.setPdfShowDescription(ParamUtils.getBoolean(settings, new String[]{"showdescription"}));
            }
            if (settings.containsKey("description")) {
                retVal.setPdfSigDescription((String) settings.get("description"));
            }
            if (settings.containsKey("showsignericon")) {
                retVal.setPdfShowSignerIcon(ParamUtils.getBoolean(settings, new String[]{"showsignericon"}));
            }
        }

        // Copy the PDF data of the original data item
        if (pdfItem != null) {
            // The incoming item's position and field data replace what was set above. This
            // includes the display flag, which was first taken from the annotation's hidden
            // setting.
            retVal.setPdfSigPositionInFormField(pdfItem.getPdfSigPositionInFormField());
            retVal.setPdfSigPositionInOutlineName(pdfItem.getPdfSigPositionInOutlineName());
            retVal.setPdfDisplayAnnotation(pdfItem.getPdfDisplayAnnotation());
            retVal.setPdfEmptyAnnotationContent(pdfItem.getPdfEmptyAnnotationContent());
            retVal.setIsEndorsement(pdfItem.getIsEndorsement());
            retVal.setIsInitials(pdfItem.getIsInitials());
            retVal.setIsVirtualFormField(pdfItem.getIsVirtualFormField());
            retVal.setIsAnnotationOnly(pdfItem.getIsAnnotationOnly());
            retVal.setPdfSigPosition(pdfItem.getPdfSigPosition());
            retVal.setPdfSigPositionArray(pdfItem.getPdfSigPositionArray());

            // Width and height come from the incoming item only for size-adjustable annotations;
            // otherwise the annotation's size stays.
            if (selectedSigAnnotation.isSizeAdjustable()) {
                retVal.setPdfSigWidth(pdfItem.getPdfSigWidth());
                retVal.setPdfSigHeight(pdfItem.getPdfSigHeight());
            }
            if (pdfItem.getPdfSigBackgroundImage() != null) {
                retVal.setPdfSigBackgroundImage(pdfItem.getPdfSigBackgroundImage());
            }
            // The incoming item's image and typed initial serve only as fallbacks when the request
            // branch did not set them.
            if (pdfItem.getPdfSigUserSignatureImage() != null && !userHasSigImage) {
                retVal.setPdfSigUserSignatureImage(pdfItem.getPdfSigUserSignatureImage());
            }
            if (!StringUtils.isBlank(pdfItem.getPdfSigUserInitial()) && !userHasInitials) {
                retVal.setPdfSigUserInitial(pdfItem.getPdfSigUserInitial());
            }
            // Language order: the user's language first, then the incoming item's, then the
            // initial parameter further down.
            if (retVal.getLanguageCode() == null) {
                retVal.setLanguageCode(pdfItem.getLanguageCode());
            }
            retVal.setSigPosAlignment(pdfItem.getSigPosAlignment());
        }

        // Runs after all copying and overrides, so a signer who is not logged in gets no signer
        // icon, whatever the annotation or settings say.
        if (userNotLoggedIn) {
            retVal.setPdfSignatureSignerIcon(null);
            retVal.setPdfShowSignerIcon(false);
        }

        // Last language fallback: the initial parameter, used only when neither the user nor the
        // incoming item set a language.
        if (retVal.getLanguageCode() == null) {
            retVal.setLanguageCode(initial);
        }

        // Copy JPG, PNG and signer icon settings to the annotation
        try {
            // JPG conversion, PNG transparency and the maximum signer icon dimension come from the
            // workflow configuration. If reading it throws a PortalException, the error is logged
            // and these three settings keep the item's defaults.
            WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowConfigService().getConfigOfWorkflow(workflowId);
            retVal.setJpgConversion(workflowConf.isEnabled("signature_pdf_jpg_conversion"));
            retVal.setPngTransparency(workflowConf.isEnabled("signature_pdf_png_transparency"));
            retVal.setMaxSignerIconDimension(workflowConf.getIntValue("signature_pdf_max_dim_signer_icon"));
        }
        catch (PortalException e) {
            Log.debug("Cannot get workflow settings for JPG and PNG image handling in PDF signature annotations: " + e.getMessage());
            Log.error(e);
        }

        return retVal;
    }

    /**
     * Returns a portfolio's workflow annotation options, never null. A null annotation id returns
     * the full list from workflowAnnotationService.b. Otherwise the list holds at most the first
     * option whose annotation id matches, and it is empty when none does. SQL and configuration
     * errors propagate to the caller.
     */
    @NotNull
    private static List<WfPfAnnotOptions> findWorkflowOptions(Long sigAnnotationId, @NotNull Long portfolioId, RequestContext requestContext, Connection connection) throws ConfigException, SQLException {
        // The @NotNull annotation does not stop a null at runtime; this check throws
        // NullPointerException with the given message.
        Objects.requireNonNull(portfolioId, "Given portfolioID must not be null.");
        WorkflowAnnotationService workflowAnnotationService = DaoFactory.getDao(WorkflowAnnotationService.class);
        final List<WfPfAnnotOptions> allOptions = workflowAnnotationService.b(portfolioId, connection);

        if (sigAnnotationId == null) {
            return allOptions;
        }

        WfPfAnnotOptions selected = allOptions
                .stream()
                .filter(itm -> itm.getSigAnnotId().equals(sigAnnotationId))
                .findFirst()
                .orElse(null);

        List<WfPfAnnotOptions> result = new ArrayList<>();
        if (selected != null) {
            result.add(selected);
        }
        return result;
    }
}
