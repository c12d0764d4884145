package fntd.core.workflow;
// SKELETON - to be written
import javax.swing.JButton;
import javax.swing.JPanel;
public class ActionsPane extends JPanel {
    JButton processButton = new JButton("Process");
    JButton trackButton = new JButton("Track");
    JButton evaluateButton = new JButton("Evaluate");
    JButton saveButton = new JButton("Save");
    public void updateStatus(FNTDworkflow wf) { }
}
