package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Main workflow dialog action bar: the buttons of the workflow steps. Built by
 * ActionsPaneFactory.
 */
public class ActionsPane extends JPanel {

    JButton processButton = new JButton("Process");
    JButton trackButton = new JButton("Track");
    JButton evaluateButton = new JButton("Evaluate");
    JButton saveButton = new JButton("Save");

    /**
     * Enables each step only when the workflow holds what it needs: processing the original
     * image and options, tracking a processed image, evaluation the tracks.
     *
     * @param wf the workflow
     */
    public void updateStatus(FNTDworkflow wf) {

        int status = wf.getStatus();

        processButton.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0
                                 && (status & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT) != 0);
        trackButton.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
        evaluateButton.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);

    }
}
