/*
 * Shows a summary of the workflow's options as name/value rows and offers a button that opens the
 * options editor. The constructor only lays out the rows with empty value labels, and updateStatus
 * fills them from wf.getOptions(). The edit button's listener changes the options object in place
 * through its dialog, then asks the WorkflowDialog to refresh its status. When the workflow has no
 * options, the button is disabled and the labels keep whatever text they had.
 */
package fntd.core.workflow;

import fntd.core.options.FNTDoptions;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Main workflow dialog options pane: the main option values and a button to edit all options.
 */
public class OptionsPane extends JPanel {

    /**
     * updateStatus enables this button only while options exist, because the listener calls
     * methods on the options object.
     */
    JButton editButton = new JButton("Edit options");

    /**
     * The value labels start empty. Only updateStatus sets their text; the constructor just places
     * them.
     */
    JLabel backgroundLabel = new JLabel();
    JLabel thresholdLabel = new JLabel();
    JLabel radiusLabel = new JLabel();
    JLabel cutLabel = new JLabel();
    JLabel linkingLabel = new JLabel();
    JLabel criticalDistanceLabel = new JLabel();
    JLabel filterLabel = new JLabel();
    JLabel amplitudeLabel = new JLabel();

    /**
     * @param wf the workflow whose options are shown and edited
     * @param wd the dialog, updated after editing
     */
    public OptionsPane(FNTDworkflow wf, WorkflowDialog wd){

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Options"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        setLayout(new BorderLayout(5, 5));

        // Zero rows and two columns let the grid grow by one row per addRow call, so each name
        // sits left of its value.
        JPanel values = new JPanel(new GridLayout(0, 2));
        addRow(values, "Background correction:", backgroundLabel);
        addRow(values, "Threshold:", thresholdLabel);
        addRow(values, "Spot radius [px]:", radiusLabel);
        addRow(values, "Cut-off:", cutLabel);
        addRow(values, "Linking (range, displacement):", linkingLabel);
        addRow(values, "Critical distance [px]:", criticalDistanceLabel);
        addRow(values, "Min. trackspots / slices:", filterLabel);
        addRow(values, "Amplitude method:", amplitudeLabel);
        add(values, BorderLayout.CENTER);

        // The listener holds both references so that one click can edit the options and then
        // refresh the dialog.
        editButton.addActionListener(new EditActionListener(wf, wd));
        add(editButton, BorderLayout.SOUTH);

    }

    /**
     * The name is added before the value; with the two-column grid, that order keeps each pair on
     * one row.
     */
    private void addRow(JPanel panel, String name, JLabel label){
        panel.add(new JLabel(name));
        panel.add(label);
    }

    /**
     * Shows the main option values of the workflow.
     *
     * @param wf the workflow
     */
    public void updateStatus(FNTDworkflow wf) {

        FNTDoptions o = wf.getOptions();
        // The early return below leaves the labels showing the previous workflow's values rather
        // than clearing them.
        editButton.setEnabled(o != null);
        if (o == null) return;

        backgroundLabel.setText(o.correctionOptions.correctionBackground
                                + " (window " + o.correctionOptions.backgroundWindowSize + ")");
        // For example, a threshold of 50 shows as "50 %" when relative and as "50 (absolute)" when
        // absolute.
        thresholdLabel.setText(o.trackerOptions.threshold
                               + (o.trackerOptions.absoluteThreshold ? " (absolute)" : " %"));
        radiusLabel.setText(Integer.toString(o.trackerOptions.rad));
        cutLabel.setText(Double.toString(o.trackerOptions.cut));
        // Two related values share one label, joined as "range, displacement" here and as "spots /
        // slices" for the filter row.
        linkingLabel.setText(o.linkerOptions.linkRange + ", " + o.linkerOptions.displacement);
        criticalDistanceLabel.setText(Double.toString(o.processingOptions.criticalDistance));
        filterLabel.setText(o.processingOptions.minNoTrackspots + " / " + o.processingOptions.minNoSlices);
        amplitudeLabel.setText(o.processingOptions.amplitudeMethod);

    }

    private class EditActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public EditActionListener(FNTDworkflow wf, WorkflowDialog wd) {

            this.wf = wf;
            this.wd = wd;

        }

        /**
         * The edit works on whatever wf.getOptions() returns at click time, not on a copy taken at
         * construction.
         */
        public void actionPerformed(ActionEvent arg0) {

            // The options are edited in place; the next step run uses the new values.
            wf.getOptions().getValuesViaDialog();
            // The refresh runs after the editing call returns, so the summary rows can pick up the
            // changed values.
            wd.updateStatus();

        }
    }
}
