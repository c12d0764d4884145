package fntd.core.display;

import ij.gui.Roi;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All overlay ROIs of a hyperstack: one SliceOverlays per channel, frame and slice, grouped per
 * channel/frame in a FrameOverlays. Also holds the colours of the trackspot markers and the
 * palettes the track lines are coloured from.
 */
public class Overlays {

    public static final Color VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = Color.GREEN;
    public static final Color VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = Color.YELLOW;
    public static final Color INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = Color.RED;
    public static final Color INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = Color.ORANGE;

    /** Colours of valid tracks (greens and blues). */
    static final Color[] VALID_TRACK_COLORS = {
        Color.CYAN, new Color(0, 160, 255), new Color(128, 255, 128), new Color(0, 200, 160), new Color(150, 150, 255)
    };
    /** Colours of invalid tracks (reds and purples). */
    static final Color[] INVALID_TRACK_COLORS = {
        Color.MAGENTA, new Color(255, 80, 80), new Color(200, 0, 100), new Color(255, 150, 200), new Color(160, 60, 255)
    };

    /** The frame units of OverlayCreator draw colours from several threads at once. */
    static final AtomicInteger validColorCount = new AtomicInteger();
    static final AtomicInteger invalidColorCount = new AtomicInteger();

    final int nChannels;
    final int nFrames;
    final int nSlices;

    final FrameOverlays[][] frameOverlays;

    /**
     * Empty overlays for every channel, frame and slice.
     */
    public Overlays(int nChannels, int nFrames, int nSlices) {
        this.nChannels = nChannels;
        this.nFrames = nFrames;
        this.nSlices = nSlices;
        frameOverlays = new FrameOverlays[nChannels][nFrames];
        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                frameOverlays[c][f] = new FrameOverlays();
            }
        }
    }

    /**
     * Files the overlays of one slice (all indices zero-based).
     */
    public void setSliceOverlays(int c, int f, int s, SliceOverlays so) {
        frameOverlays[c][f].sliceOverlays[s] = so;
    }

    /**
     * @return the overlays of one slice (all indices zero-based)
     */
    public SliceOverlays getSliceOverlays(int c, int f, int s) {
        return frameOverlays[c][f].sliceOverlays[s];
    }

    /**
     * @return the overlays of all slices of a channel/frame (zero-based)
     */
    public FrameOverlays getFrameOverlays(int c, int f) {
        return frameOverlays[c][f];
    }

    public void setFrameOverlays(int c, int f, FrameOverlays fo) {
        frameOverlays[c][f] = fo;
    }

    public int getNChannels() {
        return nChannels;
    }

    public int getNFrames() {
        return nFrames;
    }

    public int getNSlices() {
        return nSlices;
    }

    /**
     * @return the next colour of the valid-track palette; consecutive calls give different colours
     */
    public static Color sampleValidTrackColor() {
        return VALID_TRACK_COLORS[Math.floorMod(validColorCount.getAndIncrement(), VALID_TRACK_COLORS.length)];
    }

    /**
     * @return the next colour of the invalid-track palette; consecutive calls give different colours
     */
    public static Color sampleInvalidTrackColor() {
        return INVALID_TRACK_COLORS[Math.floorMod(invalidColorCount.getAndIncrement(), INVALID_TRACK_COLORS.length)];
    }

    /**
     * The SliceOverlays of all slices of one channel/frame.
     */
    public class FrameOverlays {

        final SliceOverlays[] sliceOverlays = new SliceOverlays[nSlices];

        FrameOverlays() {
            for (int s = 0; s < nSlices; s++) {
                sliceOverlays[s] = new SliceOverlays(s);
            }
        }

        /**
         * Adds the same ROI to the list under the three keys of every slice.
         */
        public void addROItoAllSlices(String key1, String key2, String key3, Roi roi) {
            for (SliceOverlays so : sliceOverlays) {
                so.get(key1, key2, key3).add(roi);
            }
        }
    }
}
