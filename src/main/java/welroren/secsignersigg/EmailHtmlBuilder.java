/*
 * Assembles one themed HTML e-mail as a single string and returns it with an optional inline logo
 * attachment. build resolves the subject, loads theme texts and CSS, scales the logo, then appends
 * sections in a fixed order: logo if top, header, content, logo if bottom, then footer. The
 * section helpers write nested presentation tables whose rows hold div and paragraph wrappers.
 * Subject and body text both go through the same substitution sequence: template placeholders,
 * extra placeholders, URL protocol fixes, then global placeholders. Replacements carries the
 * substitution inputs that these steps read.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import welroren.bo.EMailGroup;
import welroren.secsignerext.HexFormatter;

/**
 * Builds the HTML e-mail (including the inline logo) for one {@link EMailGroup}.
 */
class EmailHtmlBuilder {
    // No comma is appended to a salutation that already ends with one of these characters.
    private static final char[] SALUTATION_PUNCTUATION = {'.', ',', ';', '?', '!', ':'};
    // Repairs URLs whose protocol was prefixed twice.
    @Deprecated
    private static final Map<String, String> URL_PROTOCOL_FIXES;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("http://https:/", "https:/");
        map.put("https://https:/", "https:/");
        map.put("http://http:/", "http:/");
        map.put("https://http:/", "http:/");
        // The map is static and shared by every call, so it is wrapped to stay unmodifiable.
        URL_PROTOCOL_FIXES = Collections.unmodifiableMap(map);
    }

    static RenderedEmail build(EmailTemplate template, EmailOptions options, EMailGroup group,
            EmailRecipient recipient, Replacements replacements, EmailThemeProvider themeProvider,
            Connection connection) throws PortalException {
        Long groupId = group.getId();
        // The subject is resolved first because both the HTML title and the header reuse it.
        String subject = buildSubject(template.getSubject(), replacements);
        EmailThemeTexts texts = EmailThemeTextLoader.load(group, options.getLanguage(), themeProvider, connection);
        StringBuilder builder = new StringBuilder();
        // The subject is escaped for the title. The style block holds the formatted theme styles
        // followed by two theme CSS files; a file that is absent or unreadable adds an empty
        // string.
        builder.append("<html lang='").append(options.getLanguage()).append("'>")
                .append("<head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>")
                .append("<title>").append(escapeHtml(subject)).append("</title>").append("<style>")
                .append(ServiceLocator.getInstance().getEmailStyles().format(texts))
                .append("\n\n\n").append(loadThemeFile("css/secsignid_email_pattern_elements.css", groupId))
                .append("\n\n\n")
                .append(loadThemeFile("css/secsignid_email_pattern.css", groupId)).append("</style>")
                .append("</head>").append("<body>")
                .append("<div class='email-container'>");
        EmailThemeResources resources = themeProvider.getResources(groupId);
        MailAttachment logo = null;
        byte[] logoData = null;
        // If scaling fails, only an error is logged and logoData stays null, so the mail is still
        // built, without a logo.
        try {
            logoData = ImageEncoder.encode(ImageScaler.scaleToHeight(resources.getLogo(texts, connection), 50, true));
        } catch (IOException e) {
            Log.error(e, "Cannot scale email logo");
        }
        if (logoData != null) {
            // The random suffix keeps attachment file names from repeating between mails.
            String logoFileName = "logo." + HexFormatter.toHex(RandomBytes.generate(6));
            logo = new MailAttachment(resources.getLogoMimeType(texts, connection), logoData);
            logo.setFileName(logoFileName);
            // The content ID is derived from the logo bytes, and appendLogo references it through
            // a cid: URL so the image resolves to this attachment.
            logo.setContentId(ContentIds.create(logoData));
            logo.setInline(true);
        } else {
            // logo stays null here, so every appendLogo call below writes nothing.
            Log.warn("Email theme '" + texts + "' does not have an email logo (email logo id: " + texts.getLogoId()
                    + ")");
        }
        // Logo position as "horizontal,vertical".
        String[] position;
        // Without a configured position, the logo defaults to centered at the top.
        if (texts.getLogoPosition() == null) {
            position = new String[]{"center", "top"};
        } else {
            position = texts.getLogoPosition().split(",");
        }
        Long horizontal = AlignmentUtils.parseHorizontal(position[0]);
        Long vertical = AlignmentUtils.parseVertical(position[1]);
        // The logo goes before the header when vertical is top and after the content when it is
        // bottom; any other vertical value leaves it out.
        if (AlignmentUtils.isTop(vertical)) {
            appendLogo(builder, horizontal, logo);
        }
        if (BooleanUtil.isTrue(texts.isHeaderEnabled())) {
            appendHeader(builder, subject, options.getLanguage(), texts, template, options, replacements, resources);
        }
        appendContent(builder, texts, template, options, recipient, replacements, resources, connection);
        if (AlignmentUtils.isBottom(vertical)) {
            appendLogo(builder, horizontal, logo);
        }
        appendFooter(builder, texts);
        builder.append("</div></body></html>");
        // The logo is returned alongside the HTML because the img tag only works if the attachment
        // is sent with it.
        return RenderedEmail.of(template.getTypeId(), subject, builder.toString(), logo);
    }

    /**
     * Returns an empty string both when the file is missing and when reading fails, so callers can
     * append the result unconditionally.
     */
    static String loadThemeFile(String path, Long groupId) {
        try {
            ThemeFile file = ThemeFiles.load(path, groupId, false);
            if (file == null) {
                return "";
            }
            return new String(file.getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.error(e);
            return "";
        }
    }

    static String replacePlaceholders(String body, Replacements replacements, boolean isHtml, boolean wrapAsHtml) {
        StringBuilder builder = new StringBuilder(body);
        if (!CollectionUtils.isEmpty(replacements.removedPlaceholders)) {
            StringUtils.removePlaceholders(builder, replacements.removedPlaceholders);
        }
        StringUtils.replacePlaceholders(builder, replacements.placeholders, true);
        StringUtils.replacePlaceholders(builder, replacements.extraPlaceholders, false);
        StringUtils.replaceAll(builder, URL_PROTOCOL_FIXES);
        StringUtils.replacePlaceholders(builder, GlobalPlaceholders.get(), false);
        // Wrapping applies only when asked for and the text is not already HTML; each tag pair is
        // added only if its tag is missing, so partial markup is completed rather than doubled.
        if (wrapAsHtml && !isHtml) {
            if (builder.indexOf("<html") < 0) {
                builder.insert(0, "<html><body>");
            }
            if (builder.lastIndexOf("</html>") < 0) {
                builder.append("</body></html>");
            }
        }
        return builder.toString();
    }

    /**
     * A non-empty override replaces the template subject, but both go through the same
     * substitution sequence as the body, except that no placeholders are removed.
     */
    static String buildSubject(String subject, Replacements replacements) {
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotEmpty(replacements.subjectOverride)) {
            builder.append(replacements.subjectOverride);
        } else {
            builder.append(subject);
        }
        StringUtils.replacePlaceholders(builder, replacements.placeholders, false);
        StringUtils.replacePlaceholders(builder, replacements.extraPlaceholders, false);
        StringUtils.replaceAll(builder, URL_PROTOCOL_FIXES);
        StringUtils.replacePlaceholders(builder, GlobalPlaceholders.get(), false);
        return builder.toString();
    }

    /**
     * Every section is its own full-width presentation table, closed by closeTable.
     */
    private static StringBuilder openTable(StringBuilder builder, String cssClass) {
        return builder.append("<table class='").append(cssClass)
                .append("' role='presentation' border='0' width='100%' cellspacing='0'><tbody>");
    }

    private static StringBuilder closeTable(StringBuilder builder) {
        return builder.append("</tbody></table>");
    }

    private static StringBuilder appendFooter(StringBuilder builder, EmailThemeTexts texts) {
        openTable(builder, "email-footer");
        // The third footer link has no URL, so it renders with href '#'.
        appendRow(builder, null,
                () -> "<div>" + StringUtils.nullToEmpty(texts.getFooterText()) + "</div>"
                + link(texts.getFooterLink1Text(), texts.getFooterLink1Url(), true)
                + link(texts.getFooterLink2Text(), texts.getFooterLink2Url(), true)
                + link(texts.getFooterLink3Text(), null, true));
        return closeTable(builder);
    }

    private static String link(String text, String href, boolean wrapInDiv) {
        if (text == null && href == null) {
            return "";
        }
        String html = "<a class='link' href='" + StringUtils.defaultIfNull(href, "#") + "'>"
                + StringUtils.defaultIfNull(text, href) + "</a>";
        if (wrapInDiv) {
            return div(html);
        }
        return html;
    }

    /**
     * The inner link is not wrapped in a div, so the anchor sits directly inside the button.
     */
    private static String button(String text, String href) {
        return "<button class='btn-s btn-primary'>" + link(text, href, false) + "</button>";
    }

    private static StringBuilder appendContent(StringBuilder builder, EmailThemeTexts texts, EmailTemplate template,
            EmailOptions options, EmailRecipient recipient, Replacements replacements, EmailThemeResources resources,
            Connection connection) {
        openTable(builder, "email-content");
        // The recipient's display name is added only for personal salutations; otherwise the theme
        // salutation stands alone with its punctuation check.
        if (BooleanUtil.isTrue(texts.isPersonalSalutation())) {
            appendRow(builder, "email-salutation-row",
                    () -> salutation(texts.getSalutation(), EmailSender.displayName(recipient, connection)));
        } else {
            appendRow(builder, "email-salutation-row", () -> salutation(texts.getSalutation(), null));
        }
        // For template type 23, a hint naming the recipient's group is added, preferring the user
        // group over the contact directory group.
        if (template.getTypeId().intValue() == 23 && (recipient.getUserGroup() != null
                || recipient.getContactDirGroup() != null)) {
            String groupName = recipient.getUserGroup() != null ? recipient.getUserGroup().getName()
                    : recipient.getContactDirGroup().getName();
            appendRow(builder, "email-usergroup-signer-hint email-pt-20",
                    () -> paragraph(texts.getUserGroupSignerHint() + " " + escapeHtml(groupName)));
        }
        // Missing required placeholders are appended before substitution. The replaced text is
        // trimmed, runs of empty lines are limited with the argument 2, and line breaks are
        // converted to HTML. Both wrap flags are false, so no html or body tags are added inside
        // the row.
        appendRow(builder, "email-body-row", () -> {
            String body = new String(template.getBody(), StandardCharsets.UTF_8);
            return paragraph(StringUtils.lineBreaksToHtml(StringUtils.limitEmptyLines(
                    replacePlaceholders(appendMissingPlaceholders(template.getRequiredPlaceholders(), body,
                            texts.getPlaceholderFormat(), resources), replacements, false, false).trim(), 2)));
        });
        // Workflow types are assumed to be WorkflowEmailTemplate instances; the cast below relies
        // on that.
        if (EmailTypes.isWorkflow(template.getTypeId())) {
            // Signer names appear only when both the options and the template enable them, and
            // each one only when its placeholder has a non-empty value.
            if (options.isShowSignerNames() && template.isShowSignerNames()) {
                String previousSigner = firstPlaceholderValue(replacements.placeholders, "WORKFLOW_PREV_SIGNER_NAME");
                if (StringUtils.isNotEmpty(previousSigner)) {
                    appendRow(builder, "email-attachment email-pt-20",
                            () -> paragraph(texts.getPreviousSignerLabel() + " " + escapeHtml(previousSigner)));
                }
                String nextSigner = firstPlaceholderValue(replacements.placeholders, "WORKFLOW_NEXT_SIGNER_NAME");
                if (StringUtils.isNotEmpty(nextSigner)) {
                    appendRow(builder, "email-attachment email-pt-20",
                            () -> paragraph(texts.getNextSignerLabel() + " " + escapeHtml(nextSigner)));
                }
            }
            WorkflowEmailTemplate.WorkflowState state = ((WorkflowEmailTemplate) template).getWorkflowState();
            if (options.isAttachDocuments() && state == WorkflowEmailTemplate.WorkflowState.WORKFLOW_END) {
                // An attached file shows its size in MB. Otherwise, the omitted label appears only
                // when at least one attachment was left out.
                if (options.isAttachmentAttached()) {
                    appendRow(builder, "email-attachment email-pt-20",
                            () -> paragraph(texts.getAttachmentLabel() + " (" + options.getAttachmentSizeMb() + "MB)"));
                } else if (options.getOmittedAttachmentCount() > 0) {
                    appendRow(builder, "email-attachment email-pt-20",
                            () -> paragraph(texts.getAttachmentOmittedLabel()));
                }
            }
            if (options.isDownloadLinkEnabled() && state == WorkflowEmailTemplate.WorkflowState.WORKFLOW_END) {
                // The URL is the first value found among the three placeholders, in the order
                // given. If none is found, the link falls back to href '#'.
                String downloadUrl = firstPlaceholderValue(replacements.placeholders,
                        "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", "SIGNATURE_PORTAL_SIGNATURE_URL",
                        "SIGNATURE_PORTAL_DASHBOARD_URL");
                appendRow(builder, "email-downloadlink email-pt-20",
                        () -> paragraph(texts.getDownloadText()) + link(texts.getDownloadLinkText(), downloadUrl, true));
            }
        }
        appendRow(builder, "email-closing", () -> paragraph(texts.getClosing()));
        return closeTable(builder);
    }

    /**
     * The punctuation check runs on the unescaped text. Escaping a name ending in '&' yields
     * "&amp;", whose trailing ';' would otherwise suppress the comma. For example, "Dear" and "Ann
     * & Bo" give the suffix "," and the result "Dear Ann &amp; Bo,".
     */
    private static String salutation(String salutation, String name) {
        if (name == null) {
            return StringUtils.appendUnlessEndsWithAny(salutation, ",", SALUTATION_PUNCTUATION);
        }
        String text = salutation + " " + name;
        String withPunctuation = StringUtils.appendUnlessEndsWithAny(text, ",", SALUTATION_PUNCTUATION);
        return salutation + " " + escapeHtml(name) + withPunctuation.substring(text.length());
    }

    private static String escapeHtml(String text) {
        // Null passes through unchanged, so callers that concatenate it get the text "null".
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    // Placeholder names are looked up in the form %NAME%.
    private static String firstPlaceholderValue(Map<String, String> placeholders, String... names) {
        // Each name is wrapped in '%' before lookup; for example, "WORKFLOW_NEXT_SIGNER_NAME"
        // becomes "%WORKFLOW_NEXT_SIGNER_NAME%".
        return MapUtil.getFirstValue(placeholders, StringUtils.wrapEach(names, '%'));
    }

    // Appends a hint for every required placeholder that the body does not contain.
    private static String appendMissingPlaceholders(String[] requiredPlaceholders, String body, String format,
            EmailThemeResources resources) {
        StringBuilder builder = new StringBuilder(body);
        // The anyMatch pre-check skips the loop when every placeholder is present. Inside the
        // loop, presence is tested against the growing builder, so a placeholder contained in an
        // earlier appended hint counts as present.
        if (requiredPlaceholders != null
                && Arrays.stream(requiredPlaceholders).anyMatch(placeholder -> builder.indexOf(placeholder) == -1)) {
            for (String placeholder : requiredPlaceholders) {
                if (builder.indexOf(placeholder) == -1) {
                    String label = PlaceholderTexts.getDefaultText(placeholder);
                    // Each hint is separated from the preceding text by two line breaks and
                    // formatted with the theme's placeholder format.
                    builder.append("<br><br>").append(resources.formatPlaceholder(label, format));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Null content becomes an empty div rather than the text "null".
     */
    private static String div(String content) {
        return "<div>" + StringUtils.nullToEmpty(content) + "</div>";
    }

    private static String paragraph(String content) {
        return div("<p>" + StringUtils.nullToEmpty(content) + "</p>");
    }

    /**
     * The supplier is evaluated immediately, while the row is written; a null class yields an
     * empty class attribute.
     */
    private static StringBuilder appendRow(StringBuilder builder, String cssClass, Supplier<String> content) {
        return builder.append("<tr><td class='").append(StringUtils.nullToEmpty(cssClass)).append("'>")
                .append(div(content.get()))
                .append("</td></tr>");
    }

    private static StringBuilder appendHeader(StringBuilder builder, String subject, String language,
            EmailThemeTexts texts, EmailTemplate template, EmailOptions options, Replacements replacements,
            EmailThemeResources resources) {
        // The summary paragraph is always written empty, and only workflow mails at their end with
        // download enabled get a button.
        openTable(builder, "email-head").append("<tr><td><div class='email-header'>").append("<h4>").append(escapeHtml(subject))
                .append("</h4>");
        builder.append("<div class='email-summary'>").append("<p class='txt-m'>").append("").append("</p>")
                .append("</div>");
        if (EmailTypes.isWorkflow(template.getTypeId())) {
            WorkflowEmailTemplate.WorkflowState state = ((WorkflowEmailTemplate) template).getWorkflowState();
            if (options.isDownloadLinkEnabled() && state == WorkflowEmailTemplate.WorkflowState.WORKFLOW_END) {
                String downloadUrl = firstPlaceholderValue(replacements.placeholders,
                        "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL",
                        "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL");
                builder.append(button(texts.getDownloadLinkText(), downloadUrl));
            }
        }
        builder.append("</div></td></tr>");
        return closeTable(builder);
    }

    /**
     * Without a logo, the builder is returned untouched, so no empty logo table appears.
     */
    private static StringBuilder appendLogo(StringBuilder builder, Long horizontal, MailAttachment logo) {
        if (logo == null) {
            return builder;
        }
        // Angle brackets are stripped from the content ID because the cid: URL takes the bare ID,
        // and the 50px height matches the height used when scaling.
        openTable(builder, "email-logo").append("<tr><td style='height:50px' align='"
                + AlignmentUtils.toAlign(horizontal) + "'>")
                .append("<div class='preview-logo-container' style='height:50px'>").append("<img src='").append("cid:")
                .append(StringUtils.strip(logo.getContentId(), '<', '>'))
                .append(new StringBuilder().append("' alt='").append(logo.getFileName()).append("' height='")
                .append(50).append("px'>").toString()).append("</div>").append("</td></tr>");
        return closeTable(builder);
    }

    /**
     * The enclosing class reads these fields directly. placeholders feeds substitution and signer
     * or URL lookups, and a null or empty removedPlaceholders skips removal.
     */
    static class Replacements {
        private final String subjectOverride;
        private final Map<String, String> placeholders;
        private final Map<String, String> extraPlaceholders;
        private final Set<String> removedPlaceholders;

        public Replacements(String subjectOverride, Map<String, String> placeholders,
                Map<String, String> extraPlaceholders, Set<String> removedPlaceholders) {
            this.subjectOverride = subjectOverride;
            this.placeholders = placeholders;
            this.extraPlaceholders = extraPlaceholders;
            this.removedPlaceholders = removedPlaceholders;
        }
    }
}
