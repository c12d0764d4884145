/*
 * Checks the intensity moments computed for a single spot on a three-pixel diagonal. Centred on
 * (20, 20), the pixels lie at offsets -1, 0 and +1 in each axis. That gives a centre of 20, a
 * variance of 2/3 (width sqrt(2/3)) and a covariance of (-1·1 + 0 + 1·-1)/3 = -2/3.
 */
package fntd.core.tracking;

import static org.junit.Assert.assertEquals;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import org.junit.Test;

public class FNTDtrackSpotsTest {

    @Test
    public void spotPropertiesHoldTheIntensityMoments() throws Exception {
        // Three equal pixels along a falling diagonal through (20, 20).
        FloatProcessor ip = new FloatProcessor(40, 40);
        ip.setf(21, 19, 100);
        ip.setf(20, 20, 100);
        ip.setf(19, 21, 100);
        // The spot list is built around a single spot at (20, 20); getProperties then reads the
        // intensities from the image passed to it.
        FNTDtrackSpots ft = KouwenbergLinkerTest.stack(1, KouwenbergLinkerTest.spot(0, 20, 20));

        double[][] p = ft.getProperties(new FNTDoptions(), new ImagePlus("diagonal", ip), false, false);

        assertEquals(20, p[FNTDtrackSpots.X0][0], 1e-9);
        assertEquals(Math.sqrt(2.0 / 3), p[FNTDtrackSpots.WY][0], 1e-9);
        assertEquals(-2.0 / 3, p[FNTDtrackSpots.COVXY][0], 1e-9);
    }
}
