package Commons;

/**
 * Stand-in written for this project for the outside array helper library (package
 * {@code Commons}), which no reachable registry serves. Only the casts called by
 * TrackspotResults, FNTDtrackSpots and OverlayCreator are provided.
 */
public class ArrayCasting {

    /** Casts every value to int (truncating, as a Java cast does). */
    public static int[] arrayCastToInt(double[] a) {
        int[] res = new int[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = (int) a[i];
        return res;
    }

    /** Non-zero values become true, zero becomes false. */
    public static boolean[] arrayCastToBool(double[] a) {
        boolean[] res = new boolean[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] != 0;
        return res;
    }
}
