package fntd.core.workflow;
// SKELETON - to be written
import javax.swing.JPanel;
public class ButtonPane extends JPanel {
    public void updateStatus(FNTDworkflow wf) { }
}
