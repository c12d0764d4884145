package Commons.Fitting.Gauss1D;

import java.util.List;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * Stand-in written for this project for the radial Gaussian fit of the outside helper library
 * (package {@code Commons}), which no reachable registry serves. Serves a branch of
 * FNTDtrackSpots that is switched off.
 * <p>
 * Fits value = amp * exp(-r^2 / (2 sigma^2)) + offset, r being the distance from (x0, y0); the
 * offset is held at its start value unless withOffset.
 */
public class Gauss1Dfit {

    /** Fit results; sigmaX and sigmaY both hold the one fitted sigma, vol = 2 pi amp sigma^2. */
    public double vol, x0, y0, sigmaX, sigmaY, offset, amp;

    private final double[] r2, value;
    private final boolean withOffset;

    /** Takes the points, the centre (x0, y0) and whether to fit an offset. */
    public Gauss1Dfit(List<Double> x, List<Double> y, double x0, double y0, List<Double> value, boolean withOffset) {
        this.x0 = x0;
        this.y0 = y0;
        this.withOffset = withOffset;
        this.r2 = new double[x.size()];
        this.value = new double[x.size()];
        for (int i = 0; i < r2.length; i++) {
            r2[i] = (x.get(i) - x0) * (x.get(i) - x0) + (y.get(i) - y0) * (y.get(i) - y0);
            this.value[i] = value.get(i);
        }
    }

    /** Fits from the given start values and fills the public fields. */
    public void doFit(double amp, double sigma, double offset) {
        MultivariateJacobianFunction model = new MultivariateJacobianFunction() {
            public Pair<RealVector, RealMatrix> value(RealVector point) {
                double a = point.getEntry(0), s = point.getEntry(1), o = point.getEntry(2);
                double[] f = new double[r2.length];
                double[][] j = new double[r2.length][3];
                for (int i = 0; i < r2.length; i++) {
                    double e = Math.exp(-r2[i] / (2 * s * s));
                    f[i] = a * e + o;
                    j[i][0] = e;
                    j[i][1] = a * e * r2[i] / (s * s * s);
                    j[i][2] = withOffset ? 1.0 : 0.0;
                }
                return new Pair<RealVector, RealMatrix>(new ArrayRealVector(f, false), new Array2DRowRealMatrix(j, false));
            }
        };
        double[] p = new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
                .model(model).target(value).start(new double[] {amp, sigma, offset})
                .maxEvaluations(1000).maxIterations(1000).build()).getPoint().toArray();
        this.amp = p[0];
        this.sigmaX = Math.abs(p[1]);
        this.sigmaY = this.sigmaX;
        this.offset = p[2];
        this.vol = 2 * Math.PI * this.amp * this.sigmaX * this.sigmaX;
    }
}
