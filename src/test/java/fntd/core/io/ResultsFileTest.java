/*
 * Integration tests that run the standalone entry point for process, unpack and view. The tests
 * use a JUnit temporary folder and also the working directory, where the jobs write their output.
 * One test processes the same synthetic stack twice, once plainly and once with -u. It then
 * unpacks the first results file and compares its tables, options XML and processed image with
 * what the second run wrote. Another test saves a workflow before processing and checks what
 * unpacking gives. The last test checks failures on a non-results file and on missing paths, and
 * the status of a workflow loaded from files.
 */
package fntd.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fntd.SyntheticStack;
import fntd.core.options.FNTDoptions;
import fntd.core.workflow.FNTDworkflow;
import fntd.interfaces.Standalone;

import ij.ImagePlus;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The results file: process writes it, unpack and view read it. The jobs write into the working
 * directory.
 */
public class ResultsFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a whole file as UTF-8 so that outputs can be compared as strings.
     */
    static String text(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    /**
     * The long timeout covers two full processing runs on a 10-slice, 3-frame stack.
     */
    @Test(timeout = 300000)
    public void processedFileUnpacksToWhatProcessUnpackedWrites() throws Exception {
        File img = new File(tmp.getRoot(), "img.tif");
        SaveImage.saveTIFF(SyntheticStack.make(1, 10, 3), img.getPath());
        File options = new File(tmp.getRoot(), "options.xml");
        new FNTDoptions().saveAsXML(options.getPath());

        Standalone.main(new String[]{"process", "-s", "RF1", "-i", img.getPath(), "-o", options.getPath()});
        Standalone.main(new String[]{"process", "-s", "RF2", "-i", img.getPath(), "-o", options.getPath(), "-u"});
        Standalone.main(new String[]{"unpack", "-f", "RF1.fntd", "-i"});

        for (String table : new String[]{"_TrackspotsRaw.csv", "_Trackspots.csv", "_Tracks.csv"}) {
            // Each table unpacked from RF1 must match byte for byte the one the second run wrote.
            assertEquals(table, text("RF2" + table), text("RF1" + table));
        }
        // More than one line means the track table has data rows below its header.
        assertTrue(text("RF1_Tracks.csv").split("\n").length > 1);
        // Comment lines and "<entry" tokens are removed from both XML texts before comparing, so
        // only those parts may differ.
        assertEquals(text(options.getPath()).replaceAll("<comment>.*|<entry", ""), text("RF1.xml").replaceAll("<comment>.*|<entry", ""));
        ImagePlus processed = OpenImage.open("RF1_processedImage.tif");
        // The expected order is width, height, channels, slices, frames, and processing must turn
        // the 16-bit input into 32-bit.
        assertArrayEquals(new int[]{96, 96, 1, 10, 3}, processed.getDimensions());
        assertEquals(ImagePlus.GRAY32, processed.getType());
    }

    @Test(timeout = 60000)
    public void fileSavedBeforeProcessingUnpacksTheOriginalImage() throws Exception {
        FNTDworkflow wf = new FNTDworkflow("RF3", new FNTDoptions(), SyntheticStack.make(2, 3, 2));
        new FNTDresultsWriter(wf).save("RF3.fntd");

        Standalone.main(new String[]{"unpack", "-f", "RF3.fntd", "-i"});

        // The two channels, three slices and two frames of the input must survive saving and
        // unpacking.
        assertArrayEquals(new int[]{96, 96, 2, 3, 2}, OpenImage.open("RF3_originalImage.tif").getDimensions());
        assertTrue(new File("RF3.xml").isFile());
        // No tracking ran before saving, so no track table may be unpacked.
        assertFalse(new File("RF3_Tracks.csv").exists());
    }

    @Test(timeout = 60000)
    public void otherFilesAndMissingPathsEndWithAnError() throws Exception {
        File notResults = tmp.newFile("plain.fntd");
        Files.write(notResults.toPath(), "x, y\n".getBytes("UTF-8"));
        try {
            Standalone.main(new String[]{"unpack", "-f", notResults.getPath()});
            fail();
        } catch (Exception expected) {
            // The failure must surface as a thrown exception whose cause is an IOException.
            assertTrue(expected.getCause() instanceof java.io.IOException);
        }
        String out = fntd.interfaces.StandaloneTest.run("view", "-s", "RF4", "-i", "RF4.tif", "-r", "RF4");
        assertTrue(out.contains("Please give all file paths"));
        // Unlike unpack, view must report missing paths as a message in its output, with no
        // exception text.
        assertFalse(out.contains("Exception"));

        // Missing result files: the workflow from files holds the image and options, no results.
        SaveImage.saveTIFF(SyntheticStack.make(1, 2, 1), "RF5.tif");
        new FNTDoptions().saveAsXML("RF5.xml");
        // The expected status has the options and both image flags set, but neither the tracked
        // nor the evaluated flag.
        assertEquals(FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT | FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT
                | FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT, new FNTDworkflow("RF5", "RF5.tif", "RF5.xml", "RF5").getStatus());
    }
}
