package fntd.core.corrections;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;

/**
 * Corrects the drop of track amplitude towards the edge of the field of view. A least-squares
 * line of the corrected amplitude over the squared distance r^2 of the track from the image
 * centre is fitted to all tracks; the factor of a track is line(0) / line(r^2). Switched off, the
 * values are left unchanged.
 */
public class FOVnonUniformityCorrector {

    final TrackResults corrected;

    /**
     * Corrects a copy of the results.
     *
     * @param results tracks
     * @param options correctFOVnonUniformity
     */
    public FOVnonUniformityCorrector(TrackResults results, FNTDoptions options) {
        corrected = new TrackResults(results);
        double[][] p = corrected.getProperties();
        int n = p[0].length;
        if (!options.correctionOptions.correctFOVnonUniformity || n == 0) return;
        double[] r2 = new double[n];
        for (int i = 0; i < n; i++) {
            double dx = p[TrackResults.X][i] - p[TrackResults.N_PIXELS_X][i] / 2;
            double dy = p[TrackResults.Y][i] - p[TrackResults.N_PIXELS_Y][i] / 2;
            r2[i] = dx * dx + dy * dy;
        }
        // The line is fitted once: line(r^2) = line(0) + slope * r^2.
        double[] amplitude = p[TrackResults.AMPLITUDE_CORR];
        double line0 = TrackResults.lineValue(r2, amplitude, 0);
        double slope = TrackResults.slope(r2, amplitude);
        for (int i = 0; i < n; i++) {
            p[TrackResults.FOV_CORR_FACTOR][i] = line0 / (line0 + slope * r2[i]);
        }
        corrected.computeCorrectedAmplitude();
    }

    /**
     * @return the corrected copy
     */
    public TrackResults getCorrectedResults() {
        return corrected;
    }
}
