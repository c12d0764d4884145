/*
 * Reopens saved results. A workflow is read back from a chosen result file and shown
 * interactively, starting on the processed image, tracks and track results.
 */
package fntd.interfaces.imagej;

import fntd.core.io.FNTDresultsReader;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class loads results and displays them.
 *
 */
public class View_ implements PlugIn {

    /**
     *
     * @param arg not used
     */
    @Override
    public void run(String arg) {

        OpenDialog od = new OpenDialog("Load result file");
        FNTDworkflow wf = null;
        try {
            wf = new FNTDresultsReader(od.getPath()).getWorkflow();
        } catch (IOException | ClassNotFoundException ex) {
            Logger.getLogger(View_.class.getName()).log(Level.SEVERE, null, ex);
        }
        // wf stays null when reading throws, because the exception is only logged, so the plugin
        // ends without showing anything.
        if (wf == null) {
            return;
        }

        try {
            // The start flags are combined with bitwise OR into one mask; false is passed here
            // where the analysis plugin passes true.
            wf.runInteractively(WorkflowDialog.START_SHOW_PROCESSED_IMAGE | WorkflowDialog.START_SHOW_TRACKS | WorkflowDialog.START_SHOW_TRACK_RESULTS, false);
        } catch (InterruptedException ex) {
            Logger.getLogger(View_.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
