/*
 * Renders the UI test view from the shared portal page parts.
 */
package welroren.secsignersigg;

public class UiTestPage extends SignaturePortalPage {

    @Override
    public StringBuilder renderHtml() {
        return buildPage("signatureportal/signatureportal_uitest.html");
    }
}
