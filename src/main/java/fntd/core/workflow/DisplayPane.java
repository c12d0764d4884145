package fntd.core.workflow;
// SKELETON - to be written
import javax.swing.JCheckBox;
import javax.swing.JPanel;
public class DisplayPane extends JPanel {
    JCheckBox originalImageCheckBox = new JCheckBox();
    JCheckBox backgroundImageCheckBox = new JCheckBox();
    JCheckBox processedImageCheckBox = new JCheckBox();
    JCheckBox avgIntImgCheckBox = new JCheckBox();
    JCheckBox trackingOverlayCheckBox = new JCheckBox();
    JCheckBox trackResultsCheckBox = new JCheckBox();
    public String getKey2() { return "Tracks"; }
    public String getKey3() { return "Valid"; }
    public void updateStatus(FNTDworkflow wf, WorkflowDialog wd) { }
}
