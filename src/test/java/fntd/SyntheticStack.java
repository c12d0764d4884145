package fntd;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.util.Random;

/**
 * Test data: a 16-bit hyperstack with inclined ion tracks made of Gaussian spots on a noisy
 * background.
 */
public class SyntheticStack {

    /** Width (sigma) of every spot [px]. */
    public static final double SPOT_SIGMA = 1.2;

    /**
     * A track: {frameIdx, x in slice 0, y in slice 0, x step per slice, y step per slice, peak
     * amplitude above background}. It runs through every slice of its frame, in every channel.
     */
    public static final double[][] TRACKS = {
        {0, 20, 20, 0.5, 0.0, 2000},
        {0, 60, 25, 0.0, 0.6, 2500},
        {0, 30, 65, 0.4, -0.4, 1800},
        {0, 70, 70, 0.0, 0.0, 2200},
        {1, 25, 30, -0.5, 0.3, 2000},
        {1, 65, 20, 0.3, 0.5, 2400},
        {1, 40, 70, 0.0, -0.5, 1900},
        {2, 20, 70, 0.6, 0.0, 2100},
        {2, 50, 45, 0.0, 0.0, 2300},
        {2, 75, 20, -0.4, 0.4, 2000},
    };

    public static ImagePlus make(int nChannels, int nSlices, int nFrames) {
        return make(96, 96, nChannels, nSlices, nFrames, TRACKS, 200, 20, 1);
    }

    public static ImagePlus make(int width, int height, int nChannels, int nSlices, int nFrames,
                                 double[][] tracks, double background, double noise, long seed) {
        Random random = new Random(seed);
        ImageStack stack = new ImageStack(width, height);
        // ImageJ's hyperstack order: channel fastest, then slice, then frame.
        for (int f = 0; f < nFrames; f++) {
            for (int s = 0; s < nSlices; s++) {
                for (int c = 0; c < nChannels; c++) {
                    ShortProcessor sp = new ShortProcessor(width, height);
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            double v = background + noise * random.nextGaussian();
                            for (double[] t : tracks) {
                                if ((int) t[0] != f) continue;
                                double dx = x - (t[1] + s * t[3]);
                                double dy = y - (t[2] + s * t[4]);
                                v += t[5] * Math.exp(-(dx * dx + dy * dy) / (2 * SPOT_SIGMA * SPOT_SIGMA));
                            }
                            sp.set(x, y, (int) Math.max(0, Math.min(65535, Math.round(v))));
                        }
                    }
                    stack.addSlice(sp);
                }
            }
        }
        ImagePlus imp = new ImagePlus("synthetic", stack);
        imp.setDimensions(nChannels, nSlices, nFrames);
        if (nChannels * nFrames > 1 || nSlices > 1) imp.setOpenAsHyperStack(true);
        return imp;
    }
}
