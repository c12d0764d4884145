package Commons;

/**
 * Stand-in written for this project for the outside array helper library (package
 * {@code Commons}), which no reachable registry serves. Only the element-wise operations and
 * copies called by TrackspotResults and FNTDtrackSpots are provided. Tables are
 * {@code double[column][row]}; results go to arrays the caller has allocated.
 */
public class ArrayCalc {

    /** Copies src into dst (dst at least as long as src). */
    public static void copyArray(double[] src, double[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** Copies every column of src into the same column of dst. */
    public static void copy2DArray(double[][] src, double[][] dst) {
        for (int col = 0; col < src.length; col++)
            copyArray(src[col], dst[col]);
    }

    /** res = a + b, element-wise. */
    public static void addArrays(double[] a, double[] b, double[] res) {
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] + b[i];
    }

    /** res = (a + b) / 2, element-wise. */
    public static void avgArray(double[] a, double[] b, double[] res) {
        for (int i = 0; i < a.length; i++)
            res[i] = (a[i] + b[i]) / 2.0;
    }

    /** res = min(a, b), element-wise. */
    public static void minArray(double[] a, double[] b, double[] res) {
        for (int i = 0; i < a.length; i++)
            res[i] = Math.min(a[i], b[i]);
    }

    /** res = a AND b, element-wise; res may be a or b. */
    public static void andArrays(boolean[] a, boolean[] b, boolean[] res) {
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] && b[i];
    }

    /** Copies columns firstCol..lastCol (inclusive) of src to dst, starting at column dstFirstCol. */
    public static void copy2DArrayByColumn(double[][] src, int firstCol, int lastCol, double[][] dst, int dstFirstCol) {
        for (int col = firstCol; col <= lastCol; col++)
            copyArray(src[col], dst[dstFirstCol + col - firstCol]);
    }

    /** For every column of src, copies rows firstRow..endRow-1 to dst, starting at row dstFirstRow. */
    public static void copy2DArrayByRow(double[][] src, int firstRow, int endRow, double[][] dst, int dstFirstRow) {
        for (int col = 0; col < src.length; col++)
            System.arraycopy(src[col], firstRow, dst[col], dstFirstRow, endRow - firstRow);
    }
}
