package fntd.core.options;

import java.io.Serializable;

/**
 * Options of trackspot evaluation and track filtering.
 */
public class ProcessingOptions implements Serializable {

    /** Amplitude methods, in the order of their IDs. */
    public static final String[] AMPLITUDE_METHODS = {"Maximum", "Sum", "Gauss.amplitude", "Gauss.volume"};
    /** Width methods. */
    public static final String[] WIDTH_METHODS = {"Average", "X", "Y", "Min"};

    /** Remove the first z-slice of every channel and frame before processing. */
    public boolean removeFirstSlice = false;
    /** Trackspots closer than this to another one in the same slice are flagged [px]. */
    public double criticalDistance = 4.0;
    /** Tracks with fewer trackspots are filtered out. */
    public int minNoTrackspots = 3;
    /** Tracks spanning fewer slices are filtered out. */
    public int minNoSlices = 3;
    /** Radius of the area a trackspot is evaluated in [px]. */
    public double evaluationRadius = 3.0;
    /** One of AMPLITUDE_METHODS. */
    public String amplitudeMethod = "Maximum";
    /** One of WIDTH_METHODS. */
    public String widthMethod = "Average";
    /** Lateral size of a pixel [um]. */
    public double pixelSize = 0.1;
    /** Distance between two z-slices [um]. */
    public double sliceDistance = 1.0;

    /**
     * @param amplitudeMethod name of the amplitude method (case ignored)
     * @return 0..3 in the order of AMPLITUDE_METHODS, -1 if unknown
     */
    public static int getAmplitudeMethodID(String amplitudeMethod) {
        for (int i = 0; i < AMPLITUDE_METHODS.length; i++) {
            if (AMPLITUDE_METHODS[i].equalsIgnoreCase(amplitudeMethod)) return i;
        }
        return -1;
    }
}
