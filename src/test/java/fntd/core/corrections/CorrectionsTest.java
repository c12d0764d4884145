/*
 * Unit tests for the spherical aberration corrector on trackspot tables and for the three track
 * correctors chained in evaluation order. Each test builds its tables as CSV files in a JUnit
 * temporary folder. The csv helper writes a file with a given column count from sparse
 * column/value pairs. The trackspots helper builds five spots in slices 1 to 5 with falling
 * amplitude. The tests switch correction options one at a time on a shared FNTDoptions and compare
 * factor and amplitude columns. They also check that input tables stay unchanged and that an empty
 * table passes every step and a CSV round trip.
 */
package fntd.core.corrections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorrectionsTest {

    /**
     * Each test gets a fresh folder for its CSV files, and the folder is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a CSV file with nCols columns: the given {column, value, ...} per row, 0 elsewhere. */
    private String csv(int nCols, double[]... rows) throws IOException {
        File f = tmp.newFile();
        StringBuilder sb = new StringBuilder();
        // The header row c0, c1, ... comes before the data rows, and every row has exactly nCols
        // comma-separated fields.
        for (int j = 0; j < nCols; j++) sb.append(j == 0 ? "" : ", ").append("c").append(j);
        for (double[] row : rows) {
            double[] v = new double[nCols];
            // Pairs are read as column index then value. For example, {0, 1, 7, 100} sets column 0
            // to 1 and column 7 to 100. Unlisted columns stay 0, and a later pair for the same
            // column overwrites an earlier one.
            for (int k = 0; k < row.length; k += 2) v[(int) row[k]] = row[k + 1];
            sb.append("\n");
            for (int j = 0; j < nCols; j++) sb.append(j == 0 ? "" : ", ").append(v[j]);
        }
        try (FileWriter w = new FileWriter(f)) {
            w.write(sb.append("\n").toString());
        }
        return f.getPath();
    }

    /** Trackspots in slices 1..5 with amplitude 100, 90, ..., 60 (maximum, no background correction). */
    private TrackspotResults trackspots(FNTDoptions options, double valid) throws IOException {
        options.correctionOptions.correctionBackground = "None";
        options.processingOptions.amplitudeMethod = "Maximum";
        double[][] rows = new double[5][];
        for (int s = 1; s <= 5; s++) {
            // Column 5 holds s, column 7 the given valid value, and column 21 holds 110 - 10s,
            // which gives 100 at s = 1 down to 60 at s = 5.
            rows[s - 1] = new double[]{0, 1, 1, 1, 2, s, 3, 1, 6, 1, 7, valid, 16, 1, 17, 1, 18, 5, 21, 110 - 10 * s};
        }
        return new TrackspotResults(csv(TrackspotResults.NCOLS, rows), options);
    }

    @Test
    public void sphericalAberrationLiftsDeepSpotsToTheLowerLimitLine() throws IOException {
        FNTDoptions options = new FNTDoptions();
        TrackspotResults ts = trackspots(options, 1);
        // With the correction still off, the amplitudes must come back exactly as they went in.
        assertArrayEquals(ts.getColumn(TrackspotResults.AMPLITUDE),
                new SphericalAbberationCorrector(ts, options).getCorrectedResults().getColumn(TrackspotResults.AMPLITUDE), 0);

        options.correctionOptions.correctSphericalAberration = true;
        // With slices 1 and 4 as limits, the factor for slice s is the slice 1 amplitude over the
        // slice s amplitude. For example, slice 3 gets 100/80, which lifts that spot to 100.
        options.correctionOptions.sphAbbLowerSlice = 1;
        options.correctionOptions.sphAbbUpperSlice = 4;
        TrackspotResults c = new SphericalAbberationCorrector(ts, options).getCorrectedResults();
        // Slice 5 lies beyond the upper limit and gets the factor of slice 4.
        assertArrayEquals(new double[]{1, 100 / 90.0, 100 / 80.0, 100 / 70.0, 100 / 70.0},
                c.getColumn(TrackspotResults.SPH_ABBERATION_CORR_FACTOR), 1e-9);
        assertArrayEquals(new double[]{100, 100, 100, 100, 60 * 100 / 70.0}, c.getColumn(TrackspotResults.AMPLITUDE), 1e-9);
        // The lower limit line is the slice 1 amplitude (100) and the upper limit line the slice 4
        // amplitude (70).
        assertEquals(100, c.getColumn(TrackspotResults.SPH_ABBERATION_LOWER_LIMIT)[4], 1e-9);
        assertEquals(70, c.getColumn(TrackspotResults.SPH_ABBERATION_UPPER_LIMIT)[4], 1e-9);
        // The input table keeps 90 in slice 2, so the corrector must return a new table instead of
        // changing its input.
        assertEquals(90, ts.getColumn(TrackspotResults.AMPLITUDE)[1], 0);
    }

    @Test
    public void trackCorrectionsSetTheirFactorsAndChain() throws IOException {
        // 100 x 100 px; r^2 = 0, 100, 400; frames 1, 1, 2; polar angles 0, 60, 0 deg.
        int x = TrackResults.X, y = TrackResults.Y, a = TrackResults.AMPLITUDE, f = TrackResults.FRAME_NO;
        // These pairs are shared by all three tracks. Each row then adds its own position, frame
        // and amplitude, with column 20 repeating the amplitude and column 11 set to 60 only for
        // the second track.
        double[] common = {0, 1, 7, 100, 8, 100, 17, 1, 18, 1, 19, 1};
        TrackResults tr = new TrackResults(csv(TrackResults.NCOLS,
                concat(common, x, 50, y, 50, f, 1, a, 1000, 20, 1000),
                concat(common, x, 60, y, 50, f, 1, a, 900, 20, 900, 11, 60),
                concat(common, x, 50, y, 70, f, 2, a, 600, 20, 600)), null);
        FNTDoptions options = new FNTDoptions();
        TrackResults off = corrections(tr, options);
        // With every option off, each factor stays 1 and the corrected amplitudes equal the given
        // ones.
        assertArrayEquals(new double[]{1, 1, 1}, off.getProperties()[TrackResults.FOV_CORR_FACTOR], 0);
        assertArrayEquals(new double[]{1000, 900, 600}, off.getProperties()[TrackResults.AMPLITUDE_CORR], 0);

        options.correctionOptions.correctFOVnonUniformity = true;
        // The expected factors lift each track to the centre track's 1000: 1000/1000, 1000/900 and
        // 1000/600 for r^2 of 0, 100 and 400.
        assertArrayEquals(new double[]{1, 1000 / 900.0, 1000 / 600.0},
                corrections(tr, options).getProperties()[TrackResults.FOV_CORR_FACTOR], 1e-9);

        options.correctionOptions.correctFOVnonUniformity = false;
        options.correctionOptions.correctSensitivityFluctuation = true;
        // The expected numbers equal 900 divided by each frame's mean amplitude: 950 for frame 1
        // (tracks 1000 and 900) and 600 for frame 2.
        assertArrayEquals(new double[]{900 / 950.0, 900 / 950.0, 1.5},
                corrections(tr, options).getProperties()[TrackResults.SENS_CORR_FACTOR], 1e-9);

        options.correctionOptions.correctSensitivityFluctuation = false;
        options.correctionOptions.correctAngularDependency = true;
        // Only the 60 deg track gets a factor other than 1, and its 0.5 equals cos 60°.
        assertArrayEquals(new double[]{1, 0.5, 1}, corrections(tr, options).getProperties()[TrackResults.ANG_CORR_FACTOR], 1e-9);

        // After the FOV correction all tracks are alike, so the sensitivity factors stay 1.
        options.correctionOptions.correctFOVnonUniformity = true;
        options.correctionOptions.correctSensitivityFluctuation = true;
        TrackResults all = corrections(tr, options);
        assertArrayEquals(new double[]{1, 1, 1}, all.getProperties()[TrackResults.SENS_CORR_FACTOR], 1e-9);
        // In the chain, the FOV step brings each amplitude to 1000, the sensitivity step keeps it
        // there, and the angular factor halves the second track to 500.
        assertArrayEquals(new double[]{1000, 500, 1000}, all.getProperties()[TrackResults.AMPLITUDE_CORR], 1e-6);
        // The input still holds its original amplitudes, so none of the three correctors writes
        // into the table it receives.
        assertArrayEquals(new double[]{1000, 900, 600}, tr.getProperties()[TrackResults.AMPLITUDE_CORR], 0);
    }

    @Test
    public void noValidTrackspotsGiveAnEmptyTrackTableThroughAllSteps() throws IOException {
        FNTDoptions options = new FNTDoptions();
        // A valid value of 0 marks all five spots invalid, and the assertions below expect no
        // tracks from this table.
        TrackspotResults none = new TrackspotResults(trackspots(options, 0), true);
        options.correctionOptions.correctSphericalAberration = true;
        options.correctionOptions.correctFOVnonUniformity = true;
        options.correctionOptions.correctSensitivityFluctuation = true;
        options.correctionOptions.correctAngularDependency = true;

        TrackResults tr = corrections(new TrackResults(
                new SphericalAbberationCorrector(none, options).getCorrectedResults(), options), options);
        // Even with zero rows, the table must keep every column.
        assertEquals(TrackResults.NCOLS, tr.getProperties().length);
        assertEquals(0, tr.getProperties()[TrackResults.AMPLITUDE_CORR].length);
        String file = tmp.getRoot() + "/empty_Tracks.csv";
        tr.saveToCSV(file);
        // Reading the saved empty file back must again give zero rows rather than fail.
        assertEquals(0, new TrackResults(file, options).getProperties()[0].length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aTrackspotFileIsNoTrackFile() throws IOException {
        // A file with the trackspot column count must be rejected by the TrackResults constructor.
        new TrackResults(csv(TrackspotResults.NCOLS, new double[]{0, 1}, new double[]{0, 1}), new FNTDoptions());
    }

    /** The track corrections in the order of the evaluation. */
    private static TrackResults corrections(TrackResults tr, FNTDoptions options) {
        tr = new FOVnonUniformityCorrector(tr, options).getCorrectedResults();
        tr = new SensitivityFluctuationCorrector(tr, options).getCorrectedResults();
        return new AngularDependencyCorrector(tr, options).getCorrectedResults();
    }

    private static double[] concat(double[] a, double... b) {
        double[] r = new double[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
