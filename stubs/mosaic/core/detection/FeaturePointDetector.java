package mosaic.core.detection;

import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in written for this project for the feature point detector of the outside
 * particle-detection library (package {@code mosaic.core.detection}), which no reachable registry
 * serves. Serves TrackProcessor.TrackUnit.
 * <p>
 * Finds bright spots in the first slice of a stack: intensities are normalised to 0..1 by
 * globalMin/globalMax; candidates are the pixels above the threshold that are the brightest within
 * {@code radius}; each is moved to the intensity centroid within {@code radius}, where its
 * intensity moments are taken. Holds no shared state, so one detector per thread is safe.
 */
public class FeaturePointDetector {

    private final float globalMax, globalMin;
    private float cutoff, percentile, absIntensityThreshold;
    private int radius;
    private boolean absolute;

    /** Takes the intensity range used to normalise the image. */
    public FeaturePointDetector(float globalMax, float globalMin) {
        this.globalMax = globalMax;
        this.globalMin = globalMin;
    }

    /**
     * @param cutoff                largest non-particle discrimination score kept; 0 keeps all
     * @param percentile            fraction of brightest pixels that may hold a spot (if not absolute)
     * @param radius                spot radius [px]
     * @param absIntensityThreshold smallest intensity of a spot maximum (if absolute)
     * @param absolute              whether absIntensityThreshold is used instead of percentile
     */
    public void setDetectionParameters(float cutoff, float percentile, int radius, float absIntensityThreshold, boolean absolute) {
        this.cutoff = cutoff;
        this.percentile = percentile;
        this.radius = radius;
        this.absIntensityThreshold = absIntensityThreshold;
        this.absolute = absolute;
    }

    /**
     * Detects the particles in the first slice of the stack.
     *
     * @param stack stack whose first slice is searched
     * @return the particles in raster order of their maxima
     */
    public Vector<Particle> featurePointDetection(ImageStack stack) {
        ImageProcessor ip = stack.getProcessor(1);
        int w = ip.getWidth();
        int h = ip.getHeight();
        float[] raw = (float[]) ip.convertToFloatProcessor().getPixels();
        float range = globalMax - globalMin;
        float[] img = new float[w * h];
        for (int i = 0; i < img.length; i++)
            img[i] = (raw[i] - globalMin) / range;

        float threshold;
        if (absolute) {
            threshold = (absIntensityThreshold - globalMin) / range;
        } else {
            float[] sorted = img.clone();
            Arrays.sort(sorted);
            threshold = sorted[Math.max(0, Math.min(img.length - 1, (int) ((1 - percentile) * img.length)))];
        }

        Vector<Particle> particles = new Vector<Particle>();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (img[y * w + x] >= threshold && isLocalMax(img, w, h, x, y))
                    particles.add(refine(img, w, h, x, y));

        score(particles);
        if (cutoff > 0) {
            Vector<Particle> kept = new Vector<Particle>();
            for (Particle p : particles)
                if (p.nonParticleDiscriminationScore <= cutoff)
                    kept.add(p);
            particles = kept;
        }
        return particles;
    }

    /** True if no pixel within radius is brighter, nor equally bright and earlier in raster order. */
    private boolean isLocalMax(float[] img, int w, int h, int x, int y) {
        int i = y * w + x;
        for (int dy = -radius; dy <= radius; dy++)
            for (int dx = -radius; dx <= radius; dx++) {
                int xx = x + dx, yy = y + dy, j = yy * w + xx;
                if (dx * dx + dy * dy <= radius * radius && xx >= 0 && xx < w && yy >= 0 && yy < h
                        && (img[j] > img[i] || (img[j] == img[i] && j < i)))
                    return false;
            }
        return true;
    }

    /**
     * Moves the window to the pixel nearest the intensity centroid until it stays, then returns a
     * particle at the centroid with the moments of the window around it.
     */
    private Particle refine(float[] img, int w, int h, int x, int y) {
        double cx = x, cy = y;
        for (int iter = 0; iter < 10; iter++) {
            double s = 0, sx = 0, sy = 0;
            for (int dy = -radius; dy <= radius; dy++)
                for (int dx = -radius; dx <= radius; dx++) {
                    int xx = x + dx, yy = y + dy;
                    if (dx * dx + dy * dy <= radius * radius && xx >= 0 && xx < w && yy >= 0 && yy < h) {
                        double v = img[yy * w + xx];
                        s += v;
                        sx += v * xx;
                        sy += v * yy;
                    }
                }
            cx = sx / s;
            cy = sy / s;
            int nx = (int) Math.round(cx), ny = (int) Math.round(cy);
            if ((nx == x && ny == y) || nx < 0 || nx >= w || ny < 0 || ny >= h)
                break;
            x = nx;
            y = ny;
        }

        Particle p = new Particle();
        p.iX = (float) cx;
        p.iY = (float) cy;
        double[] m = new double[5];
        for (int dy = -radius; dy <= radius; dy++)
            for (int dx = -radius; dx <= radius; dx++) {
                int xx = x + dx, yy = y + dy;
                if (dx * dx + dy * dy <= radius * radius && xx >= 0 && xx < w && yy >= 0 && yy < h) {
                    double v = img[yy * w + xx];
                    double r = Math.sqrt((xx - cx) * (xx - cx) + (yy - cy) * (yy - cy));
                    for (int k = 0; k < 5; k++)
                        m[k] += v * Math.pow(r, k);
                }
            }
        p.m0 = (float) m[0];
        p.m1 = (float) (m[1] / m[0]);
        p.m2 = (float) (m[2] / m[0]);
        p.m3 = (float) (m[3] / m[0]);
        p.m4 = (float) (m[4] / m[0]);
        return p;
    }

    /**
     * Sets each particle's score to its distance in (m0, m2) from the mean of the other particles,
     * each axis in units of the standard deviation over all particles (0 for a lone particle).
     */
    private void score(Vector<Particle> particles) {
        int n = particles.size();
        if (n < 2)
            return;
        double s0 = 0, s2 = 0, q0 = 0, q2 = 0;
        for (Particle p : particles) {
            s0 += p.m0;
            s2 += p.m2;
            q0 += p.m0 * p.m0;
            q2 += p.m2 * p.m2;
        }
        double sd0 = Math.sqrt(Math.max(0, q0 / n - (s0 / n) * (s0 / n)));
        double sd2 = Math.sqrt(Math.max(0, q2 / n - (s2 / n) * (s2 / n)));
        for (Particle p : particles) {
            double d0 = sd0 > 0 ? (p.m0 - (s0 - p.m0) / (n - 1)) / sd0 : 0;
            double d2 = sd2 > 0 ? (p.m2 - (s2 - p.m2) / (n - 1)) / sd2 : 0;
            p.nonParticleDiscriminationScore = (float) Math.sqrt(d0 * d0 + d2 * d2);
        }
    }
}
