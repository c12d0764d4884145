package fntd.core.workflow;
// SKELETON - to be written
public class ProgressCommunicatorFactory {
    public ProgressCommunicator progressCommunicator(String title, WorkflowDialog owner) { return new ProgressCommunicator(); }
}
