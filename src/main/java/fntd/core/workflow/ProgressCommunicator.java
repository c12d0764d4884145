package fntd.core.workflow;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Progress window of a workflow step: a message and a progress bar, shown over the workflow
 * dialog. Without a dialog (batch mode) there is no window and setVisible does nothing.
 */
public class ProgressCommunicator {

    public JProgressBar progressBar = new JProgressBar(0, 100);
    public JLabel messageLabel = new JLabel(" ");

    /** The window, null in batch mode. */
    JDialog window = null;

    /**
     * Shows or hides the progress window, if there is one.
     *
     * @param visible true to show
     */
    public void setVisible(boolean visible) {
        if (window != null) window.setVisible(visible);
    }
}
