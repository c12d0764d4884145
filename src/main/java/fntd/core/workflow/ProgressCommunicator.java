package fntd.core.workflow;
// SKELETON - to be written
import javax.swing.JLabel;
import javax.swing.JProgressBar;
public class ProgressCommunicator {
    public JProgressBar progressBar = new JProgressBar();
    public JLabel messageLabel = new JLabel();
    public void setVisible(boolean visible) { }
}
