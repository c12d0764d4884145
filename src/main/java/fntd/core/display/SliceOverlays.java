package fntd.core.display;
// SKELETON - to be written
import ij.gui.Roi;
import java.util.ArrayList;
import java.util.List;
public class SliceOverlays {
    public SliceOverlays(int sliceIdx) { }
    public List<Roi> get(String key1, String key2, String key3) { return new ArrayList<Roi>(); }
}
