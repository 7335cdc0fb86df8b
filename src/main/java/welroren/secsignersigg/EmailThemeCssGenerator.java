package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Objects;

import welroren.bo.OrgThemeFont;

/**
 * Creates and processes of the {@link EmailThemeTexts} context for CSS template usage.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class EmailThemeCssGenerator implements DisplayFormatter {

    @Inject
    private RequestContext dbHelper;

    @Inject
    private Connection connection;

    /**
     * Creates a CSS snippet for the provided {@link EmailThemeTexts} context.
     *
     * @param context the context to be formatted.
     * @return the formatted context.
     */
    @Override
    public String format(EmailThemeTexts context) {
        // Both the theme and its org ID are required, because the org theme is looked up by that
        // ID.
        Objects.requireNonNull(context, "Cannot create email group CSS snippet. EMailTheme is null.");
        Objects.requireNonNull(context.getOrgId(), "Cannot create email group CSS snippet. OrgId of EMailTheme is null.");

        CssBuilder css = CssBuilder.create();
        ThemeConfig theme = dbHelper.getTheme(context.getOrgId());
        Long fontId = context.getFontId();

        // A font face is added only when the context names a font and the theme can resolve it;
        // otherwise only the color variables are written.
        if (fontId != null) {
            OrgThemeFont commonEmailFont = theme.findEmailFont(context, connection);
            if (commonEmailFont != null) {
                // The font name is escaped before it is placed into the CSS, and the face is
                // exposed as the variable --email-font-family.
                css.addFontFaceVariable(
                        CssEscaper.escape(commonEmailFont.getName()),
                        commonEmailFont.getFontStyle(),
                        commonEmailFont.getFontWeight(),
                        theme.getEmailFontUrl(context, connection),
                        "--email-font-family"
                );
            }
        }
        // Each color falls back to the theme default when the context value is empty; the border
        // radius always comes from the theme.
        return css.selector("root")
                .property("--email-font", StringUtils.firstNonEmpty(context.getFontColor(), theme.getDefaultValue("--email-font")))
                .property("--email-summary-bg", StringUtils.firstNonEmpty(context.getSummaryBackground(), theme.getDefaultValue("--email-summary-bg")))
                .property("--email-bg", StringUtils.firstNonEmpty(context.getBackground(), theme.getDefaultValue("--email-bg")))
                .property("--border-radius", theme.getValue("--border-radius"))
                .build();
    }

    /**
     * Creates a CSS snippet with the fonts of the given org.
     *
     * @param context the ID of the org whose fonts are formatted.
     * @param includeDefault if the default font should be included in the snippet.
     * @return the formatted context as string.
     */
    @Override
    public String formatUserId(Long context, boolean includeDefault) {
        // Here the context is an org ID, used to load the theme of that org.
        ThemeConfig theme = dbHelper.getTheme(context);
        CssBuilder css = CssBuilder.create();
        // The default font is added before the org fonts, so it comes first in the output.
        if (includeDefault) {
            css.addDefaultFont();
        }
        // Every font of the org theme is added, each name escaped before it goes into the CSS.
        for (OrgThemeFont font : theme.findFonts(connection)) {
            css.addFontFace(
                    CssEscaper.escape(font.getName()),
                    font.getFontStyle(),
                    font.getFontWeight(),
                    theme.getFontUrl(font)
            );
        }
        return css.buildFontFaces();
    }
}
