/*
 * Drives the tab strip and status line of a verification dialog from the outcome of an evidence
 * record check. showEvidence builds the record's info and model and hands them to the hash tree
 * panel, which calls back showResult. That callback stores the text, sets the tree status and the
 * continue flag, and each of these refreshes the tab icons. Icon refreshes also run on every tab
 * change, and landing on the fourth tab submits the result through the dispatcher, which hides the
 * owner frame and notifies the client listener.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Frame;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import welroren.common.GeneralOptions;

public class VerificationTabController implements VerificationContext, VerificationResultListener {
    private JTabbedPane tabPane;
    private JLabel statusLabel;
    private HashTreePanel hashTreePanel;
    private ImagePanel imageLoader;

    /** Controller to be notified when verification takes place. */
    private VerificationDispatcher dispatcher;

    /**
     * Signature status codes for the second tab's icon; unavailable, undefined and any unlisted
     * value all map to the unknown icon.
     */
    private final static int SIG_STATUS_UNDEFINED = -1;
    private final static int SIG_STATUS_PERFECT = 1;
    private final static int SIG_STATUS_DEFECT = 2;
    private final static int SIG_STATUS_UNAVAILABLE = -2;

    private int signatureStatus;
    /**
     * Boxed so that null means no result yet; it becomes true or false only in showResult, and
     * submitVerification does nothing while it is null.
     */
    private Boolean continueEnabled;

    /**
     * Tree status codes; the field's initial value 0 matches neither, so the third tab shows the
     * unknown icon until a result arrives.
     */
    private final static int TREE_STATUS_OK = 1;
    private final static int TREE_STATUS_BAD = 2;
    private int hashTreeStatus;

    /** verification result text of evidence record */
    private String signatureText;

    /** evidence record to verify */
    private EvidenceRecord evidenceRecord;

    private HashTreeData hashTreeData;

    /** Selects the "files loaded" icon of the first tab. */
    private boolean filesLoaded;
    /** Evidence bytes */
    private byte[][] evidenceBytes;
    private String[] signerEmails;

    private Frame ownerFrame;
    private SignatureOptions options;
    private HashMap<String, ImageIcon> icons;

    /**
     * Tabs of the dialog: 0 input files, 1 signature check, 2 hash tree (optional), 3 continue;
     * the continue tab and the dispatcher exist only when a client listener is given. Icons are
     * looked up by the names used in updateTabIcons, e.g. "gfx/tabContinue-on.gif".
     */
    public VerificationTabController(Frame ownerFrame, JTabbedPane tabPane, JLabel statusLabel,
            HashTreePanel hashTreePanel, ImagePanel imageLoader, SignatureOptions options,
            HashMap<String, ImageIcon> icons, VerificationListener listener) {
        this.ownerFrame = ownerFrame;
        this.tabPane = tabPane;
        this.statusLabel = statusLabel;
        this.hashTreePanel = hashTreePanel;
        this.imageLoader = imageLoader;
        this.options = options;
        this.icons = icons;
        this.signatureStatus = SIG_STATUS_UNDEFINED;
        // Without a listener there is no dispatcher, so the continue icon is never set and nothing
        // is submitted.
        if (null != listener) {
            this.dispatcher = new VerificationDispatcher(this, listener);
        }
        // Every tab switch redraws all icons, which also triggers submission when the fourth tab
        // is chosen.
        tabPane.addChangeListener(e -> updateTabIcons());
    }

    /**
     * Checks the evidence record against the data it protects and shows it in the hash tree
     * panel, which reports the result back through showResult.
     */
    public void showEvidence(EvidenceRecord record, byte[] data, String[] signerEmails)
            throws IOException, ParseException {
        // State is stored before the panel is filled, because the panel calls showResult directly,
        // and a submission in that call reads signerEmails.
        this.evidenceRecord = record;
        this.signerEmails = signerEmails;
        this.filesLoaded = true;
        EvidenceRecordInfo info = new EvidenceRecordInfo(record, data);
        EvidenceRecordModel model = new EvidenceRecordModel(info);
        // The cast throws ClassCastException unless the model's tree is a HashTreeData; the stored
        // tree is what getHashTree returns.
        this.hashTreeData = (HashTreeData) model.getHashTree();
        hashTreePanel.showEvidence(this, info, model, record);
    }

    /**
     * Updates the status icons of tabs displayed by the dialog.
     */
    private final void updateTabIcons() {
        // first tab: input files
        String s = (filesLoaded ? "gfx/tabLoadFilesOk" : "gfx/tabLoadFiles");
        // Names combine a base and a selection suffix; for example, files loaded with tab 0
        // selected gives gfx/tabLoadFilesOk-on.gif.
        s += (tabPane.getSelectedIndex() == 0 ? "-on.gif" : "-off.gif");
        Icon i0 = icons.get(s);

        tabPane.setIconAt(0, i0);

        // second tab: signature check
        String txt;
        switch (signatureStatus) {
        case SIG_STATUS_UNAVAILABLE:
            txt = "gfx/tabSigCheckUnknown";
            break;
        case SIG_STATUS_UNDEFINED:
            txt = "gfx/tabSigCheckUnknown";
            break;
        case SIG_STATUS_PERFECT:
            txt = "gfx/tabSigCheckOk";
            break;
        case SIG_STATUS_DEFECT:
            txt = "gfx/tabSigCheckWrong";
            break;
        default:
            txt = "gfx/tabSigCheckUnknown";
        }
        txt += (tabPane.getSelectedIndex() == 1 ? "-on.gif" : "-off.gif");
        Icon i1 = icons.get(txt);

        tabPane.setIconAt(1, i1);

        // The hash tree tab is optional, so its icon is set only when more than two tabs exist.
        if (tabPane.getTabCount() > 2) {
            // third tab: hashtree check
            switch (hashTreeStatus) {
            case TREE_STATUS_OK:
                txt = "gfx/tabHashtreeCheckOk";
                break;
            case TREE_STATUS_BAD:
                txt = "gfx/tabHashtreeCheckWrong";
                break;
            default:
                txt = "gfx/tabHashtreeCheckUnknown";
            }

            txt += (tabPane.getSelectedIndex() == 2 ? "-on.gif" : "-off.gif");
            Icon i2 = icons.get(txt);

            tabPane.setIconAt(2, i2);
        }

        if (null != dispatcher) {
            // fourth tab: continue
            Icon i3 = icons.get("gfx/tabContinue" + (null == continueEnabled ? "-off.gif" : "-on.gif"));
            tabPane.setIconAt(3, i3);
        }

        // This runs on every icon refresh, not only on tab changes, so any refresh while tab 3 is
        // selected submits again.
        if (tabPane.getSelectedIndex() == 3) {
            submitVerification();
        }
    }

    @Override
    public EvidenceRecord getEvidenceRecord() {
        return evidenceRecord;
    }

    /**
     * @see welroren.secsignersigg.VerificationContext#getOptions()
     */
    @Override
    public GeneralOptions getOptions() {
        return options;
    }

    /**
     * @see welroren.secsignersigg.VerificationContext#getHashTree()
     */
    @Override
    public HashTree getHashTree() {
        return hashTreeData;
    }

    /**
     * Each tree status change redraws the icons immediately.
     */
    private final void setHashTreeStatus(int treeStatus) {
        hashTreeStatus = treeStatus;
        updateTabIcons();
    }

    /**
     * The flag is stored either way, but the icons are redrawn only when a continue tab exists.
     */
    private final void setContinueEnabled(boolean ok) {
        continueEnabled = ok;
        if (null != dispatcher) {
            updateTabIcons();
        }
    }

    private final void submitVerification() {
        // pass the result to the dispatcher; nothing is submitted before a result has been shown
        if (null != dispatcher && null != continueEnabled) {
            // The evidence is encoded from the panel's verification info into a one-element array;
            // if that fails, null is passed on instead.
            if (!evidenceFetched) {
                try {
                    evidenceBytes = new byte[1][];
                    evidenceBytes[0] = hashTreePanel.getVerifyInfo().getEncoded();
                } catch (Exception ae) {
                    Log.error("Could not retrieve evidence record: " + ae);
                    evidenceBytes = null;
                }
            }
            // continueEnabled is known to be non-null here, so unboxing it as the success value
            // cannot throw.
            dispatcher.notifyListener(continueEnabled, signatureText, evidenceBytes, signerEmails);
        }
    }

    private boolean evidenceFetched;

    /**
     * Sets the tree status to bad, shows the invalid image and turns the label red; showResult
     * later replaces this label text with its message.
     */
    private final void showInvalidHashTree() {
        setHashTreeStatus(TREE_STATUS_BAD);

        imageLoader.setImage("gfx/i_nicht_gueltig.gif");
        statusLabel.setText("Hashwertbaum nicht g\u00fcltig!");
        statusLabel.setForeground(Color.RED);
    }

    /**
     * Called by the dispatcher to hide the dialog before the client listener gets the result.
     */
    protected void setFrameVisible(boolean visible) {
        ownerFrame.setVisible(visible);
    }

    @Override
    public void showResult(String msg, boolean success) {
        // Stored first, so a submission triggered by the icon refreshes below already carries this
        // text.
        signatureText = msg;

        if (success) {
            imageLoader.setImage("gfx/i_gueltig.gif");
            setHashTreeStatus(TREE_STATUS_OK);
            // Only the colour is set on success; the label text is set at the end for both
            // branches.
            statusLabel.setForeground(new Color(0, 100, 0));
        }
        else {
            showInvalidHashTree();
        }

        // Set after the tree status, so the continue icon and any submission see the final state
        // of this result.
        setContinueEnabled(success);
        statusLabel.setText(msg);
    }
}
