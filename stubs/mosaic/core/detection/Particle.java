package mosaic.core.detection;

/**
 * Stand-in written for this project for the particle class of the outside particle-detection
 * library (package {@code mosaic.core.detection}), which no reachable registry serves. Serves
 * FeaturePointDetector, FNTDtrackSpot (which extends it) and FNTDtrackSpots.
 */
public class Particle {

    /**
     * Position in pixels (iX column, iY row, iZ unused), link lengths, summed intensity m0 and the
     * intensity-weighted means m1..m4 of r, r^2, r^3, r^4, and the non-particle discrimination score.
     */
    public float iX, iY, iZ, lx, ly, lz, m0, m1, m2, m3, m4, nonParticleDiscriminationScore;

    private int frame;

    /** An empty particle at (0, 0) in frame 0. */
    public Particle() {
    }

    /** The frame the particle belongs to. */
    public int getFrame() {
        return frame;
    }

    /** Sets the frame the particle belongs to. */
    public void setFrame(int frame) {
        this.frame = frame;
    }
}
