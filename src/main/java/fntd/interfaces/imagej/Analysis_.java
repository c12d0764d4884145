/*
 * Runs the analysis on the active ImageJ image. The user first picks where the options come from,
 * then a workflow is built from the image and those options and run interactively. The options the
 * workflow ends with are then passed to toPrefs.
 */
package fntd.interfaces.imagej;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * This class provides the functionallity as ImageJ plugin.
 *
 */
public class Analysis_ implements PlugIn {

    @Override
    public void run(String arg) {
        // get active image
        ImagePlus imp = IJ.getImage();
        //query to load options from file instead of imagej's options saving
        Object[] optionsForDialog = {"Load option file", "ImageJ's save settings", "Default options"};
        // Button indexes follow the order of optionsForDialog: 0 loads a file, 1 uses the saved
        // settings and 2 the defaults. Closing the dialog returns JOptionPane.CLOSED_OPTION (-1).
        int choice = JOptionPane.showOptionDialog(
                WindowManager.getActiveWindow(),
                "Which options to use with image",
                "Please select",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                optionsForDialog,
                optionsForDialog[0]
        );
        FNTDoptions options = null;

        switch (choice) {
            case 0:
                OpenDialog od = new OpenDialog("Load option file");
                try {
                    options = new FNTDoptions(od.getPath());
                } catch (Exception e) {
                    FNTDoutput.warning("Error while loading option from file.");
                }
                break;
            case 1:
                options = new FNTDoptions(true);
                break;
            // Reached for choice 2 and for -1, so closing the dialog still runs with default
            // options.
            default:
                // Default options or escape
                options = new FNTDoptions();
                break;
        }

        // show dialog
        FNTDworkflow wf = new FNTDworkflow(imp.getTitle().replaceAll("[\\W+]", ""), options, imp);
        try {
            wf.runInteractively(WorkflowDialog.START_NO_OPTIONS, true);
        } catch (InterruptedException ex) {
            Logger.getLogger(Analysis_.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Options are read back from the workflow after the run, not taken from the local value,
        // so whatever the workflow holds at that point is what gets stored.
        options = wf.getOptions();
        options.toPrefs();
    }

}
