/*
 * Runs the standalone process job on synthetic stacks saved in the working directory and checks
 * the CSV tables it writes. The first test matches each known track to its rows by frame and mean
 * position, then checks their slice range, angles, amplitude and corrections. The second test
 * lowers both minimum counts to one and expects one track per known track from a single-slice
 * stack.
 */
package fntd.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.SyntheticStack;
import fntd.core.io.SaveImage;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;

import java.io.File;

import org.junit.Test;

/**
 * The process job with unpacked (CSV) output on a z-stack with known tracks, default options.
 */
public class ProcessJobTest {

    @Test(timeout = 300000)
    public void tracksTableHoldsTheDrawnTracks() throws Exception {
        // Two channels: each holds every track.
        SaveImage.saveTIFF(SyntheticStack.make(2, 10, 3), "PJ.tif");
        FNTDoptions options = new FNTDoptions();
        options.saveAsXML("PJ.xml");

        // With -u, the test expects separate CSV tables named after the -s prefix.
        Standalone.main(new String[]{"process", "-s", "PJ", "-i", "PJ.tif", "-o", "PJ.xml", "-u"});

        assertTrue(new File("PJ_TrackspotsRaw.csv").exists() && new File("PJ_Trackspots.csv").exists());
        double[][] p = new TrackResults("PJ_Tracks.csv", options).getProperties();
        assertEquals(2 * SyntheticStack.TRACKS.length, p[0].length);
        for (double[] t : SyntheticStack.TRACKS) {
            // Mean position over the slices 0..9, lateral step per slice in um against the slice distance.
            double x = t[1] + 4.5 * t[3];
            double y = t[2] + 4.5 * t[4];
            double polar = Math.toDegrees(Math.atan(Math.hypot(t[3], t[4]) * options.processingOptions.pixelSize
                    / options.processingOptions.sliceDistance));
            int found = 0;
            for (int i = 0; i < p[0].length; i++) {
                // Table frames are one-based while TRACKS frames are zero-based. Rows more than
                // 0.3 px away in x or y belong to other tracks.
                if (p[TrackResults.FRAME_NO][i] != t[0] + 1 || Math.abs(p[TrackResults.X][i] - x) > 0.3
                        || Math.abs(p[TrackResults.Y][i] - y) > 0.3) continue;
                found++;
                assertEquals(10, p[TrackResults.N_TRACKSPOTS][i], 0);
                assertEquals(1, p[TrackResults.FIRST_SLICE_NO][i], 0);
                assertEquals(10, p[TrackResults.LAST_SLICE_NO][i], 0);
                assertEquals(polar, p[TrackResults.POLAR_ANGLE][i], 0.3);
                // Azimuth is only checked for tilted tracks, because a zero step has no direction.
                if (polar > 0) assertEquals(Math.toDegrees(Math.atan2(t[4], t[3])), p[TrackResults.AZIMUTH_ANGLE][i], 3);
                // The peak above background, lower where the spot lies between pixels.
                assertEquals(0.95 * t[5], p[TrackResults.AMPLITUDE][i], 0.06 * t[5]);
                // The product of the three correction factors must be exactly 1, so the corrected
                // amplitude equals the raw one.
                assertEquals(1, p[TrackResults.FOV_CORR_FACTOR][i] * p[TrackResults.SENS_CORR_FACTOR][i]
                        * p[TrackResults.ANG_CORR_FACTOR][i], 0);
                assertEquals(p[TrackResults.AMPLITUDE][i], p[TrackResults.AMPLITUDE_CORR][i], 0);
            }
            // Exactly two matches per track: one in each channel.
            assertEquals(2, found);
        }
    }

    @Test(timeout = 300000)
    public void singleSliceSpotsAreTracksWhenTheOptionsAllowThem() throws Exception {
        SaveImage.saveTIFF(SyntheticStack.make(1, 1, 3), "PJ2D.tif");
        FNTDoptions options = new FNTDoptions();
        // Lowering both minimums to one lets a single spot on a single slice count as a track.
        options.processingOptions.minNoTrackspots = 1;
        options.processingOptions.minNoSlices = 1;
        options.saveAsXML("PJ2D.xml");

        Standalone.main(new String[]{"process", "-s", "PJ2D", "-i", "PJ2D.tif", "-o", "PJ2D.xml", "-u"});

        assertEquals(SyntheticStack.TRACKS.length, new TrackResults("PJ2D_Tracks.csv", options).getProperties()[0].length);
    }
}
