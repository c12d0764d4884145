package mosaic.core.detection;
// SKELETON - to be written
import ij.ImageStack;
import java.util.Vector;
public class FeaturePointDetector {
    public FeaturePointDetector(float globalMax, float globalMin) { }
    public void setDetectionParameters(float cutoff, float percentile, int radius, float absIntensityThreshold, boolean absolute) { }
    public Vector<Particle> featurePointDetection(ImageStack stack) { throw new UnsupportedOperationException(); }
}
