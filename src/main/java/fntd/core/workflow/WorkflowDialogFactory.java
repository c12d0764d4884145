package fntd.core.workflow;
// SKELETON - to be written
public class WorkflowDialogFactory {
    public WorkflowDialog workflowDialog(FNTDworkflow wf, boolean fromImageJ) { return new WorkflowDialog(); }
}
