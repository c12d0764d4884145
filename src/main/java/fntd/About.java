/*
 * Holds the program's name and version as constants and prints them together on one line to
 * standard output.
 */
package fntd;

/**
 * Name and version of the program.
 */
public class About {

    public static final String NAME = "FNTD - ion track analysis for fluorescent nuclear track detectors";
    public static final String VERSION = "1.0";

    public static void printVersionStatement() {
        System.out.println(NAME + ", version " + VERSION);
    }
}
