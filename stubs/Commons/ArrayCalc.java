package Commons;
// SKELETON - to be written
public class ArrayCalc {
    public static void copyArray(double[] src, double[] dst) { throw new UnsupportedOperationException(); }
    public static void copy2DArray(double[][] src, double[][] dst) { throw new UnsupportedOperationException(); }
    public static void addArrays(double[] a, double[] b, double[] res) { throw new UnsupportedOperationException(); }
    public static void avgArray(double[] a, double[] b, double[] res) { throw new UnsupportedOperationException(); }
    public static void minArray(double[] a, double[] b, double[] res) { throw new UnsupportedOperationException(); }
    public static void andArrays(boolean[] a, boolean[] b, boolean[] res) { throw new UnsupportedOperationException(); }
    public static void copy2DArrayByColumn(double[][] src, int firstCol, int lastCol, double[][] dst, int dstFirstCol) { throw new UnsupportedOperationException(); }
    public static void copy2DArrayByRow(double[][] src, int firstRow, int endRow, double[][] dst, int dstFirstRow) { throw new UnsupportedOperationException(); }
}
