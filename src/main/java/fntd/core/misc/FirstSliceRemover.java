package fntd.core.misc;

import ij.ImagePlus;
import ij.plugin.Duplicator;

/**
 * Removes the first z-slice of every channel and frame.
 */
public class FirstSliceRemover {

    /**
     * @param img hyperstack
     * @return a new image without the first slice; the image itself if it has a single slice
     */
    public static ImagePlus remove(ImagePlus img) {
        if (img.getNSlices() < 2) return img;
        ImagePlus res = new Duplicator().run(img, 1, img.getNChannels(), 2, img.getNSlices(), 1, img.getNFrames());
        res.setTitle(img.getTitle());
        return res;
    }
}
