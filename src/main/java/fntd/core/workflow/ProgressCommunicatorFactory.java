package fntd.core.workflow;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Progress window factory
 */
public class ProgressCommunicatorFactory {

    public ProgressCommunicatorFactory(){
    }

    /**
     * @param title title of the progress window
     * @param owner the workflow dialog to show the window over; null (batch mode) gives a
     *              communicator without a window, which needs no display
     * @return the progress communicator, not yet visible
     */
    public ProgressCommunicator progressCommunicator(String title, WorkflowDialog owner){

        ProgressCommunicator pc = new ProgressCommunicator();
        // The bar runs indeterminate until the first progress event sets a value.
        pc.progressBar.setIndeterminate(true);

        if (owner != null) {
            initWindow(pc, title, owner);
        }

        return pc;

    }

    private void initWindow(ProgressCommunicator pc, String title, WorkflowDialog owner){

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(pc.messageLabel, BorderLayout.NORTH);
        panel.add(pc.progressBar, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(320, 70));

        // Not modal: the workers report to it while the dialog stays responsive. Disposing the
        // owner disposes it too.
        pc.window = new JDialog(owner, title, false);
        pc.window.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        pc.window.setContentPane(panel);
        pc.window.pack();
        pc.window.setLocationRelativeTo(owner);

    }

}
