package Commons.Fitting.Gauss2D;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * Stand-in written for this project for the 2-D Gaussian fit of the outside helper library
 * (package {@code Commons}), which no reachable registry serves. Serves FNTDtrackSpots.
 * <p>
 * Levenberg-Marquardt fit of value = p0 / (2 pi p3 p4) * exp(-(x-p1)^2/(2 p3^2) - (y-p2)^2/(2 p4^2)) + p5,
 * so p0 is the volume. Without offset p5 is held at 0 (its Jacobian column is zero).
 */
public class TwoDGaussian {

    private final double[] x, y, value;
    private final double[] start;
    private final int[] optimParam;
    private final boolean withOffset;

    /**
     * @param x          x of every point
     * @param y          y of every point
     * @param value      measured value of every point
     * @param initParams start values {peak height, x0, y0, sigmaX, sigmaY, offset}
     * @param optimParam {largest number of evaluations, largest number of iterations}
     * @param withOffset whether the offset p5 is fitted
     */
    public TwoDGaussian(double[] x, double[] y, double[] value, double[] initParams, int[] optimParam, boolean withOffset) {
        this.x = x;
        this.y = y;
        this.value = value;
        this.optimParam = optimParam;
        this.withOffset = withOffset;
        this.start = initParams.clone();
        // The caller gives the peak height as p0; the model's p0 is the volume, so the start is
        // turned into the volume of a Gaussian with that height and the start widths.
        this.start[0] = initParams[0] * 2.0 * Math.PI * initParams[3] * initParams[4];
        if (!withOffset)
            this.start[5] = 0.0;
    }

    /**
     * Runs the fit.
     *
     * @return the optimum; getPoint() holds p0..p5
     * @throws org.apache.commons.math3.exception.TooManyEvaluationsException if the fit needs more evaluations
     * @throws org.apache.commons.math3.exception.TooManyIterationsException if the fit needs more iterations
     */
    public LeastSquaresOptimizer.Optimum doFit() {
        MultivariateJacobianFunction model = new MultivariateJacobianFunction() {
            public Pair<RealVector, RealMatrix> value(RealVector point) {
                double[] p = point.toArray();
                double[] f = new double[x.length];
                double[][] j = new double[x.length][6];
                for (int i = 0; i < x.length; i++) {
                    double dx = x[i] - p[1];
                    double dy = y[i] - p[2];
                    double e = Math.exp(-dx * dx / (2 * p[3] * p[3]) - dy * dy / (2 * p[4] * p[4]))
                            / (2 * Math.PI * p[3] * p[4]);
                    double g = p[0] * e;
                    f[i] = g + (withOffset ? p[5] : 0.0);
                    j[i][0] = e;
                    j[i][1] = g * dx / (p[3] * p[3]);
                    j[i][2] = g * dy / (p[4] * p[4]);
                    j[i][3] = g * (dx * dx / (p[3] * p[3] * p[3]) - 1 / p[3]);
                    j[i][4] = g * (dy * dy / (p[4] * p[4] * p[4]) - 1 / p[4]);
                    j[i][5] = withOffset ? 1.0 : 0.0;
                }
                return new Pair<RealVector, RealMatrix>(new ArrayRealVector(f, false), new Array2DRowRealMatrix(j, false));
            }
        };
        return new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
                .model(model)
                .target(value)
                .start(start)
                .maxEvaluations(optimParam[0])
                .maxIterations(optimParam[1])
                .build());
    }
}
