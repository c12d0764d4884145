package fntd.core.corrections;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;

/**
 * Corrects the amplitude of inclined tracks, which cross more detector per slice than
 * perpendicular ones: the factor of a track is the cosine of its polar angle. Switched off, the
 * values are left unchanged.
 */
public class AngularDependencyCorrector {

    final TrackResults corrected;

    /**
     * Corrects a copy of the results.
     *
     * @param results tracks
     * @param options correctAngularDependency
     */
    public AngularDependencyCorrector(TrackResults results, FNTDoptions options) {
        corrected = new TrackResults(results);
        if (!options.correctionOptions.correctAngularDependency) return;

        double[][] p = corrected.getProperties();
        for (int i = 0; i < p[0].length; i++) {
            p[TrackResults.ANG_CORR_FACTOR][i] = Math.cos(Math.toRadians(p[TrackResults.POLAR_ANGLE][i]));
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
