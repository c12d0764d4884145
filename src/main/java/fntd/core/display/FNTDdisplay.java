package fntd.core.display;
// SKELETON - to be written
import ij.ImagePlus;
import javax.swing.JCheckBox;
public class FNTDdisplay {
    public FNTDdisplay(ImagePlus img, boolean average) { }
    public void show(JCheckBox box) { }
    public void hide() { }
    public void toFront() { }
    public void setOverlays(Overlays overlays, String key2, String key3) { }
}
