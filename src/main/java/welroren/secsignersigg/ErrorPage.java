/*
 * Renders the portal error view from the shared page parts plus the error template.
 */
package welroren.secsignersigg;

/**
 * Error view page.
 */
public class ErrorPage extends SignaturePortalPage {


    @Override
    public StringBuilder renderHtml() {
        return buildPage("signatureportal/signatureportal_error.html");
    }

}
