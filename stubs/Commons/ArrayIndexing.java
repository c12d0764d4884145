package Commons;

/**
 * Stand-in written for this project for the outside array helper library (package
 * {@code Commons}), which no reachable registry serves. Only the row selection members called by
 * TrackspotResults are provided. Tables are {@code double[column][row]}.
 */
public class ArrayIndexing {

    /** Rows where a holds v (eq true) or does not hold v (eq false). */
    public static int[] getIndices(double v, double[] a, boolean eq) {
        return get3Indices(v, a, eq, 0, null, true, 0, null, true);
    }

    /** Rows where both arrays match their value as getIndices does. */
    public static int[] get2Indices(double v1, double[] a1, boolean eq1, double v2, double[] a2, boolean eq2) {
        return get3Indices(v1, a1, eq1, v2, a2, eq2, 0, null, true);
    }

    /** Rows where all three arrays match their value as getIndices does; a null array is not checked. */
    public static int[] get3Indices(double v1, double[] a1, boolean eq1, double v2, double[] a2, boolean eq2,
                                    double v3, double[] a3, boolean eq3) {
        int[] rows = new int[a1.length];
        int n = 0;
        for (int i = 0; i < a1.length; i++)
            if ((a1[i] == v1) == eq1
                    && (a2 == null || (a2[i] == v2) == eq2)
                    && (a3 == null || (a3[i] == v3) == eq3))
                rows[n++] = i;
        int[] res = new int[n];
        System.arraycopy(rows, 0, res, 0, n);
        return res;
    }

    /** The values at the given rows; an empty array when no rows are given. */
    public static double[] getSubArray(double[] a, int[] idx) {
        double[] res = new double[idx.length];
        for (int i = 0; i < idx.length; i++)
            res[i] = a[idx[i]];
        return res;
    }

    /** Every column, restricted to the given rows. */
    public static double[][] get2DSubArray(double[][] a, int[] idx) {
        double[][] res = new double[a.length][];
        for (int col = 0; col < a.length; col++)
            res[col] = getSubArray(a[col], idx);
        return res;
    }

    /** Every column, restricted to the rows whose pick flag is true. */
    public static double[][] get2DSubArray(double[][] a, boolean[] pick) {
        int n = 0;
        for (boolean p : pick)
            if (p)
                n++;
        int[] idx = new int[n];
        n = 0;
        for (int i = 0; i < pick.length; i++)
            if (pick[i])
                idx[n++] = i;
        return get2DSubArray(a, idx);
    }

    /** Writes values[i] to a[col][rows[i]]. */
    public static void setSubColumn(double[][] a, int col, int[] rows, double[] values) {
        for (int i = 0; i < rows.length; i++)
            a[col][rows[i]] = values[i];
    }
}
