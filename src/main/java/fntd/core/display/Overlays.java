package fntd.core.display;
// SKELETON - to be written
import ij.gui.Roi;
import java.awt.Color;
public class Overlays {
    public static final Color VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = Color.GREEN;
    public static final Color VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = Color.YELLOW;
    public static final Color INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = Color.RED;
    public static final Color INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = Color.ORANGE;
    public Overlays(int nChannels, int nFrames, int nSlices) { }
    public void setSliceOverlays(int c, int f, int s, SliceOverlays so) { }
    public FrameOverlays getFrameOverlays(int c, int f) { return null; }
    public void setFrameOverlays(int c, int f, FrameOverlays fo) { }
    public static Color sampleValidTrackColor() { return Color.GREEN; }
    public static Color sampleInvalidTrackColor() { return Color.RED; }
    public class FrameOverlays {
        public void addROItoAllSlices(String key1, String key2, String key3, Roi roi) { }
    }
}
