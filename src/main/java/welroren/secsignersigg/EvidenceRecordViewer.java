/*
 * Reads an evidence record and the data it protects from the two files named on the command line,
 * then builds a tabbed window on the Swing event thread and hands both to a
 * VerificationTabController, which fills the status label, image and hash tree panels. Every tab
 * icon is taken from StatusIcons, and the listener prints the outcome and disposes the window.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Example of the desktop panels: shows an evidence record (RFC 4998) checked against the data it
 * protects, with its hash tree and archive timestamps; the "Weiter" tab hands the result on.
 * Usage: EvidenceRecordViewer &lt;evidence record file (DER)&gt; &lt;data file&gt;
 */
public class EvidenceRecordViewer {

    public static void main(String[] args) throws Exception {
        // Any other count of arguments ends the program with exit status 2 before a file is read.
        if (args.length != 2) {
            System.err.println("Usage: EvidenceRecordViewer <evidence record file> <data file>");
            System.exit(2);
        }
        EvidenceRecord record;
        // The record is parsed before any window exists, so an unreadable record file ends main
        // with its exception.
        try (InputStream in = new FileInputStream(args[0])) {
            record = new EvidenceRecord(in);
        }
        byte[] data = Files.readAllBytes(Paths.get(args[1]));
        // invokeAndWait builds the components on the event thread and blocks main until the window
        // is set up.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Beweisdatensatz");
            JTabbedPane tabs = new JTabbedPane();
            JLabel status = new JLabel();
            HashTreePanel treePanel = new HashTreePanel();
            ImagePanel image = new ImagePanel();
            JPanel resultPanel = new JPanel(new BorderLayout());
            resultPanel.add(image, BorderLayout.WEST);
            resultPanel.add(status, BorderLayout.CENTER);
            tabs.addTab("Dateien", new JLabel(args[0] + ", " + args[1]));
            tabs.addTab("Signatur", resultPanel);
            tabs.addTab("Hashwertbaum", treePanel);
            tabs.addTab("Weiter", new JPanel());
            // Check mark for the "ok" states, cross for the others.
            StatusIcons statusIcons = new StatusIcons(Color.white);
            HashMap<String, ImageIcon> icons = new HashMap<String, ImageIcon>();
            for (String name : new String[] { "gfx/tabLoadFiles", "gfx/tabLoadFilesOk", "gfx/tabSigCheckOk",
                "gfx/tabSigCheckWrong", "gfx/tabSigCheckUnknown", "gfx/tabHashtreeCheckOk",
                "gfx/tabHashtreeCheckWrong", "gfx/tabHashtreeCheckUnknown", "gfx/tabContinue" }) {
                // A name ending in Ok or Continue gets the check icon and any other gets the
                // cross: tabSigCheckOk gets the check, while tabSigCheckUnknown and tabLoadFiles
                // get the cross.
                ImageIcon icon = name.endsWith("Ok") || name.endsWith("Continue") ? statusIcons.getCheckIcon()
                    : statusIcons.getCrossIcon();
                // The same icon serves both the -on and -off name, so a tab looks alike whether
                // selected or not.
                icons.put(name + "-on.gif", icon);
                icons.put(name + "-off.gif", icon);
            }
            VerificationListener listener = (ok, text, er, mails) -> {
                System.out.println((ok ? "OK: " : "FAILED: ") + text);
                frame.dispose();
            };
            VerificationTabController controller = new VerificationTabController(frame, tabs, status, treePanel,
                image, new SignatureOptions(), icons, listener);
            try {
                controller.showEvidence(record, data, new String[0]);
            }
            catch (Exception ex) {
                status.setText("Beweisdatensatz kann nicht gezeigt werden: " + ex.getMessage());
            }
            frame.getContentPane().add(tabs);
            frame.setSize(900, 700);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setVisible(true);
        });
    }
}
