package fntd.core.workflow;

import fntd.core.display.Overlays;

import ij.WindowManager;
import ij.text.TextWindow;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Main workflow dialog display pane: a check box per image and results table that shows it while
 * ticked, the track overlay box and the selectors of which overlays are shown.
 */
public class DisplayPane extends JPanel {

    /** Titles of the results tables, as WorkflowDialog shows them. */
    static final String TRACK_RESULTS_TITLE = "Track evaluation results";
    static final String TRACKSPOT_RESULTS_RAW_TITLE = "Trackspot evaluation results (before corrections)";
    static final String TRACKSPOT_RESULTS_TITLE = "Trackspot evaluation results";

    static final int ORIGINAL = 0;
    static final int BACKGROUND = 1;
    static final int PROCESSED = 2;
    static final int AVERAGE = 3;

    JCheckBox originalImageCheckBox = new JCheckBox("Original image");
    JCheckBox backgroundImageCheckBox = new JCheckBox("Background image");
    JCheckBox processedImageCheckBox = new JCheckBox("Processed image");
    JCheckBox avgIntImgCheckBox = new JCheckBox("Average intensity image");
    JCheckBox trackingOverlayCheckBox = new JCheckBox("Track overlay");
    JCheckBox trackResultsCheckBox = new JCheckBox("Track results");
    JCheckBox trackspotResultsRawCheckBox = new JCheckBox("Trackspot results (raw)");
    JCheckBox trackspotResultsCheckBox = new JCheckBox("Trackspot results");

    /** Overlay of tracks or of trackspots: the key2 of the overlays. */
    JComboBox<String> key2Selector = new JComboBox<String>(new String[]{"Tracks", "Trackspots"});
    /** Overlay of valid tracks or of all: key3 "Valid" or "Invalid". */
    JComboBox<String> key3Selector = new JComboBox<String>(new String[]{"Valid", "All"});

    /**
     * @param wf the workflow whose images and results are shown
     * @param wd the dialog holding the displays
     */
    public DisplayPane(FNTDworkflow wf, WorkflowDialog wd){

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Display"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        setLayout(new BorderLayout(5, 5));

        JPanel boxes = new JPanel(new GridLayout(0, 2));

        originalImageCheckBox.addActionListener(new ImageActionListener(wd, ORIGINAL));
        boxes.add(originalImageCheckBox);
        backgroundImageCheckBox.addActionListener(new ImageActionListener(wd, BACKGROUND));
        boxes.add(backgroundImageCheckBox);
        processedImageCheckBox.addActionListener(new ImageActionListener(wd, PROCESSED));
        boxes.add(processedImageCheckBox);
        avgIntImgCheckBox.addActionListener(new ImageActionListener(wd, AVERAGE));
        boxes.add(avgIntImgCheckBox);

        trackResultsCheckBox.addActionListener(new ResultsActionListener(wd, TRACK_RESULTS_TITLE));
        boxes.add(trackResultsCheckBox);
        trackspotResultsCheckBox.addActionListener(new ResultsActionListener(wd, TRACKSPOT_RESULTS_TITLE));
        boxes.add(trackspotResultsCheckBox);
        trackspotResultsRawCheckBox.addActionListener(new ResultsActionListener(wd, TRACKSPOT_RESULTS_RAW_TITLE));
        boxes.add(trackspotResultsRawCheckBox);

        add(boxes, BorderLayout.CENTER);

        JPanel overlayPane = new JPanel();
        OverlayActionListener overlayListener = new OverlayActionListener(wf, wd);
        trackingOverlayCheckBox.addActionListener(overlayListener);
        key2Selector.addActionListener(overlayListener);
        key3Selector.addActionListener(overlayListener);
        overlayPane.add(trackingOverlayCheckBox);
        overlayPane.add(new JLabel("of"));
        overlayPane.add(key2Selector);
        overlayPane.add(key3Selector);
        add(overlayPane, BorderLayout.SOUTH);

    }

    /**
     * @return "Tracks" or "Trackspots", as selected
     */
    public String getKey2() {
        return (String) key2Selector.getSelectedItem();
    }

    /**
     * @return "Valid", or "Invalid" when all tracks are selected
     */
    public String getKey3() {
        return key3Selector.getSelectedIndex() == 0 ? "Valid" : "Invalid";
    }

    /**
     * Enables a box only when what it shows exists.
     *
     * @param wf the workflow
     * @param wd the dialog
     */
    public void updateStatus(FNTDworkflow wf, WorkflowDialog wd) {

        int status = wf.getStatus();
        boolean evaluated = (status & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0;

        originalImageCheckBox.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0);
        backgroundImageCheckBox.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0);
        processedImageCheckBox.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
        avgIntImgCheckBox.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
        // Enabled once tracked, before the overlays are made: their listener ticks the box.
        trackingOverlayCheckBox.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        trackResultsCheckBox.setEnabled(evaluated);
        trackspotResultsRawCheckBox.setEnabled(evaluated);
        trackspotResultsCheckBox.setEnabled(evaluated);

    }

    /**
     * Closes the results tables.
     */
    void closeTables() {
        closeTable(TRACK_RESULTS_TITLE);
        closeTable(TRACKSPOT_RESULTS_RAW_TITLE);
        closeTable(TRACKSPOT_RESULTS_TITLE);
    }

    private static void closeTable(String title) {
        Window w = WindowManager.getWindow(title);
        if (w instanceof TextWindow) ((TextWindow) w).close();
    }

    /**
     * Shows or hides one of the images.
     */
    private class ImageActionListener implements ActionListener {

        WorkflowDialog wd;
        int image;

        public ImageActionListener(WorkflowDialog wd, int image) {

            this.wd = wd;
            this.image = image;

        }

        public void actionPerformed(ActionEvent e) {

            boolean show = ((JCheckBox) e.getSource()).isSelected();

            switch (image) {
                case ORIGINAL:
                    if (show) wd.displayOriginalImage(false, true, true); else wd.hideOriginalImage();
                    break;
                case BACKGROUND:
                    if (show) wd.displayBackgroundImage(false, true, true); else wd.hideBackgroundImage();
                    break;
                case PROCESSED:
                    if (show) wd.displayProcessedImage(false, true, true); else wd.hideProcessedImage();
                    break;
                default:
                    if (show) wd.displayAvgIntImage(false, true, true); else wd.hideAvgIntImage();
                    break;
            }

        }
    }

    /**
     * Puts the selected overlays on every display, or takes them off when the overlay box is not
     * ticked.
     */
    private class OverlayActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public OverlayActionListener(FNTDworkflow wf, WorkflowDialog wd) {

            this.wf = wf;
            this.wd = wd;

        }

        public void actionPerformed(ActionEvent e) {

            Overlays overlays = trackingOverlayCheckBox.isSelected() ? wf.overlays : null;

            // The image the plug-in was started on keeps its own overlay, as in the workflow's
            // overlay listener.
            if (wd.imgDisplay != null && ! wd.fromImageJ) wd.imgDisplay.setOverlays(overlays, getKey2(), getKey3());
            if (wd.bimgDisplay != null) wd.bimgDisplay.setOverlays(overlays, getKey2(), getKey3());
            if (wd.nimgDisplay != null) wd.nimgDisplay.setOverlays(overlays, getKey2(), getKey3());
            if (wd.avgImgDisplay != null) wd.avgImgDisplay.setOverlays(overlays, getKey2(), getKey3());

        }
    }

    /**
     * Opens or closes one of the results tables; closing the table's window unticks the box.
     */
    private class ResultsActionListener implements ActionListener {

        WorkflowDialog wd;
        String title;

        public ResultsActionListener(WorkflowDialog wd, String title) {

            this.wd = wd;
            this.title = title;

        }

        public void actionPerformed(ActionEvent e) {

            final JCheckBox box = (JCheckBox) e.getSource();

            if (! box.isSelected()) {
                closeTable(title);
                return;
            }

            boolean open = WindowManager.getWindow(title) != null;
            switch (title) {
                case TRACK_RESULTS_TITLE:
                    wd.displayTrackResults(false);
                    break;
                case TRACKSPOT_RESULTS_TITLE:
                    wd.displayTrackspotResults(false);
                    break;
                default:
                    wd.displayTrackspotResultsRaw(false);
                    break;
            }

            Window w = WindowManager.getWindow(title);
            if (w != null && ! open) {
                w.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        box.setSelected(false);
                    }
                });
            }

        }
    }
}
