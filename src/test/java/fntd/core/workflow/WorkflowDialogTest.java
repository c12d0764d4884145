/*
 * Drives the interactive workflow window from start to finish. A job runs in its own thread while
 * the test finds the visible WorkflowDialog among the open frames, clicks its controls on the
 * event thread, and waits for visible effects such as a checkbox becoming selected or a results
 * table opening. The tests cover process, track and evaluate, a tracking run with no trackspots,
 * the View plug-in and the unpacked view job, and how the Analysis plug-in handles edited options.
 * Each test ends with Close and checks that its thread stops; closeDialogs clears up after
 * failures.
 */
package fntd.core.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fntd.SyntheticStack;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.SaveImage;
import fntd.core.options.FNTDoptions;
import fntd.interfaces.Standalone;
import fntd.interfaces.imagej.Analysis_;
import fntd.interfaces.imagej.View_;

import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The interactive jobs through the workflow dialog (needs a display, e.g. xvfb-run): the buttons
 * are pressed with doClick on the event thread while runInteractively (or the plug-in) waits in
 * its own thread.
 */
public class WorkflowDialogTest {

    /**
     * Title of the track results table; the tests detect the table by this title through
     * WindowManager.
     */
    static final String TRACK_TABLE = "Track evaluation results";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A failed test leaves its dialog open; the next one must not find it. */
    @After
    public void closeDialogs() throws Exception {
        // Runs on the event thread, so closing and disposing do not race with listeners still
        // handling earlier clicks.
        SwingUtilities.invokeAndWait(() -> {
            // isDisplayable skips frames that are already disposed.
            for (Frame f : Frame.getFrames()) if (f instanceof WorkflowDialog && f.isDisplayable()) {
                ((WorkflowDialog) f).closeAll();
                f.dispose();
            }
        });
    }

    static void waitFor(Callable<Boolean> c) throws Exception {
        // Polls up to 1200 times at 100 ms, about two minutes. The final assert makes a condition
        // that never holds fail with "timed out" instead of returning silently.
        for (int i = 0; i < 1200 && !c.call(); i++) Thread.sleep(100);
        assertTrue("timed out", c.call());
        // lets the listener that changed the state finish on the event thread
        SwingUtilities.invokeAndWait(() -> { });
    }

    static void click(javax.swing.AbstractButton b) throws Exception {
        // invokeAndWait returns only after doClick and the listeners it runs directly have
        // finished. Work they hand to other threads may still be running, which is why callers
        // follow with waitFor.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    static WorkflowDialog dialog() throws Exception {
        WorkflowDialog[] wd = new WorkflowDialog[1];
        waitFor(() -> {
            // If several dialogs are visible, the last one in the frame list is taken.
            for (Frame f : Frame.getFrames()) if (f instanceof WorkflowDialog && f.isVisible()) wd[0] = (WorkflowDialog) f;
            return wd[0] != null;
        });
        return wd[0];
    }

    static Thread start(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    static Thread runInteractively(FNTDworkflow wf, int startOptions) {
        return start(() -> {
            try {
                wf.runInteractively(startOptions, false);
            } catch (InterruptedException e) {
                // Runnable cannot throw checked exceptions, so the interruption is wrapped; it
                // then ends this thread.
                throw new RuntimeException(e);
            }
        });
    }

    /** Ticks removeFirstSlice in the options dialog the Edit button opens, and presses OK. */
    static void editOptions(WorkflowDialog wd) throws Exception {
        // Uses invokeLater, not invokeAndWait. The Edit button opens a modal dialog and its click
        // returns only when that dialog closes, so waiting on it would block the test.
        SwingUtilities.invokeLater(wd.optionsPane.editButton::doClick);
        GenericDialog[] gd = new GenericDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) if (w instanceof GenericDialog && w.isVisible()) gd[0] = (GenericDialog) w;
            return gd[0] != null;
        });
        SwingUtilities.invokeAndWait(() -> {
            // Only the removeFirstSlice checkbox changes. OK is simulated through actionPerformed
            // with the dialog's first button as the source.
            for (Object o : gd[0].getCheckboxes()) if (((Checkbox) o).getLabel().equals("removeFirstSlice")) ((Checkbox) o).setState(true);
            gd[0].actionPerformed(new ActionEvent(gd[0].getButtons()[0], ActionEvent.ACTION_PERFORMED, "OK"));
        });
    }

    @Test(timeout = 300000)
    public void processTrackEvaluateAndClose() throws Exception {
        // One channel, ten slices and three frames.
        FNTDworkflow wf = new FNTDworkflow("WD1", new FNTDoptions(), SyntheticStack.make(1, 10, 3));
        Thread t = runInteractively(wf, WorkflowDialog.START_SHOW_ORIGINAL_IMAGE);
        WorkflowDialog wd = dialog();
        DisplayPane dp = wd.displayPane;
        assertTrue(wf.getOriginalImage().isVisible());
        // Before processing, Track and the processed-image checkbox are disabled, so tracking
        // cannot start first.
        assertFalse(wd.actionsPane.trackButton.isEnabled());
        assertFalse(dp.processedImageCheckBox.isEnabled());

        click(wd.actionsPane.processButton);
        waitFor(() -> dp.processedImageCheckBox.isSelected());
        assertTrue(wf.getProcessedImage().isVisible());
        // Processing swaps the displayed image: the processed one shows and the original hides.
        assertFalse(wf.getOriginalImage().isVisible());

        click(wd.actionsPane.trackButton);
        waitFor(() -> dp.trackingOverlayCheckBox.isSelected());
        ImagePlus nimg = wf.getProcessedImage();
        int tracks = nimg.getOverlay().size();
        assertTrue(tracks > 0);
        // Switching the second key to Trackspots adds markers, so the overlay grows beyond its
        // size with tracks alone.
        SwingUtilities.invokeAndWait(() -> dp.key2Selector.setSelectedItem("Trackspots"));
        assertTrue(nimg.getOverlay().size() > tracks);
        click(dp.avgIntImgCheckBox);
        assertTrue(wf.avgImg.isVisible());
        assertTrue(wf.avgImg.getOverlay().size() > 0);
        click(dp.trackingOverlayCheckBox);
        // Unticking the tracking overlay removes the overlay entirely instead of emptying it.
        assertNull(nimg.getOverlay());

        click(wd.actionsPane.evaluateButton);
        waitFor(() -> WindowManager.getWindow(TRACK_TABLE) != null);
        assertEquals(10, wd.tracksResults.size());
        click(dp.trackResultsCheckBox);
        assertNull(WindowManager.getWindow(TRACK_TABLE));
        click(dp.processedImageCheckBox);
        assertFalse(nimg.isVisible());

        // The image and table are shown again before Close, so the checks below prove that Close
        // itself hides and closes them.
        click(dp.processedImageCheckBox);
        click(dp.trackResultsCheckBox);
        click(wd.buttonPane.closeButton);
        // The join is bounded; the isAlive check then makes a Close that never ends the job fail
        // the test.
        t.join(10000);
        assertFalse(t.isAlive());
        assertFalse(wd.isDisplayable());
        assertFalse(nimg.isVisible() || wf.avgImg.isVisible());
        assertNull(WindowManager.getWindow(TRACK_TABLE));
    }

    @Test(timeout = 300000)
    public void failedTrackingStartsNoOverlays() throws Exception {
        // No trackspots at all: the tables of the tracks cannot be built.
        FNTDworkflow wf = new FNTDworkflow("WD4", new FNTDoptions(), SyntheticStack.make(32, 32, 1, 3, 1, new double[0][], 0, 0, 1));
        Thread t = runInteractively(wf, WorkflowDialog.START_NO_OPTIONS);
        WorkflowDialog wd = dialog();
        click(wd.actionsPane.processButton);
        // Track becoming enabled is the sign that processing has finished.
        waitFor(() -> wd.actionsPane.trackButton.isEnabled());
        click(wd.actionsPane.trackButton);
        waitFor(() -> wf.tp == null);
        // The mask isolates the tracked bit of the status; zero means tracking was not recorded as
        // done.
        assertEquals(0, wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED);
        // The last progress window is still the tracking one: no overlay creation was started.
        assertEquals("Identifying tracks...", wf.pc.window.getTitle());
        click(wd.buttonPane.closeButton);
        t.join(10000);
    }

    @Test(timeout = 300000)
    public void viewPluginAndUnpackedViewShowResultsWithTracks() throws Exception {
        FNTDworkflow batch = new FNTDworkflow("WD2", new FNTDoptions(), SyntheticStack.make(1, 10, 3));
        batch.run();
        // Evaluation must have finished before the results are written below.
        waitFor(() -> (batch.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
        String prefix = new File(tmp.getRoot(), "WD2").getPath();
        // Writes both forms the viewers read: a packed .fntd file for the plug-in, and the options
        // XML, processed TIFF and three CSV tables under the same prefix for the unpacked view
        // job.
        new FNTDresultsWriter(batch).save(prefix + ".fntd");
        batch.getOptions().saveAsXML(prefix + ".xml");
        SaveImage.saveTIFF(batch.getProcessedImage(), prefix + ".tif");
        batch.getTrackspotResultsRaw().saveToCSV(prefix + "_TrackspotsRaw.csv");
        batch.getTrackspotResults().saveToCSV(prefix + "_Trackspots.csv");
        batch.getTrackResults().saveToCSV(prefix + "_Tracks.csv");

        // The ImageJ plug-in takes the file dialog's path from the macro options of its thread.
        Thread plugin = new Thread(() -> new View_().run(""), "Run$_view");
        // Brackets let an ImageJ macro option value contain spaces, as a temporary path may.
        Macro.setOptions(plugin, "path=[" + prefix + ".fntd]");
        Thread unpacked = new Thread(() -> Standalone.main(new String[]{"view", "-s", "WD2", "-i", prefix + ".tif",
                "-o", prefix + ".xml", "-r", prefix}));
        // The viewers run one after the other. Each must open its dialog with the table and
        // overlay already shown, and Close must end its thread and hide its image before the next
        // one starts.
        for (Thread t : new Thread[]{plugin, unpacked}) {
            t.start();
            WorkflowDialog wd = dialog();
            waitFor(() -> WindowManager.getWindow(TRACK_TABLE) != null);
            assertTrue(wd.displayPane.trackingOverlayCheckBox.isSelected());
            ImagePlus nimg = wd.wf.getProcessedImage();
            assertTrue(nimg.isVisible());
            assertTrue(nimg.getOverlay().size() > 0);
            click(wd.buttonPane.closeButton);
            t.join(10000);
            assertFalse(t.isAlive());
            assertFalse(nimg.isVisible());
        }
    }

    @Test(timeout = 300000)
    public void analysisPluginKeepsTheOptionsEditedInTheDialog() throws Exception {
        // Resets the preferences so the removeFirstSlice check below starts from false, whatever
        // earlier runs stored.
        new FNTDoptions().toPrefs();
        ImagePlus imp = SyntheticStack.make(1, 10, 3);
        imp.show();
        try {
            Thread t = start(() -> new Analysis_().run(""));
            JOptionPane[] pane = new JOptionPane[1];
            waitFor(() -> {
                for (Window w : Window.getWindows()) if (w.isVisible() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                return pane[0] != null;
            });
            // Answers the plug-in's prompt with this option; setting the value makes the option
            // pane's dialog close with that choice.
            SwingUtilities.invokeAndWait(() -> pane[0].setValue("ImageJ's save settings"));
            WorkflowDialog wd = dialog();
            editOptions(wd);
            click(wd.actionsPane.processButton);
            waitFor(() -> wd.displayPane.processedImageCheckBox.isSelected());
            // The edited options decide the processing: the first slice is removed.
            assertEquals(9, wd.wf.getProcessedImage().getNSlices());
            // Editing in the dialog has not yet touched the preferences.
            assertEquals("false", Prefs.get("fntd.processingOptions.removeFirstSlice", "false"));
            // Process hid the image; Close shows it again.
            assertFalse(imp.isVisible());
            click(wd.buttonPane.closeButton);
            t.join(10000);
            assertFalse(t.isAlive());
            // Only Close writes the edited options to the preferences.
            assertEquals("true", Prefs.get("fntd.processingOptions.removeFirstSlice", "false"));
            assertTrue(imp.isVisible());
        } finally {
            // Runs even on failure, so later tests see default preferences again.
            new FNTDoptions().toPrefs();
            imp.hide();
        }
    }
}
