package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * This panel embeds the display of an evidence record in tree and list format.
 * 
 */
public class HashTreePanel extends JPanel {
    private JScrollPane certScroll = new JScrollPane();
    private JScrollPane treeScroll = new JScrollPane();
    private JList evidenceList = new JList();
    private JScrollPane listScroll = new JScrollPane();
    private JScrollPane textScroll = new JScrollPane();
    private JList<String> detailList = new JList<String>();
    private JTextArea detailText = new JTextArea();
    private TitledBorder treeBorder;
    private TitledBorder timestampBorder;
    private JTextArea descriptionText = new JTextArea();
    private JScrollPane descriptionScroll = new JScrollPane();
    private JPanel treeWrapPanel = new JPanel();
    private JPanel bottomPanel = new JPanel();
    private JTree hashTree = new JTree();

    private EvidenceRecordModel evidenceSource;
    private EvidenceRecordInfo verifyInfo;
    private TimestampListModel timestampModel;
    private List<String> detailLines;
    private EvidenceRecord evidenceRecord;

    /**
     * Two rows: tree view on top, and a 2x2 grid below holding description, detail list, timestamp
     * list and detail text.
     */
    public HashTreePanel() {
        setMinimumSize(new Dimension(50, 50));
        setBackground(Color.white);

        treeWrapPanel.setLayout(new GridLayout(1, 2, 5, 5));
        treeWrapPanel.setBackground(Color.white);

        this.setLayout(new GridLayout(2, 1, 5, 5));
        this.add(treeWrapPanel);
        this.add(bottomPanel);

        bottomPanel.setLayout(new GridLayout(2, 2, 5, 5));
        bottomPanel.setBackground(Color.white);

        treeBorder =
            new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(165, 163, 151)),
                "relevanter Teil des Hashwertbaumes");
        timestampBorder =
            new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)),
                "Archiv-Zeitstempel");

        evidenceList.setFont(new java.awt.Font("Dialog", 1, 14));

        evidenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        detailList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        treeWrapPanel.setBorder(treeBorder);
        treeWrapPanel.add(treeScroll);
        treeScroll.getViewport().add(hashTree);

        hashTree.setCellRenderer(new HashTreeCellRenderer());
        // disable activation of nodes
        hashTree.setSelectionModel(null);
        // hide tree until used
        treeScroll.setVisible(false);

        bottomPanel.setBorder(timestampBorder);
        descriptionText.setFont(new java.awt.Font("Dialog", 0, 12));
        descriptionText.setLineWrap(true);
        descriptionText.setWrapStyleWord(true);
        descriptionScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // The scroll panes are filled in an order that fixes each one's cell in the 2x2 grid.
        descriptionScroll.getViewport().add(descriptionText); // scroll-panel content:
                                                              // text area
        listScroll.getViewport().add(detailList, null); // list scroll-panel content: list
        certScroll.getViewport().add(evidenceList, null); // list scroll-panel content:
                                                          // list
        textScroll.getViewport().add(detailText, null); // text scroll-panel content:
                                                        // text area
        bottomPanel.add(descriptionScroll, null);
        bottomPanel.add(listScroll); // leere list scroll-panel
        bottomPanel.add(certScroll);
        bottomPanel.add(textScroll); // leere text scroll-panel

        // Selecting a timestamp fills the detail list, and selecting a detail line shows its text.
        evidenceList.addListSelectionListener(new EvidenceSelectionListener());
        detailList.addListSelectionListener(new DetailSelectionListener());
    }

    /**
     * Returns the evidence record.
     * 
     * @return the evidence record shown
     */
    public EvidenceRecord getEvidenceRecord() {
        return evidenceRecord;
    }

    /**
     * Returns the info object on the evidence record.
     * 
     * @return verification info of the evidence record
     */
    public EvidenceRecordInfo getVerifyInfo() {
        return verifyInfo;
    }

    /**
     * Displays evidence or proof of past existence in particular.
     * 
     * @param listener
     *            listener to show textual result with
     * @param verifyInfo
     *            verification info of the evidence record
     * @param evidenceSource
     *            structured evidence record information
     * @param evidenceRecord
     *            evidence record
     * @throws ParseException
     */
    public void showEvidence(VerificationResultListener listener, EvidenceRecordInfo verifyInfo,
            EvidenceRecordModel evidenceSource, EvidenceRecord evidenceRecord) throws ParseException {
        this.verifyInfo = verifyInfo;
        this.evidenceSource = evidenceSource;
        populate(listener, evidenceRecord);
    }

    // initialise panel
    private final void populate(VerificationResultListener listener, EvidenceRecord evidenceRecord)
            throws ParseException {
        // Text shows HTML entities such as &Uuml; that are decoded into characters before display.
        this.evidenceRecord = evidenceRecord;

        // Draw description text
        String tmpDetailText =
            "Der erste Zeitstempel bezieht sich auf den Wurzel-&Uuml;berhashwert. "
                + "Die anderen auf ihren jeweiligen Vorg&auml;nger-Zeitstempel. Klicken Sie auf "
                + "jeden Zeitstempel, um ihn zu verifizieren.";
        // Optional extra text from the model is appended after the fixed description.
        if (null != evidenceSource.getAdditionalText()) {
            tmpDetailText += " " + evidenceSource.getAdditionalText();
        }
        descriptionText.setText(StringUtils.decodeEntities(tmpDetailText));

        // invoke client component to show verification result and allow further
        // investigation
        listener.showResult(evidenceSource.getResultText(), evidenceSource.isValid());

        // create tree model and display it
        HashTreeNode rootNode = evidenceSource.getRootNode();
        hashTree.setModel(new DefaultTreeModel(rootNode));
        treeScroll.setVisible(true);

        hashTree.clearSelection();
        // A null path leaves the tree collapsed at its root.
        TreePath goTo = evidenceSource.getRelevantPath();
        if (null != goTo) {
            hashTree.expandPath(goTo);
            hashTree.scrollPathToVisible(goTo);
        }

        // create timestamp model and display it
        ArchiveTimestamp[] timestamps = evidenceSource.getTimestamps();
        // At least one timestamp is required; selecting index 0 fires the listener that fills the
        // details. With none the record cannot be parsed and a ParseException with offset 0 is
        // thrown after the tree is already shown.
        if (null != timestamps && timestamps.length >= 1) {
            timestampModel = new TimestampListModel(timestamps);
            evidenceList.setModel(timestampModel);
            evidenceList.setCellRenderer(new TimestampCellRenderer(getEvidenceRecord()));
            evidenceList.setSelectedIndex(0);
        }
        else {
            // evidence record has to reference the relevant hash - parse impossible
            throw new ParseException("Evidence record does not reference relevant hash.", 0);
        }
    }

    /** Gives detailed information about the currently selected archive timestamp. */
    class EvidenceSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent event) {
            // With no selection or a null timestamp, the detail list is cleared and the detail
            // lines are empty.
            List<String> displayList = new ArrayList<String>();
            detailLines = new ArrayList<String>();
            int index = evidenceList.getSelectedIndex();
            if (0 <= index) {
                ArchiveTimestamp sts = evidenceSource.getTimestamps()[index];
                if (null != sts) {
                    List<String> lines = sts.getSummaryLines();
                    displayList = new ArrayList<String>();
                    for (String line : lines) {
                        displayList.add(StringUtils.decodeEntities(line));
                    }
                    detailLines = sts.getDetails();
                }
            }
            detailList.setListData(displayList.toArray(new String[0]));
            // Selecting the first line shows its detail text at once; on an empty list nothing is
            // shown.
            detailList.setSelectedIndex(0);
        }
    }

    /** Gives the detail text of the currently selected entry. */
    class DetailSelectionListener implements ListSelectionListener {
        // show detail text
        @Override
        public void valueChanged(ListSelectionEvent event) {
            if (null != detailLines) {
                int i = detailList.getSelectedIndex();
                // Guards against indexes outside the current detail lines, including -1 when
                // nothing is selected.
                if (i >= 0 && i < detailLines.size()) {
                    detailText.setText(detailLines.get(i));
                    // Scrolls long detail text back to its start.
                    detailText.setCaretPosition(0);
                }
            }
        }
    }
}
