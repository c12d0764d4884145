package fntd.core.tracking;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.measure.ResultsTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * The table of tracks: one row per channel, frame and track number of a trackspot table, stored
 * like TrackspotResults as double[column][row]. Besides the numbers, extent and position of a
 * track it holds its polar and azimuth angle, the means of the amplitude, total amplitude,
 * background and width of its trackspots, the three track correction factors (1 until a
 * correction sets one) and the corrected amplitude, the mean amplitude times the three factors.
 */
public class TrackResults implements Serializable {

    public static final int CHANNEL_NO = 0;
    public static final int FRAME_NO = 1;
    public static final int TRACK_NO = 2;
    public static final int N_TRACKSPOTS = 3;
    public static final int N_SLICES = 4;
    public static final int FIRST_SLICE_NO = 5;
    public static final int LAST_SLICE_NO = 6;
    public static final int N_PIXELS_X = 7;
    public static final int N_PIXELS_Y = 8;
    /** Mean x of the trackspots [px]. */
    public static final int X = 9;
    /** Mean y of the trackspots [px]. */
    public static final int Y = 10;
    /** Angle between track and z axis [deg]. */
    public static final int POLAR_ANGLE = 11;
    /** Direction of the track in the x-y plane, from the x axis [deg]. */
    public static final int AZIMUTH_ANGLE = 12;
    public static final int AMPLITUDE = 13;
    public static final int AMPLITUDE_TOTAL = 14;
    public static final int BACKGROUND = 15;
    public static final int WIDTH = 16;
    public static final int FOV_CORR_FACTOR = 17;
    public static final int SENS_CORR_FACTOR = 18;
    public static final int ANG_CORR_FACTOR = 19;
    /** AMPLITUDE times the three correction factors. */
    public static final int AMPLITUDE_CORR = 20;
    public static final int NCOLS = 21;

    public static final String[] COLUMN_NAMES = {
        "channel.no",
        "frame.no",
        "track.no",
        "n.trackspots",
        "n.slices",
        "first.slice.no",
        "last.slice.no",
        "n.pixel.x",
        "n.pixel.y",
        "x.px",
        "y.px",
        "polar.angle.deg",
        "azimuth.angle.deg",
        "amplitude",
        "amplitude.total",
        "background",
        "width",
        "fov.corr.factor",
        "sens.corr.factor",
        "ang.corr.factor",
        "amplitude.corrected"
    };

    /**
     * Track data as double[column][row], the dimensions are [NCOLS][ntracks].
     */
    double[][] properties;

    /**
     * Builds the track table from a trackspot table; a table without trackspots gives a table
     * without tracks.
     *
     * @param ts      trackspots (usually filtered)
     * @param options pixel size and slice distance are used for the angles
     */
    public TrackResults(TrackspotResults ts, FNTDoptions options) {
        ArrayList<double[]> rows = new ArrayList<double[]>();
        if (ts.getNTrackSpots() > 0) {
            for (int channelIdx = 0; channelIdx < ts.getNChannels(); channelIdx++) {
                for (int frameIdx = 0; frameIdx < ts.getNFrames(); frameIdx++) {
                    for (int trackNo : ts.getUniqueTrackNos(channelIdx, frameIdx)) {
                        rows.add(trackRow(ts.getResultsForTrackNo(channelIdx, frameIdx, trackNo), options));
                    }
                }
            }
        }
        properties = new double[NCOLS][rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j < NCOLS; j++) properties[j][i] = rows.get(i)[j];
        }
    }

    /**
     * Deep copy.
     *
     * @param org results to copy
     */
    public TrackResults(TrackResults org) {
        properties = new double[org.properties.length][];
        for (int j = 0; j < properties.length; j++) properties[j] = org.properties[j].clone();
    }

    /**
     * Reads a table written by saveToCSV (first line holds the column names).
     *
     * @param filename CSV file
     * @param options  not used, kept like TrackspotResults
     * @throws IllegalArgumentException if the file has not the columns of a track table
     */
    public TrackResults(String filename, FNTDoptions options) {
        List<List<String>> rows = new ArrayList<List<String>>();
        try (Scanner inputStream = new Scanner(new File(filename))) {
            while (inputStream.hasNext()) {
                rows.add(Arrays.asList(inputStream.nextLine().split(",")));
            }
        } catch (FileNotFoundException e) {
            FNTDoutput.error("File not found: " + filename);
        }

        int nRows = rows.size() - 1; /* Minus one for colnames */
        int nCols = rows.get(0).size();
        if (nCols != NCOLS) {
            FNTDoutput.error(filename + " is not a valid tracks result file!");
            throw new IllegalArgumentException(filename + " is not a valid tracks result file");
        }

        properties = new double[nCols][nRows];
        for (int i = 0; i < nRows; i++) {
            List<String> row = rows.get(i + 1);
            for (int j = 0; j < nCols; j++) properties[j][i] = Double.parseDouble(row.get(j));
        }
    }

    /** One table row from the trackspot rows of one track. */
    private static double[] trackRow(double[][] spots, FNTDoptions options) {
        double[] row = new double[NCOLS];
        double[] slice = spots[FNTDtrackSpots.SLICE_NO];
        int n = slice.length;

        row[CHANNEL_NO] = spots[FNTDtrackSpots.CHANNEL_NO][0];
        row[FRAME_NO] = spots[FNTDtrackSpots.FRAME_NO][0];
        row[TRACK_NO] = spots[FNTDtrackSpots.TRACK_NO][0];
        row[N_TRACKSPOTS] = n;
        row[N_SLICES] = Arrays.stream(slice).distinct().count();
        row[FIRST_SLICE_NO] = Arrays.stream(slice).min().getAsDouble();
        row[LAST_SLICE_NO] = Arrays.stream(slice).max().getAsDouble();
        row[N_PIXELS_X] = spots[FNTDtrackSpots.N_PIXELS_X][0];
        row[N_PIXELS_Y] = spots[FNTDtrackSpots.N_PIXELS_Y][0];
        row[X] = mean(spots[FNTDtrackSpots.X]);
        row[Y] = mean(spots[FNTDtrackSpots.Y]);

        // Lateral step per slice from least-squares lines of x and y over the slice number.
        double kx = slope(slice, spots[FNTDtrackSpots.X]);
        double ky = slope(slice, spots[FNTDtrackSpots.Y]);
        double lateral = Math.hypot(kx, ky) * options.processingOptions.pixelSize;
        row[POLAR_ANGLE] = Math.toDegrees(Math.atan2(lateral, options.processingOptions.sliceDistance));
        row[AZIMUTH_ANGLE] = Math.toDegrees(Math.atan2(ky, kx));

        row[AMPLITUDE] = mean(spots[TrackspotResults.AMPLITUDE]);
        row[AMPLITUDE_TOTAL] = mean(spots[TrackspotResults.AMPLITUDE_TOTAL]);
        row[BACKGROUND] = mean(spots[TrackspotResults.BACKGROUND]);
        row[WIDTH] = mean(spots[TrackspotResults.WIDTH]);
        row[FOV_CORR_FACTOR] = 1;
        row[SENS_CORR_FACTOR] = 1;
        row[ANG_CORR_FACTOR] = 1;
        row[AMPLITUDE_CORR] = row[AMPLITUDE];
        return row;
    }

    private static double mean(double[] v) {
        return Arrays.stream(v).average().getAsDouble();
    }

    /**
     * Slope of the least-squares line of y over x; 0 if all x are equal.
     */
    public static double slope(double[] x, double[] y) {
        double mx = mean(x);
        double my = mean(y);
        double sxy = 0;
        double sxx = 0;
        for (int i = 0; i < x.length; i++) {
            sxy += (x[i] - mx) * (y[i] - my);
            sxx += (x[i] - mx) * (x[i] - mx);
        }
        return sxx == 0 ? 0 : sxy / sxx;
    }

    /**
     * Value at x0 of the least-squares line of y over x.
     */
    public static double lineValue(double[] x, double[] y, double x0) {
        return mean(y) + slope(x, y) * (x0 - mean(x));
    }

    /**
     * Sets AMPLITUDE_CORR to AMPLITUDE times the three correction factors.
     */
    public void computeCorrectedAmplitude() {
        for (int i = 0; i < properties[0].length; i++) {
            properties[AMPLITUDE_CORR][i] = properties[AMPLITUDE][i] * properties[FOV_CORR_FACTOR][i]
                    * properties[SENS_CORR_FACTOR][i] * properties[ANG_CORR_FACTOR][i];
        }
    }

    /**
     * @param colIndex column index (0-based)
     * @return column name, or "" if the index is out of range
     */
    public static String getColumnName(int colIndex) {
        if (colIndex < 0 || colIndex >= NCOLS) return "";
        return COLUMN_NAMES[colIndex];
    }

    /**
     * @return the properties, double[column][row]; the internal array, not a copy
     */
    public double[][] getProperties() {
        return properties;
    }

    /**
     * @return the table as ImageJ ResultsTable
     */
    public ResultsTable getResultsTable() {
        ResultsTable rt = new ResultsTable();
        for (int rowNo = 0; rowNo < properties[0].length; rowNo++) {
            rt.incrementCounter();
            for (int colNo = 0; colNo < properties.length; colNo++) {
                rt.addValue(getColumnName(colNo), properties[colNo][rowNo]);
            }
        }
        return rt;
    }

    /**
     * Saves the table as CSV file in the format of TrackspotResults.saveToCSV.
     *
     * @param filename file name
     * @throws IOException
     */
    public void saveToCSV(String filename) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(String.join(", ", COLUMN_NAMES)).append("\n");
        for (int j = 0; j < properties[0].length; j++) {
            for (int i = 0; i < properties.length; i++) {
                builder.append(properties[i][j] + " ");
                if (i < properties.length - 1) builder.append(", ");
            }
            builder.append("\n");
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
            writer.write(builder.toString());
        }
    }
}
