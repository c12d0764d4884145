package fntd.core.corrections;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Corrects the differences in sensitivity between the frames (detector positions): the factor of
 * the tracks of a channel and frame is the median corrected amplitude of all tracks divided by
 * the median corrected amplitude of the tracks of that channel and frame. Switched off, the values
 * are left unchanged.
 */
public class SensitivityFluctuationCorrector {

    final TrackResults corrected;

    /**
     * Corrects a copy of the results.
     *
     * @param results tracks
     * @param options correctSensitivityFluctuation
     */
    public SensitivityFluctuationCorrector(TrackResults results, FNTDoptions options) {
        corrected = new TrackResults(results);
        double[][] p = corrected.getProperties();
        int n = p[0].length;
        if (!options.correctionOptions.correctSensitivityFluctuation || n == 0) return;
        double medianAll = median(p[TrackResults.AMPLITUDE_CORR], null);
        // The median of each channel and frame is taken once, when its first track comes up.
        HashMap<String, Double> frameMedians = new HashMap<String, Double>();
        for (int i = 0; i < n; i++) {
            String key = p[TrackResults.CHANNEL_NO][i] + "/" + p[TrackResults.FRAME_NO][i];
            Double frameMedian = frameMedians.get(key);
            if (frameMedian == null) {
                ArrayList<Integer> same = new ArrayList<Integer>();
                for (int j = 0; j < n; j++) {
                    if (p[TrackResults.CHANNEL_NO][j] == p[TrackResults.CHANNEL_NO][i]
                            && p[TrackResults.FRAME_NO][j] == p[TrackResults.FRAME_NO][i]) same.add(j);
                }
                frameMedian = median(p[TrackResults.AMPLITUDE_CORR], same);
                frameMedians.put(key, frameMedian);
            }
            p[TrackResults.SENS_CORR_FACTOR][i] = medianAll / frameMedian;
        }
        corrected.computeCorrectedAmplitude();
    }

    /** Median of the values at the rows given, or of all values if rows is null. */
    private static double median(double[] values, ArrayList<Integer> rows) {
        double[] v = values.clone();
        if (rows != null) {
            v = new double[rows.size()];
            for (int i = 0; i < v.length; i++) v[i] = values[rows.get(i)];
        }
        Arrays.sort(v);
        return (v[(v.length - 1) / 2] + v[v.length / 2]) / 2;
    }

    /**
     * @return the corrected copy
     */
    public TrackResults getCorrectedResults() {
        return corrected;
    }
}
