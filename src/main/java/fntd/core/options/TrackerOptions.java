package fntd.core.options;

import java.io.Serializable;

/**
 * Options of the trackspot detection.
 */
public class TrackerOptions implements Serializable {

    /** Read threshold as an absolute intensity instead of a percentage. */
    public boolean absoluteThreshold = false;
    /** Percent of the brightest pixels taken as candidates, or an absolute intensity. */
    public double threshold = 0.5;
    /** Non-particle discrimination cut-off; 0 switches it off. */
    public double cut = 0.0;
    /** Spot radius [px]. */
    public int rad = 3;
}
