package Commons.Fitting.Gauss1D;
// SKELETON - to be written
import java.util.List;
public class Gauss1Dfit {
    public double vol, x0, y0, sigmaX, sigmaY, offset, amp;
    public Gauss1Dfit(List<Double> x, List<Double> y, double x0, double y0, List<Double> value, boolean withOffset) { }
    public void doFit(double amp, double sigma, double offset) { throw new UnsupportedOperationException(); }
}
