/*
 * Builds the Actions bar of the workflow dialog: four buttons in one row, each bound to a listener
 * that holds the same workflow and dialog. Process runs image processing, refreshes status and
 * swaps the original-image display for the processed one. Track and Evaluate run their workflow
 * steps and report any exception as a fixed error message. Save asks for a target file and writes
 * the results while a progress window is shown.
 */
package fntd.core.workflow;

import fntd.core.io.FNTDresultsWriter;
import fntd.core.output.FNTDoutput;

import ij.io.SaveDialog;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Paths;

import javax.swing.BorderFactory;

/**
 * Main workflow dialog action bar factory
 */
public class ActionsPaneFactory {

    public ActionsPaneFactory(){
    }

    /**
     * Each call builds a new pane whose listeners are bound to the given wf and wd.
     */
    public ActionsPane actionsPane(FNTDworkflow wf, WorkflowDialog wd){

        ActionsPane actionsPane = new ActionsPane();
        initActionsPane(actionsPane, wf, wd);
        return actionsPane;

    }

    private void initActionsPane(ActionsPane actionsPane, FNTDworkflow wf, WorkflowDialog wd){

        actionsPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Actions"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // One row of four cells, filled in the order the buttons are added: process, track,
        // evaluate, save.
        actionsPane.setLayout(new GridLayout(1,4));


        actionsPane.processButton.addActionListener(new ProcessActionListener(wf,wd));
        actionsPane.add(actionsPane.processButton);

        actionsPane.trackButton.addActionListener(new TrackingActionListener(wf,wd));
        actionsPane.add(actionsPane.trackButton);

        actionsPane.evaluateButton.addActionListener(new EvaluateActionListener(wf,wd));
        actionsPane.add(actionsPane.evaluateButton);

        actionsPane.saveButton.addActionListener(new SaveActionListener(wf,wd));
        actionsPane.add(actionsPane.saveButton);

    }


    public class ProcessActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public ProcessActionListener(FNTDworkflow wf, WorkflowDialog wd) {

            this.wf = wf;
            this.wd = wd;
        }


        public void actionPerformed(ActionEvent event) {

            wf.runProcessImage();
            wd.updateStatus();

            /* Show processed image, but first authomatically hide original image. */
            if (wd.displayPane.originalImageCheckBox.isSelected()) wd.displayPane.originalImageCheckBox.doClick();
            // doClick acts like a user click, so the checkbox's own listener does the showing; if
            // the box were already ticked, this click would untick it.
            wd.displayPane.processedImageCheckBox.doClick();


        }
    }

    private class TrackingActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public TrackingActionListener(FNTDworkflow wf, WorkflowDialog wd) {

            this.wf = wf;
            this.wd = wd;

        }

        public void actionPerformed(ActionEvent event) {

            try{

                wf.runTracking(true, true);

            }
            catch(Exception ex){
                // Only a fixed message is shown and the exception itself is dropped; unlike
                // Evaluate, the status is not refreshed afterwards.
                FNTDoutput.error("Exception during tracking.");
            }
        }
    }

    private class EvaluateActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public EvaluateActionListener(FNTDworkflow wf, WorkflowDialog wd) {

            this.wf = wf;
            this.wd = wd;

        }

        public void actionPerformed(ActionEvent event) {

            try {

                wf.runEvaluation();

            }
            catch(Exception ex){
                FNTDoutput.error("Exeption during evaluation.");
            }

            // Runs whether or not evaluation threw, so the panes show whatever state the workflow
            // reached.
            wd.updateStatus();

        }
    }

    private class SaveActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public SaveActionListener(FNTDworkflow wf, WorkflowDialog wd) {

            this.wf = wf;
            this.wd = wd;

        }

        public void actionPerformed(ActionEvent event) {

            // A new progress communicator is made on every save and stored in wf.pc, replacing any
            // earlier one.
            wf.pc = new ProgressCommunicatorFactory().progressCommunicator("Saving results...", wd);

            String dstFile;

            // The suggested file name is the sample ID with the .fntd extension.
            SaveDialog sd = new SaveDialog("Save results file",
                                           wf.getSampleID(),
                                           ".fntd");

            /* Dialog was cancelled. */
            if (sd.getFileName() == null) return;

            wf.pc.setVisible(true);
            wf.pc.messageLabel.setText("Saving...");


            try {

                // Joins the chosen directory and file name into one absolute path for the writer.
                dstFile = Paths.get(sd.getDirectory(),sd.getFileName()).toAbsolutePath().toString();
                FNTDoutput.message("Saving options to: " + dstFile, 0);

                FNTDresultsWriter rw = new FNTDresultsWriter(wf);
                rw.save(dstFile);

            } catch (IOException e) {
                // Only the exception's class name is reported; the progress window is hidden below
                // in either case.
                FNTDoutput.warning("Error while saving option to file: " + e.getClass().getCanonicalName());
            }

            wf.pc.setVisible(false);

        }

    }



}
