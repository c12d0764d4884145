package Commons;
// SKELETON - to be written
public class ArrayCasting {
    public static int[] arrayCastToInt(double[] a) { throw new UnsupportedOperationException(); }
    public static boolean[] arrayCastToBool(double[] a) { throw new UnsupportedOperationException(); }
}
