package fntd.core.corrections;

import fntd.core.options.CorrectionOptions;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Corrects the loss of trackspot amplitude with depth (spherical aberration). A least-squares line
 * of the amplitude over the slice number is fitted to the trackspots between the lower and upper
 * slice of the options; each trackspot is multiplied by line(lower) / line(its slice), the slice
 * clamped to the limits. The factor and the line's values at the two limits are stored in the
 * table. Switched off, the values are left unchanged.
 */
public class SphericalAbberationCorrector {

    final TrackspotResults corrected;

    /**
     * Corrects a copy of the results.
     *
     * @param results trackspots
     * @param options correctSphericalAberration, sphAbbLowerSlice, sphAbbUpperSlice
     */
    public SphericalAbberationCorrector(TrackspotResults results, FNTDoptions options) {
        corrected = new TrackspotResults(results, false);
        CorrectionOptions co = options.correctionOptions;
        if (!co.correctSphericalAberration) return;

        double[] slice = corrected.getColumn(FNTDtrackSpots.SLICE_NO);
        double[] amplitude = corrected.getColumn(TrackspotResults.AMPLITUDE);
        ArrayList<Integer> inRange = new ArrayList<Integer>();
        for (int i = 0; i < slice.length; i++) {
            if (slice[i] >= co.sphAbbLowerSlice && slice[i] <= co.sphAbbUpperSlice) inRange.add(i);
        }
        if (inRange.isEmpty()) {
            FNTDoutput.warning("No trackspots between the slices for spherical aberration correction, not corrected.");
            return;
        }
        double[] x = new double[inRange.size()];
        double[] y = new double[inRange.size()];
        for (int i = 0; i < x.length; i++) {
            x[i] = slice[inRange.get(i)];
            y[i] = amplitude[inRange.get(i)];
        }
        double lowerValue = TrackResults.lineValue(x, y, co.sphAbbLowerSlice);
        double upperValue = TrackResults.lineValue(x, y, co.sphAbbUpperSlice);

        for (int sliceIdx = 0; sliceIdx < corrected.getNSlices(); sliceIdx++) {
            double sliceNo = Math.max(co.sphAbbLowerSlice, Math.min(co.sphAbbUpperSlice, sliceIdx + 1));
            double factor = lowerValue / TrackResults.lineValue(x, y, sliceNo);
            double[] a = corrected.getColumnForSlice(TrackspotResults.AMPLITUDE, sliceIdx);
            double[] f = new double[a.length];
            for (int i = 0; i < a.length; i++) {
                a[i] *= factor;
                f[i] = factor;
            }
            corrected.setColumnForSlice(TrackspotResults.AMPLITUDE, sliceIdx, a);
            corrected.setColumnForSlice(TrackspotResults.SPH_ABBERATION_CORR_FACTOR, sliceIdx, f);
        }
        Arrays.fill(corrected.getColumn(TrackspotResults.SPH_ABBERATION_LOWER_LIMIT), lowerValue);
        Arrays.fill(corrected.getColumn(TrackspotResults.SPH_ABBERATION_UPPER_LIMIT), upperValue);
    }

    /**
     * @return the corrected copy
     */
    public TrackspotResults getCorrectedResults() {
        return corrected;
    }
}
