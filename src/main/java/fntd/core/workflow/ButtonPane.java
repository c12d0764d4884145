package fntd.core.workflow;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Main workflow dialog button bar: closes the dialog and the windows it opened.
 */
public class ButtonPane extends JPanel {

    JButton closeButton = new JButton("Close");

    /**
     * @param wd the dialog to close
     */
    public ButtonPane(WorkflowDialog wd){

        setLayout(new FlowLayout(FlowLayout.RIGHT));
        closeButton.addActionListener(new CloseActionListener(wd));
        add(closeButton);

    }

    /**
     * Nothing here depends on the workflow's status: closing is always possible.
     *
     * @param wf the workflow
     */
    public void updateStatus(FNTDworkflow wf) {
    }

    private class CloseActionListener implements ActionListener {

        WorkflowDialog wd;

        public CloseActionListener(WorkflowDialog wd) {
            this.wd = wd;
        }

        public void actionPerformed(ActionEvent arg0) {

            wd.closeAll();
            wd.dispose();

        }
    }
}
