package fntd.core.display;

import ij.gui.Roi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The overlay ROIs of one slice of one channel/frame, kept in lists under three keys: key1
 * "Regular" (slice display) or "Average" (average-intensity display), key2 "Tracks" or
 * "Trackspots", key3 "Valid" (valid tracks only) or "Invalid" (all).
 */
public class SliceOverlays {

    /** Zero-based index of the slice. */
    final int sliceIdx;

    final Map<String, List<Roi>> rois = new HashMap<String, List<Roi>>();

    public SliceOverlays(int sliceIdx) {
        this.sliceIdx = sliceIdx;
    }

    /**
     * The list filed under the three keys; it is created empty on first use and ROIs are added to
     * it directly.
     *
     * @param key1 "Regular" or "Average"
     * @param key2 "Tracks" or "Trackspots"
     * @param key3 "Valid" or "Invalid"
     * @return the (live) list of ROIs
     */
    public List<Roi> get(String key1, String key2, String key3) {
        String key = key1 + "/" + key2 + "/" + key3;
        List<Roi> list = rois.get(key);
        if (list == null) {
            list = new ArrayList<Roi>();
            rois.put(key, list);
        }
        return list;
    }
}
