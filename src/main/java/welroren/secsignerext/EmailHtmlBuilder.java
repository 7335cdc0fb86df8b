/*
 * Builds the full HTML of a themed email. buildEmail loads the group's theme for the language and
 * writes a head with theme CSS and two group stylesheets. It then adds a body of stacked
 * presentation tables in this order: logo when placed at the top, optional header, content, logo
 * when placed at the bottom, and footer. The subject goes through prepareHtml and the body through
 * decorateHtml; both draw placeholder values from one TemplateContext. The scaled logo gets a
 * random Content-ID and is returned with the HTML in an EmailResult so it can be attached inline
 * under that ID. Every member is static and no state is kept between calls apart from the two
 * constant tables.
 */
package welroren.secsignerext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.PortalException;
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
import welroren.secsignersigg.CollectionUtils;
import welroren.secsignersigg.RandomBytes;

/**
 * Generiert das HTML-Layout, setzt Platzhalter ein und bettet Bilder ein.
 * Diese Klasse ist stateless und enthält keine Emailversand- oder Variantenlogik,
 * sondern nur die HTML-Printausgabe des Email Layouts.
 * */
class EmailHtmlBuilder
{
    /**
     * Characters treated as an existing ending of a salutation; buildSalutation passes them so the
     * text does not end up with a second mark such as "Hello!,".
     */
    private final static char[] trailingPunctuation = new char[] {'.', ',', ';', '?', '!', ':'};
    @Deprecated private final static Map<String, String> brokenUrlReplacements;

    static
    {
        Map<String, String> replacements = new HashMap<> ();
        replacements.put ("http://https:/", "https:/");
        replacements.put ("https://https:/", "https:/");
        replacements.put ("http://http:/", "http:/");
        replacements.put ("https://http:/", "http:/");
        // Wrapped unmodifiable because this map is static state read by every call of decorateHtml
        // and prepareHtml.
        brokenUrlReplacements = Collections.unmodifiableMap (replacements);
    }

    /**
     * Eine HTML-Email erzeugen. Der Fokus dieser Methode liegt dabei im
     * Setzen des Emaillayouts. Eingefügt wird:
     * - Das HTML-Template der Email
     * - Embedded image (das Logo)
     *
     * @param application Application context
     * */
    static EmailResult buildEmail (EmailSource template, EmailOptions o, EMailGroup group, EmailSigner emailSigner, TemplateContext templateContext, RequestContext application, Connection con) throws PortalException {
        var groupId = group.getGroupId ();
        // The title is the subject after placeholder replacement, or the context preamble when
        // that has text; the same value feeds the <title> and the header.
        var title = prepareHtml(template.getSubject (), templateContext);
        // Each call resolves the theme by language, so one group can yield different layouts per
        // language.
        var currentEmail = EMailGroupDao.buildTheme (group, o.getLanguage (), application, con);
        var html = new StringBuilder ();

        html.append("<html lang='").append(o.getLanguage ()).append("'>");
        html.append("<head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>");
        // Escaped here because substituted placeholder values in the title must show as text, not
        // markup.
        html.append("<title>").append(escapeText(title)).append("</title>");
        // Theme CSS comes first, then the element and pattern sheets; a missing sheet contributes
        // an empty string, so the style block is always written.
        html.append("<style>")
            .append (AppServices.getInstance ().getThemeStyles ().buildCss (currentEmail))
            .append ("\n\n\n")
            .append (loadTemplateResource("css/secsignid_email_pattern_elements.css", groupId))
            .append ("\n\n\n")
            .append(loadTemplateResource("css/secsignid_email_pattern.css", groupId))
            .append("</style>");
        html.append("</head>");
        html.append("<body>");
        html.append("<div class='email-container'>");

        EmbeddedImage logo = null;
        EmailAssetStore assetStore = application.getAssetStore (groupId);
        byte[] scaledLogo = null;

        // Load or scaling failures are only logged; scaledLogo stays null and the email is built
        // without a logo.
        try
        {
            var logoRaw = assetStore.loadLogo (currentEmail, con);
            // Scaled to 50, the same value appendLogo uses as the pixel height of the cell and
            // image.
            var logoImg = ImageDetector.scale (logoRaw, 50, true);
            scaledLogo = ImageEncoder.encode (logoImg);
        } catch (IOException e) {
            Log.error (e, "Cannot scale email logo");
        }

        if (scaledLogo != null)
        {
            // cid = "Content-ID"
            var cid = "logo." + HexFormatter.toHex (RandomBytes.generate (6));

            logo = new EmbeddedImage (assetStore.getLogoName (currentEmail, con), scaledLogo);
            logo.setContentId (cid);
            // Base64 form of the image, used for embedding it as a MIME part.
            logo.setEncodedData (Base64Codec2.encode (scaledLogo));
            // When no logo exists, logo stays null and appendLogo later writes nothing for either
            // position.
            logo.setInline (true);
        } else Log.warn ("Email theme '" + currentEmail + "' does not have an email logo (email logo id: " + currentEmail.getLogoId () + ")");

        // Mail header & body wird generiert
        var content = new StringBuilder ();
        // The position is stored as "horizontal,vertical", e.g. "left,bottom" gives logoPos
        // ["left", "bottom"]; with no stored value the logo is centered at the top.
        var logoPos = currentEmail.getLogoPosition () == null ? new String[] { "center", "top" } : currentEmail.getLogoPosition ().split (",");
        var hAlignment = AlignmentUtils.parseHorizontal (logoPos[0]);
        var vAlignment = AlignmentUtils.parseVertical (logoPos[1]);
        var showLogoAboveContent = AlignmentUtils.isTop (vAlignment);

        // A top position puts the logo before the header, a bottom position puts it after the
        // content and before the footer; a vertical value that is neither omits the logo.
        if (showLogoAboveContent) appendLogo (content, hAlignment, logo);
        // The header table is written only when the theme enables it.
        if (TextUtils.isTrue (currentEmail.getHeaderEnabled ())) appendHeader (content, title, o.getLanguage (), currentEmail, template, o, templateContext, assetStore);
        appendContent (content, currentEmail, template, o, emailSigner, templateContext, assetStore, con);
        if (AlignmentUtils.isBottom (vAlignment)) appendLogo (content, hAlignment, logo);
        appendFooter (content, currentEmail);

        html.append (content);
        html.append("</div></body></html>");

        // The returned logo may be null; the caller must then attach no inline image.
        return EmailResult.create (template.getType (), title, html.toString (), logo);
    }

    /**
     * Einlesen einer gruppenspezifischen Datei als UTF-8-Text.
     * Liefert einen leeren String, wenn die Datei fehlt oder nicht gelesen werden kann.
     *
     * @param path E.g. 'css/secsignid_email_pattern.css'
     * */
    static String loadTemplateResource (String path, Long groupId)
    {
        try
        {
            // A null file or an IOException both result in an empty string, so callers never
            // receive null.
            var file = FileStore.load (path, groupId, false);

            if (file == null) return "";
            return new String (file.getContent (), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.logException (e);
            return "";
        }
    }

    /**
     * Replaces placeholders in a body fragment. Ignored keys are removed first so they cannot be
     * filled in, then variables, overrides, the URL repair and finally defaults are applied.
     * Defaults come last, so they only reach placeholders still unfilled by the earlier maps.
     */
    static String decorateHtml (String html, TemplateContext context, boolean raw, boolean doFormat)
    {
        var out = new StringBuilder (html);

        if (!CollectionUtils.isEmpty (context.ignoredKeys)) HtmlUtils.removeKeys (out, context.ignoredKeys);

        HtmlUtils.replacePlaceholders (out, context.variables, true);
        HtmlUtils.replacePlaceholders (out, context.overrides, false);
        HtmlUtils.replaceAll (out, brokenUrlReplacements);
        HtmlUtils.replacePlaceholders (out, Defaults.getPlaceholders (), false);

        // Document tags are added only when formatting is wanted and raw is off; appendContent
        // passes false for doFormat, so body fragments stay unwrapped.
        if (doFormat && !raw)
        {
            if (out.indexOf ("<html") < 0) out.insert (0, "<html><body>");
            // Each end is checked separately, so a fragment that has "<html" but lacks "</html>"
            // gets only the closing tags.
            if (out.lastIndexOf ("</html>") < 0) out.append ("</body></html>");
        }

        return out.toString ();
    }

    /**
     * Builds the subject line: a preamble with text replaces the template, then the same
     * replacement chain as decorateHtml runs, without removing ignored keys.
     */
    static String prepareHtml (String template, TemplateContext context)
    {
        var out = new StringBuilder ();

        // Preamble: Heading des Emails setzen bzw. Defaulten
        if (HtmlUtils.hasText (context.preamble)) out.append (context.preamble);
        else out.append (template);
        HtmlUtils.replacePlaceholders (out, context.variables, false);
        HtmlUtils.replacePlaceholders (out, context.overrides, false);
        HtmlUtils.replaceAll (out, brokenUrlReplacements);
        HtmlUtils.replacePlaceholders (out, Defaults.getPlaceholders (), false);

        return out.toString ();
    }

    /** Neuer Bereich <table> */
    private static StringBuilder openTable (StringBuilder o, String classes)
    {
        // Opens a full-width layout table; every caller pairs it with closeTable after its rows.
        return o.append("<table").append(" class='").append(classes).append("'").append(" role='presentation' border='0' width='100%' cellspacing='0'><tbody>");
    }

    /** Schließe <table>-Block vom letzten <tr> */
    private static StringBuilder closeTable (StringBuilder out)
    {
        return out.append("</tbody></table>");
    }

    /** Fußteil des Emails */
    private static StringBuilder appendFooter (StringBuilder out, EMailGroupTheme currentEmail)
    {
        openTable(out, "email-footer");
        // The footer row holds the footer text and up to three links; a link with neither text nor
        // URL adds nothing.
        appendRow(out, null, () ->
        {
            return "<div>" +
                       HtmlUtils.nullToEmpty(currentEmail.getFooterText()) + "<div>" +
                       buildLink (currentEmail.getFirstLinkText(), currentEmail.getFirstLinkUrl(), true) +
                       buildLink (currentEmail.getSecondLinkText(), currentEmail.getSecondLinkUrl(), true) +
                       buildLink (currentEmail.getThirdLinkText(), null, true);
        });

         return closeTable(out);
    }

    /** Erzeuge einen Link als HTML; ohne Text und URL ein leerer String */
    private static String buildLink (String text, String url, boolean wrapDiv)
    {
        if (text == null && url == null) return "";

        var link = "<a class='link'" + " href='" + HtmlUtils.orDefault(url, "#") + "'>" + HtmlUtils.orDefault(text, url) + "</a>";
        return wrapDiv ? wrapDiv(link) : link;
    }

    /**
     * Erzeuge einen Button als HTML
     * @param title Button-Title, bzw inhalt des <a>
     * @param url Ziel des Links
     * */
    private static String buildButton (String title, String url)
    {
        // The link is not div-wrapped here so it sits directly inside the button element.
        return "<button class='btn-s btn-primary'>" +
                   buildLink (title, url, false) +
               "</button>";
    }

    /**
     * Hauptteil des Emails
     * @param template Template
     * @param o Options
     * @param emailSigner Der Email-Empfänger
     * */
    private static StringBuilder appendContent (StringBuilder out, EMailGroupTheme currentEmail, EmailSource template, EmailOptions o,
            EmailSigner emailSigner, TemplateContext ctx, EmailAssetStore assetStore, Connection con)
    {
        // Rows are written in fixed order: salutation, optional group hint, body, workflow rows,
        // closing.
        openTable (out, "email-content");
        // The recipient name is resolved only when the theme asks for it; the lambda runs inside
        // appendRow, so the lookup happens while the row is written.
        if (TextUtils.isTrue (currentEmail.getSalutationWithName ())) appendRow (out, "email-salutation-row", () -> buildSalutation (currentEmail.getSalutation (), UserNameResolver.resolveName (emailSigner, con)));
        else appendRow (out, "email-salutation-row", () -> buildSalutation (currentEmail.getSalutation (), null));
        // For template type 23 a hint is added naming the user group, or the fallback group when
        // the user group is null; without either group no hint row appears.
        if (template.getType ().intValue () == 23 && (emailSigner.getUserGroup () != null || emailSigner.getFallbackGroup () != null))
        {
            var name = (emailSigner.getUserGroup () != null) ? emailSigner.getUserGroup ().getName () : emailSigner.getFallbackGroup ().getName ();
            appendRow (out, "email-usergroup-signer-hint email-pt-20", () -> wrapParagraph (currentEmail.getUserGroupSignerHint () + " " + escapeText (name)));
        }

        // E-mail Body
        appendRow(out, "email-body-row", () -> {
            // The template body is stored as bytes and read as UTF-8.
            var emailContent = new String (template.getBody (), StandardCharsets.UTF_8);
            // Missing required blocks are appended before decoration, so placeholders inside those
            // blocks are replaced too.
            var content = appendMissingBlocks (template.getRequiredBlocks (), emailContent, currentEmail.getBlockContext (), assetStore);

            // Passing doFormat false keeps the fragment free of <html>/<body> tags, since it is
            // placed inside a table cell.
            content = decorateHtml (content, ctx, false, false).trim ();
            content = HtmlUtils.condense (content, 2);
            content = HtmlUtils.toHtml (content);
            return wrapParagraph (content);
        });

        // Anhänge/Hinweise: Workflow
        if (WorkflowTypes.isWorkflow (template.getType ()))
        {
            // nächsten/vorherigen Signer bereitstellen
            if (o.isShowSignerNames () && template.hasSignerSequence ())
            {
                // Vorheriger Signer
                var prevSigner = resolveTemplate (ctx.variables, "WORKFLOW_PREV_SIGNER_NAME");

                if (HtmlUtils.hasText (prevSigner)) appendRow (out, "email-attachment email-pt-20", () -> wrapParagraph ((currentEmail.getPreviousSignerLabel () + " " + escapeText (prevSigner))));

                // Nächster Signer
                var nextSigner = resolveTemplate (ctx.variables, "WORKFLOW_NEXT_SIGNER_NAME");

                if (HtmlUtils.hasText (nextSigner)) appendRow (out, "email-attachment email-pt-20", () -> wrapParagraph ((currentEmail.getNextSignerLabel () + " " + escapeText (nextSigner))));
            }

            // Precondition: a template of a workflow type must be a WorkflowRecord, or this cast
            // throws ClassCastException.
            var wfEvent = ((WorkflowRecord) template).getEvent ();

            // Anhang Dokumenten Portfolio
            if (o.isAttachPortfolio () && wfEvent == WorkflowRecord.WorkflowEvent.WORKFLOW_END)
            {
                if (o.isPortfolioAttached ()) appendRow (out, "email-attachment email-pt-20", () -> wrapParagraph (currentEmail.getAttachmentLabel () + " (" + o.getPortfolioSizeMb () + "MB)"));
                else if (o.getDocumentCount () > 0) appendRow (out, "email-attachment email-pt-20", () -> wrapParagraph (currentEmail.getAttachmentMissingLabel ()));
            }

            // Download URL
            if (o.isShowDownloadLink () && wfEvent == WorkflowRecord.WorkflowEvent.WORKFLOW_END)
            {
                // Keys are tried in order, so the portfolio download URL wins over the signature
                // URL, and the dashboard URL is the last fallback.
                var url = resolveTemplate (ctx.variables, "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL");

                appendRow (out, "email-downloadlink email-pt-20", () -> wrapParagraph (currentEmail.getDownloadText ()) + buildLink (currentEmail.getDownloadLinkText (), url, true));
            }
        }

        // The closing row is always written, even for non-workflow templates.
        appendRow (out, "email-closing", () -> wrapParagraph (currentEmail.getClosing ()));
        return closeTable (out);
    }

    /**
     * Anrede, optional mit dem Namen des Empfängers
     * */
    private static String buildSalutation (String mainSalutation, String signerName)
    {
        // The signer name is escaped before it is joined; a comma is appended unless the text
        // already ends in one of trailingPunctuation, e.g. "Dear" with "Ann" gives "Dear Ann,".
        if (signerName == null) return HtmlUtils.appendUnlessEndsWith (mainSalutation, ",", trailingPunctuation);
        else return HtmlUtils.appendUnlessEndsWith (mainSalutation + " " + escapeText (signerName), ",", trailingPunctuation);
    }

    /** Maskiert Sonderzeichen, damit Text in HTML als Text erscheint */
    private static String escapeText (String text)
    {
        // Null passes through, so callers that concatenate get the text "null".
        if (text == null) return null;

        var sb = new StringBuilder (text.length ());
        for (var c : text.toCharArray ())
        {
            // Five characters are replaced, e.g. "A&B <x>" becomes "A&amp;B &lt;x&gt;"; quotes are
            // covered because attributes here use single quotes.
            switch (c)
            {
                case '&': sb.append ("&amp;"); break;
                case '<': sb.append ("&lt;"); break;
                case '>': sb.append ("&gt;"); break;
                case '"': sb.append ("&quot;"); break;
                case '\'': sb.append ("&#39;"); break;
                default: sb.append (c);
            }
        }
        return sb.toString ();
    }

    private static String resolveTemplate (Map<String, String> resources, String... keys)
    {
        // Each key is wrapped in '%' before lookup, e.g. "A", "B" become "%A%", "%B%"; the
        // engine's resolveFirst picks the value.
        return TemplateEngine.resolveFirst (resources, HtmlUtils.wrapEach (keys, '%'));
    }

    private static String appendMissingBlocks (String[] requiredBlocks, String html, String context, EmailAssetStore assetStore)
    {
        var out = new StringBuilder (html);

        // The anyMatch pre-check skips the loop when every block marker already occurs; otherwise
        // each absent marker adds its block after two line breaks, loaded by the theme's block
        // context.
        if (requiredBlocks != null && Arrays.stream (requiredBlocks).anyMatch (o -> out.indexOf (o) == -1))
            for (var b: requiredBlocks)
                if (out.indexOf (b) == -1)
                {
                    var id = KeyMapper.toBlockId (b);

                    out.append ("<br><br>").append (assetStore.getBlock (id, context));
                }

        return out.toString ();
    }

    private static String wrapDiv (String block)
    {
        // A null block yields an empty div rather than the text "null".
        return "<div>" + HtmlUtils.nullToEmpty(block) + "</div>";
    }

    private static String wrapParagraph (String block)
    {
        return wrapDiv ("<p>" + HtmlUtils.nullToEmpty(block) + "<p>");
    }

    /**
     * Generiert eine Tabellenzeile und fügt sie zu <tbody> zu
     * @param customClass CSS-Klasse der Tabellenzelle
     * @param contentGen CallBack: Erzeugt den Tabellen content selbst
     * */
    private static StringBuilder appendRow (StringBuilder out, String customClass, Supplier<String> contentGen)
    {
        // The supplier runs here, so row content is produced in the order rows are appended; a
        // null class gives class=''.
        return out.append("<tr><td class='").append (HtmlUtils.nullToEmpty (customClass)).append ("'>")
                  .append (wrapDiv (contentGen.get ()))
                  .append ("</td></tr>");
    }

    /**
     * Kopfbereich des Emails mit Titel und ggf. Download-Button
     * */
    private static StringBuilder appendHeader(StringBuilder out, String title, String lang, EMailGroupTheme currentEmail, EmailSource template, EmailOptions options, TemplateContext ctx, EmailAssetStore assetStore)
    {
        // Header with the escaped title and an empty summary paragraph, all inside one row.
        openTable (out, "email-head")
            .append ("<tr><td><div class='email-header'>")
            .append ("<h4>").append (escapeText (title)).append ("</h4>");

            // Zusammenfassung
            out.append ("<div class='email-summary'>")
                .append ("<p class='txt-m'>").append ("").append ("</p>")
                .append ("</div>");

            // Download-Button
            if (WorkflowTypes.isWorkflow (template.getType ()))
            {
                var wfEvent = ((WorkflowRecord) template).getEvent ();

                // Same condition and URL fallback as the download row in appendContent, so a
                // workflow-end email can show the link both as a header button and in the body.
                if (options.isShowDownloadLink () && wfEvent == WorkflowRecord.WorkflowEvent.WORKFLOW_END)
                    out.append (buildButton (currentEmail.getDownloadLinkText (), resolveTemplate (ctx.variables, "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL")));
            }

            out.append ("</div></td></tr>");

        return closeTable (out);
    }

    /**
     * Fügt den Block
     *
     *  <tr>
     *     <td style='height:50px' align='...'>
     *         <div class='preview-logo-container' style='height:50px'>
     *         <img src='cid:...' alt='...' height='50px'>
     *         </div>
     *     </td>
     *  </tr>
     *
     * hinzu.
     * */
    private static StringBuilder appendLogo (StringBuilder out, Long iAlignment, EmbeddedImage embeddedImage)
    {
        // Es wurde kein Emaillogo gesetzt, aber eine Position
        if (embeddedImage == null) return out;

        // One value sets the cell, container and image height, matching the 50 used when scaling
        // the logo.
        var value = 50;
        openTable (out, "email-logo")
            .append("<tr><td style='height:" + value + "px'" + " align='" + AlignmentUtils.toAlignAttribute (iAlignment) + "'>")
            .append("<div class='preview-logo-container'" + " style='" + "height:" + value + "px'>")
                .append("<img src='").append("cid:").append(HtmlUtils.strip (embeddedImage.getContentId (), '<', '>'))
                .append ("' alt='").append (embeddedImage.getName ())
                .append ("' height='").append (value).append ("px'>")
            .append("</div>")
            .append("</td></tr>");

        return closeTable (out);
    }

    /** Platzhalterwerte und Einstellungen für die Ersetzung im Email-Text. */
    static class TemplateContext
    {
        /**
         * When it has text, the preamble replaces the template subject in prepareHtml.
         */
        private final String preamble;
        /**
         * Applied before overrides and defaults in both replacement chains.
         */
        private final Map<String, String> variables;
        private final Map<String, String> overrides;
        /**
         * Used only by decorateHtml, where these keys are removed from the body before any
         * substitution.
         */
        private final Set<String> ignoredKeys;

        public TemplateContext (String preamble, Map<String, String> variables, Map<String, String> overrides, Set<String> ignoredKeys)
        {
            this.preamble = preamble;
            this.variables = variables;
            this.overrides = overrides;
            this.ignoredKeys = ignoredKeys;
        }
    }
}
