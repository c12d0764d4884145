/*
 * Checks that averaging a hyperstack over its slices gives one plane for each channel and frame,
 * where each pixel is the mean of that pixel across the slices of that channel and frame.
 */
package fntd.core.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fntd.SyntheticStack;

import ij.ImagePlus;

import org.junit.Test;

public class ImageIntensityAveragerTest {

    @Test
    public void eachPlaneIsTheSliceAverageOfItsChannelAndFrame() {
        ImagePlus img = SyntheticStack.make(2, 3, 2);
        ImagePlus avg = ImageIntensityAverager.getImage(img);
        // Dimensions are width, height, channels, slices and frames. The 2-channel, 3-slice,
        // 2-frame input keeps its channels and frames but is reduced to one slice.
        assertArrayEquals(new int[]{96, 96, 2, 1, 2}, avg.getDimensions());
        for (int c = 1; c <= 2; c++) {
            for (int t = 1; t <= 2; t++) {
                avg.setPosition(c, 1, t);
                for (int i = 0; i < 96 * 96; i++) {
                    double sum = 0;
                    for (int z = 1; z <= 3; z++) sum += img.getStack().getProcessor(img.getStackIndex(c, z, t)).getf(i);
                    // ImageJ rounds the average of 16-bit planes.
                    assertEquals(sum / 3, avg.getProcessor().getf(i), 0.5);
                }
            }
        }
    }
}
