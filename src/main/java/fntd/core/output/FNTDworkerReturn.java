package fntd.core.output;

/**
 * Return values of the workers' doInBackground.
 */
public class FNTDworkerReturn {

    /** Finished without error. */
    public static final Integer ALL_OK = 0;
}
