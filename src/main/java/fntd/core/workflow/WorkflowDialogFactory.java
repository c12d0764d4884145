package fntd.core.workflow;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Main workflow dialog factory: builds the dialog with its five panes.
 */
public class WorkflowDialogFactory {

    public WorkflowDialogFactory(){
    }

    /**
     * @param wf the workflow the dialog runs
     * @param fromImageJ true if started from the ImageJ menu on an open image
     * @return the dialog, packed and updated, not yet visible
     */
    public WorkflowDialog workflowDialog(FNTDworkflow wf, boolean fromImageJ){

        WorkflowDialog wd = new WorkflowDialog();
        initWorkflowDialog(wd, wf, fromImageJ);
        return wd;

    }

    private void initWorkflowDialog(WorkflowDialog wd, FNTDworkflow wf, boolean fromImageJ){

        wd.wf = wf;
        wd.fromImageJ = fromImageJ;

        // Closing disposes the dialog only: it also runs inside ImageJ, which must keep running.
        wd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        wd.statusPane = new StatusPane(wd);
        wd.optionsPane = new OptionsPane(wf, wd);
        wd.actionsPane = new ActionsPaneFactory().actionsPane(wf, wd);
        wd.displayPane = new DisplayPane(wf, wd);
        wd.buttonPane = new ButtonPane(wd);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(wd.statusPane);
        content.add(wd.optionsPane);
        content.add(wd.actionsPane);
        content.add(wd.displayPane);
        content.add(wd.buttonPane);
        wd.setContentPane(content);

        wd.updateStatus();
        wd.pack();

    }

}
