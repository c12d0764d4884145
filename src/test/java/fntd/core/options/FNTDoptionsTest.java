/*
 * Tests that options survive a save to XML, a reload, a copy and a trip through the preferences.
 * It also checks that incomplete, non-XML or absent files raise IOException, and that the
 * standalone defaultOptions and editOptions jobs write the expected file. Options are never
 * compared field by field. Each one is written to XML and loaded back as Properties, so every key
 * the writer saves takes part in each comparison.
 */
package fntd.core.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fntd.interfaces.Standalone;

import ij.Macro;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FNTDoptionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the saved keys and values as a map, so two options objects compare equal exactly
     * when their XML holds the same entries, whatever the entry order.
     */
    static Properties xml(FNTDoptions options, File file) throws IOException {
        options.saveAsXML(file.getPath());
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.loadFromXML(in);
        }
        return props;
    }

    /**
     * Changes values in the processing, correction, tracker and linker groups, so a round trip
     * that loses any of these groups shows up as a difference.
     */
    static FNTDoptions changed() {
        FNTDoptions o = new FNTDoptions();
        o.processingOptions.removeFirstSlice = !o.processingOptions.removeFirstSlice;
        o.processingOptions.amplitudeMethod = "Gauss.volume";
        o.processingOptions.pixelSize = 0.123;
        o.correctionOptions.backgroundWindowSize = 17;
        o.trackerOptions.threshold = 1.75;
        o.linkerOptions.relink = !o.linkerOptions.relink;
        return o;
    }

    @Test
    public void defaultOptionsJobWritesTheDefaults() throws Exception {
        File file = new File(tmp.getRoot(), "defaults.xml");
        Standalone.main(new String[]{"defaultOptions", "-o", file.getPath()});
        // Both sides pass through the same writer. The file written by the job must load to the
        // same entries as freshly built defaults.
        assertEquals(xml(new FNTDoptions(), tmp.newFile()), xml(new FNTDoptions(file.getPath()), tmp.newFile()));
    }

    @Test
    public void everyValueSurvivesFileCopyAndPrefs() throws Exception {
        FNTDoptions o = changed();
        Properties expected = xml(o, tmp.newFile());
        // Guards the test itself: if the changed options matched the defaults, the round trips
        // below would pass without proving anything.
        assertFalse(expected.equals(xml(new FNTDoptions(), tmp.newFile())));
        File file = tmp.newFile();
        o.saveAsXML(file.getPath());
        assertEquals(expected, xml(new FNTDoptions(file.getPath()), tmp.newFile()));
        assertEquals(expected, xml(new FNTDoptions(o), tmp.newFile()));
        // A null source must give the defaults.
        assertEquals(xml(new FNTDoptions(), tmp.newFile()), xml(new FNTDoptions((FNTDoptions) null), tmp.newFile()));
        o.toPrefs();
        // Options built with true must hold exactly what toPrefs stored just before.
        assertEquals(expected, xml(new FNTDoptions(true), tmp.newFile()));
    }

    @Test
    public void noOptionsFileIsRejected() throws Exception {
        File missingKey = tmp.newFile();
        Properties props = xml(new FNTDoptions(), missingKey);
        // Dropping one key leaves otherwise valid XML incomplete, and the constructor must reject
        // it rather than fill in a default.
        props.remove("linkerOptions.relink");
        try (java.io.OutputStream out = new java.io.FileOutputStream(missingKey)) {
            props.storeToXML(out, null);
        }
        File text = tmp.newFile();
        Files.write(text.toPath(), "x, y\n1, 2\n".getBytes(StandardCharsets.UTF_8));
        // Three bad inputs: a file missing a key, a CSV text that is not XML properties, and a
        // path that does not exist. Each must throw IOException; fail(path) names any input that
        // was accepted.
        for (String path : new String[]{missingKey.getPath(), text.getPath(), new File(tmp.getRoot(), "none.xml").getPath()}) {
            try {
                new FNTDoptions(path);
                fail(path);
            } catch (IOException expectedException) {
                // rejected
            }
        }
    }

    @Test
    public void editOptionsJobStoresTheDialogsValues() throws Exception {
        File file = tmp.newFile("edit.xml");
        new FNTDoptions().saveAsXML(file.getPath());
        // GenericDialog takes its values from the macro options of a macro thread.
        Thread macro = new Thread(() -> Standalone.main(new String[]{"editOptions", "-o", file.getPath()}), "Run$_edit");
        // Keys are the lowercase field names. The bare word removefirstslice ticks that checkbox,
        // while a checkbox left unnamed, such as relink, reads as unticked in macro mode.
        Macro.setOptions(macro, "threshold=2.5 rad=4 amplitudemethod=Sum removefirstslice");
        macro.start();
        // The join is bounded, so a dialog that fails to close cannot hang the test; the
        // assertions then read whatever the file holds.
        macro.join(60000);
        FNTDoptions edited = new FNTDoptions(file.getPath());
        assertEquals(2.5, edited.trackerOptions.threshold, 0);
        assertEquals(4, edited.trackerOptions.rad);
        assertEquals("Sum", edited.processingOptions.amplitudeMethod);
        assertTrue(edited.processingOptions.removeFirstSlice);
        assertFalse(edited.linkerOptions.relink);
    }

    @Test
    public void editOptionsJobLeavesTheFileWhenCancelled() throws Exception {
        File file = tmp.newFile("cancel.xml");
        new FNTDoptions().saveAsXML(file.getPath());
        byte[] before = Files.readAllBytes(file.toPath());
        // No macro options are set for this thread, so the job shows a real dialog.
        Thread edit = new Thread(() -> Standalone.main(new String[]{"editOptions", "-o", file.getPath()}));
        edit.start();
        // Every 200 ms, any showing GenericDialog receives a window-closing event, which the
        // dialog treats as Cancel; this repeats until the job's thread ends.
        while (edit.isAlive()) {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof ij.gui.GenericDialog && w.isShowing()) {
                    w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
                }
            }
            edit.join(200);
        }
        // The file must be byte-for-byte unchanged, so a cancelled edit may not rewrite it even
        // with the same values.
        assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(file.toPath())));
    }
}
