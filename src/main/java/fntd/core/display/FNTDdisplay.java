package fntd.core.display;

import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;

/**
 * An image of the workflow shown in an ImageJ window, with the track overlays put on it. The
 * check box that shows the display stays ticked while the window is open.
 */
public class FNTDdisplay {

    final ImagePlus imp;
    /** True for the average-intensity image: one slice per channel/frame, "Average" overlays. */
    final boolean average;
    /** The window last given a listener that unticks the box. */
    ImageWindow window = null;

    /**
     * @param img the image to display
     * @param average true for the average-intensity image
     */
    public FNTDdisplay(ImagePlus img, boolean average) {
        this.imp = img;
        this.average = average;
        // Closing the window in ImageJ would otherwise free the pixels the workflow still uses.
        imp.setIgnoreFlush(true);
    }

    /**
     * Opens the image window (or keeps it open) and ticks the box; the box is unticked when the
     * window is closed.
     *
     * @param box the check box showing this display
     */
    public void show(final JCheckBox box) {
        imp.show();
        if (imp.getWindow() != null && imp.getWindow() != window) {
            window = imp.getWindow();
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    box.setSelected(false);
                }
            });
        }
        box.setSelected(true);
    }

    /**
     * Closes the image window; the image itself is kept.
     */
    public void hide() {
        if (imp.isVisible()) imp.hide();
    }

    public void toFront() {
        if (imp.isVisible()) imp.getWindow().toFront();
    }

    /**
     * Puts the ROIs under key2/key3 on the image, each at the hyperstack position of its channel,
     * slice and frame.
     *
     * @param overlays the overlays, null takes them off
     * @param key2 "Tracks" or "Trackspots"
     * @param key3 "Valid" or "Invalid" (all)
     */
    public void setOverlays(Overlays overlays, String key2, String key3) {

        if (overlays == null) {
            imp.setOverlay(null);
            return;
        }

        Overlay overlay = new Overlay();
        // The average image has a single slice, which takes the (frame-wide) ROIs of slice 0.
        int nSlices = average ? 1 : overlays.getNSlices();
        String key1 = average ? "Average" : "Regular";

        for (int c = 0; c < overlays.getNChannels(); c++) {
            for (int f = 0; f < overlays.getNFrames(); f++) {
                for (int s = 0; s < nSlices; s++) {
                    for (Roi roi : overlays.getSliceOverlays(c, f, s).get(key1, key2, key3)) {
                        // The same ROI is filed under several slices and keys, so each gets a copy
                        // with its own position.
                        Roi r = (Roi) roi.clone();
                        if (imp.isHyperStack()) {
                            r.setPosition(c + 1, s + 1, f + 1);
                        } else {
                            r.setPosition(imp.getStackIndex(c + 1, s + 1, f + 1));
                        }
                        overlay.add(r);
                    }
                }
            }
        }

        imp.setOverlay(overlay);
        imp.setHideOverlay(false);
    }
}
