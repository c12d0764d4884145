package Commons.Fitting.Gauss2D;
// SKELETON - to be written
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
public class TwoDGaussian {
    public TwoDGaussian(double[] x, double[] y, double[] value, double[] initParams, int[] optimParam, boolean withOffset) { }
    public LeastSquaresOptimizer.Optimum doFit() { throw new UnsupportedOperationException(); }
}
