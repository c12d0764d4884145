/*
 * Tests the command line entry point. It checks the usage and error messages captured from the
 * console, and that the subset job writes the requested frames of a stack to a new file with all
 * their channels and slices.
 */
package fntd.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.SyntheticStack;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;

import ij.ImagePlus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandaloneTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the program and returns what it printed to standard output and error. */
    public static String run(String... args) {
        // Keeps the real streams so the finally block can restore them even if main throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Both streams write to one buffer, so the returned text interleaves output and errors in
        // print order. Autoflush sends each println to the buffer at once.
        System.setOut(new PrintStream(buffer, true));
        System.setErr(new PrintStream(buffer, true));
        try {
            Standalone.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    @Test
    public void hintUsageAndMissingOption() {
        assertTrue(run().contains("No command given"));
        String usage = run("--help");
        assertTrue(usage.contains("Usage: java -jar FNTD.jar"));
        assertTrue(usage.contains("process") && usage.contains("unpack") && usage.contains("subset"));
        // With only -s given, process must print the missing-option error followed by the usage
        // text.
        String missing = run("process", "-s", "S");
        assertTrue(missing.contains("Missing required option"));
        assertTrue(missing.contains("Usage:"));
    }

    @Test
    public void subsetKeepsTheFramesAskedWithAllChannelsAndSlices() throws Exception {
        ImagePlus img = SyntheticStack.make(2, 3, 4);
        File file = new File(tmp.getRoot(), "scan.tif");
        SaveImage.saveTIFF(img, file.getPath());

        // Frames 2 and 3 are one-based and inclusive, giving two frames. The output name is the
        // input name with _subsetImage appended.
        run("subset", "-i", file.getPath(), "2", "3");

        ImagePlus sub = OpenImage.open(new File(tmp.getRoot(), "scan_subsetImage.tif").getPath());
        assertArrayEquals(new int[]{96, 96, 2, 3, 2}, sub.getDimensions());
        for (int c = 1; c <= 2; c++) {
            for (int z = 1; z <= 3; z++) {
                for (int t = 1; t <= 2; t++) {
                    // Subset frame t must match original frame t + 1, since the subset starts at
                    // frame 2.
                    img.setPosition(c, z, t + 1);
                    sub.setPosition(c, z, t);
                    assertArrayEquals((short[]) img.getProcessor().getPixels(), (short[]) sub.getProcessor().getPixels());
                }
            }
        }
        assertEquals(2, sub.getNFrames());
    }
}
