package Commons;
// SKELETON - to be written
public class ArrayIndexing {
    public static int[] getIndices(double v, double[] a, boolean eq) { throw new UnsupportedOperationException(); }
    public static int[] get2Indices(double v1, double[] a1, boolean eq1, double v2, double[] a2, boolean eq2) { throw new UnsupportedOperationException(); }
    public static int[] get3Indices(double v1, double[] a1, boolean eq1, double v2, double[] a2, boolean eq2, double v3, double[] a3, boolean eq3) { throw new UnsupportedOperationException(); }
    public static double[] getSubArray(double[] a, int[] idx) { throw new UnsupportedOperationException(); }
    public static double[][] get2DSubArray(double[][] a, int[] idx) { throw new UnsupportedOperationException(); }
    public static double[][] get2DSubArray(double[][] a, boolean[] pick) { throw new UnsupportedOperationException(); }
    public static void setSubColumn(double[][] a, int col, int[] rows, double[] values) { throw new UnsupportedOperationException(); }
}
