/*
 * Shows the sample ID, the dialog's run number and a yes/no row for each workflow part. The
 * constructor lays out fixed name/value rows. updateStatus reads the workflow's status bit mask
 * once and tests one flag per row. It also reads runNo from the dialog held since construction.
 * The labels stay empty until the first updateStatus call.
 */
package fntd.core.workflow;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Main workflow dialog status pane: sample ID, run number and which parts of the workflow are
 * present.
 */
public class StatusPane extends JPanel {

    /**
     * The run number is read from the dialog at every update, because it is kept there rather than
     * in the workflow.
     */
    final WorkflowDialog wd;

    JLabel sampleIDLabel = new JLabel();
    JLabel runNoLabel = new JLabel();
    JLabel optionsLabel = new JLabel();
    JLabel originalImageLabel = new JLabel();
    JLabel processedImageLabel = new JLabel();
    JLabel backgroundImageLabel = new JLabel();
    JLabel trackedLabel = new JLabel();
    JLabel evaluatedLabel = new JLabel();

    /**
     * @param wd the dialog, whose run number is shown
     */
    public StatusPane(WorkflowDialog wd){

        this.wd = wd;

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Status"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Two columns with unbounded rows, so each addRow call below fills exactly one row in call
        // order.
        setLayout(new GridLayout(0, 2));

        addRow("Sample ID:", sampleIDLabel);
        addRow("Run:", runNoLabel);
        addRow("Options:", optionsLabel);
        addRow("Original image:", originalImageLabel);
        addRow("Processed image:", processedImageLabel);
        addRow("Background image:", backgroundImageLabel);
        addRow("Tracked:", trackedLabel);
        addRow("Evaluated:", evaluatedLabel);

    }

    private void addRow(String name, JLabel label){
        add(new JLabel(name));
        add(label);
    }

    /**
     * Shows the present state of the workflow.
     *
     * @param wf the workflow
     */
    public void updateStatus(FNTDworkflow wf) {

        // The mask is read once, so every flag row reflects the same state even if the workflow
        // changes during the update.
        int status = wf.getStatus();

        sampleIDLabel.setText(wf.getSampleID());
        // runNo is read at each call, so the row shows the dialog's current count.
        runNoLabel.setText(Integer.toString(wd.runNo));
        optionsLabel.setText(yesNo(status, FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT));
        originalImageLabel.setText(yesNo(status, FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT));
        processedImageLabel.setText(yesNo(status, FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT));
        backgroundImageLabel.setText(yesNo(status, FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT));
        trackedLabel.setText(yesNo(status, FNTDworkflow.WORKFLOW_STATUS_TRACKED));
        evaluatedLabel.setText(yesNo(status, FNTDworkflow.WORKFLOW_STATUS_EVALUATED));

    }

    /**
     * Tests one bit of the mask. For example, status 0b101 with flag 0b100 gives a nonzero AND and
     * so "yes"; a zero AND gives "no".
     */
    private static String yesNo(int status, int flag){
        return (status & flag) != 0 ? "yes" : "no";
    }
}
