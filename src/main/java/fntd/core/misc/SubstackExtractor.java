package fntd.core.misc;

import ij.ImagePlus;
import ij.plugin.Duplicator;

/**
 * Extracts a range of frames (the lateral tiles of a scan) from a hyperstack.
 */
public class SubstackExtractor {

    private final ImagePlus img;

    public SubstackExtractor(ImagePlus img) {
        this.img = img;
    }

    /**
     * @param first first frame (one-based)
     * @param last last frame (one-based, inclusive)
     * @return the frames first..last with all channels and slices
     */
    public ImagePlus getSubstrack(int first, int last) {
        return new Duplicator().run(img, 1, img.getNChannels(), 1, img.getNSlices(), first, last);
    }
}
