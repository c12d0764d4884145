package mosaic.core.detection;

import java.util.Vector;

/**
 * Stand-in written for this project for the frame class of the outside particle-detection
 * library (package {@code mosaic.core.detection}), which no reachable registry serves. Serves
 * TrackProcessor and FNTDtrackSpots: it holds the particles detected in one image.
 */
public class MyFrame {

    private final int frameNo;
    private Vector<Particle> particles = new Vector<Particle>();

    /** An empty frame with the given number. */
    public MyFrame(int frameNo) {
        this.frameNo = frameNo;
    }

    /** Sets the particles of this frame, e.g. those FeaturePointDetector returns. */
    public void setParticles(Vector<Particle> particles) {
        this.particles = particles;
    }

    /** The particles of this frame. */
    public Vector<Particle> getParticles() {
        return particles;
    }
}
