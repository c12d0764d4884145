package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.measure.ResultsTable;

import javax.swing.JFrame;

/**
 * Main GUI form of the FNTD workflow
 */
public class WorkflowDialog extends JFrame{

    FNTDworkflow wf;

    /** Indicates if this plugin was started from ImageJ menu*/
    boolean fromImageJ;

    /** Run number */
    int runNo = 0;

    /** Display of the original image. */
    FNTDdisplay imgDisplay  = null;
    /** Display of the background image */
    FNTDdisplay bimgDisplay = null;
    /** Display of the processed image */
    FNTDdisplay nimgDisplay = null;
    /** Display of the average intensity image */
    FNTDdisplay avgImgDisplay = null;

    /**
     * Panels and other GUI components of the workflow
     */
    StatusPane  statusPane;
    OptionsPane optionsPane;
    ActionsPane actionsPane;
    DisplayPane displayPane;
    ButtonPane  buttonPane;


    public ResultsTable trackspotsRawResults = new ResultsTable(); /* Before results correction */
    public ResultsTable trackspotsResults = new ResultsTable();
    public ResultsTable tracksResults     = new ResultsTable();

    /** Start options */
    public static int START_NO_OPTIONS              = 0;
    public static int START_SHOW_ORIGINAL_IMAGE     = 1;
    public static int START_SHOW_PROCESSED_IMAGE    = 2;
    public static int START_SHOW_TRACKS             = 4;
    public static int START_SHOW_TRACK_RESULTS      = 8;

    /**
     * The thread is created with the dialog but runs only if start() is called. Its loop runs
     * until the thread is interrupted.
     */
    PeriodicStatusUpdater periodicStatusUpdater = new PeriodicStatusUpdater(this);
    public class PeriodicStatusUpdater extends Thread{

        WorkflowDialog wd;

        public PeriodicStatusUpdater(WorkflowDialog wd){
            this.wd = wd;
        }

        public void run(){

            while(true) {
                updateStatus();
                try {
                    // Refreshes every pane about twice a second.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    FNTDoutput.message("Main thread interruped", 0);
                    return;
                }
            }

        }

    }


    public WorkflowDialog(){

        super("FNTD Main Workflow");


    }


    /**
     * All panes must be built before this is called; otherwise the first null pane throws.
     */
    public void updateStatus() {

        statusPane.updateStatus(wf);
        optionsPane.updateStatus(wf);
        actionsPane.updateStatus(wf);
        displayPane.updateStatus(wf, this);
        buttonPane.updateStatus(wf);

    }


    /**
     * Displays the original image.
     *
     * @param refresh if true the display is created anew for the current state of the workflow.
     * @param show  show the display.
     * @param toFront bring the display of the image to front
     */
    public void displayOriginalImage(boolean refresh, boolean show, boolean toFront){

        // Without an original image the call does nothing.
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0) {

            if (refresh || (imgDisplay == null)) {
                imgDisplay = new FNTDdisplay(wf.getOriginalImage(), false);
            }

            if (show) {
                imgDisplay.show(displayPane.originalImageCheckBox);
                if (toFront) imgDisplay.toFront();
            }

        }

    }

    /**
     * Set visibility state of the original image to false (hide the image).
     */
    public void hideOriginalImage(){
        if (imgDisplay != null) imgDisplay.hide();
    }

    /**
     * Displays the background image.
     *
     * @param refresh if true the display is created anew for the current state of the workflow.
     * @param show  show the display.
     * @param toFront bring the display of the image to front
     */
    public void displayBackgroundImage(boolean refresh, boolean show, boolean toFront){

        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0) {

            if (refresh || (bimgDisplay == null)) {
                bimgDisplay = new FNTDdisplay(wf.getBackgroundImage(), false);
            }

            if (show) {
                bimgDisplay.show(displayPane.backgroundImageCheckBox);
                if (toFront) bimgDisplay.toFront();
            }

        }

    }

    /**
     * Set visibility state of the background image to false (hide the image).
     */
    public void hideBackgroundImage(){
        if (bimgDisplay != null) bimgDisplay.hide();
    }

    /**
     * Displays the processed image
     *
     * @param refresh if true the display is created anew for the current state of the workflow.
     * @param show  show the display.
     * @param toFront bring the display of the image to front
     */
    public void displayProcessedImage(boolean refresh, boolean show, boolean toFront){

        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0) {

            if (refresh || (nimgDisplay == null)) {
                nimgDisplay = new FNTDdisplay(wf.getProcessedImage(), false);
            }

            if (show) {
                nimgDisplay.show(displayPane.processedImageCheckBox);
                if (toFront) nimgDisplay.toFront();
            }

        }

    }

    /**
     * Set visibility state of the processed image to false (hide the image).
     */
    public void hideProcessedImage(){
        if (nimgDisplay != null) nimgDisplay.hide();
    }

    /**
     * Displays average intensity image
     *
     * @param refresh if true the display is created anew for the current state of the workflow.
     * @param show  show the display.
     * @param toFront bring the display of the image to front
     */
    public void displayAvgIntImage(boolean refresh, boolean show, boolean toFront){

        // The average image is built from the processed stage, so it needs the same flag. It is
        // created once and reused until wf.avgImg is cleared.
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0) {

            if (wf.avgImg == null) wf.createAverageIntensityImage();

            if (refresh || (avgImgDisplay == null)) {
                avgImgDisplay = new FNTDdisplay(wf.avgImg, true);
            }

            if (show) {
                avgImgDisplay.show(displayPane.avgIntImgCheckBox);
                if (toFront) avgImgDisplay.toFront();
            }

        }

    }

    /**
     * Hide the AVerage intensity image
     */
    public void hideAvgIntImage(){
        if (avgImgDisplay != null) avgImgDisplay.hide();
    }

    /**
     * Set up the result table for tracks
     *
     * @param refresh
     * @return whether the display was setted up or not (no results to display)
     */
    public boolean setupTrackResultsDisplay(boolean refresh){

        // Without refresh the table keeps its old rows.
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {

            if (refresh) {

                double tr[][] = wf.getTrackResults().getProperties();

                tracksResults.reset();

                // getProperties holds columns first: tr[j][i] is property j of row i. An empty
                // first column gives no rows; a zero-length outer array would throw here.
                for (int i = 0; i < tr[0].length; i++) {

                    tracksResults.incrementCounter();

                    for (int j = 0; j < tr.length; j++) {
                        tracksResults.addValue(TrackResults.getColumnName(j), tr[j][i]);
                    }

                }

            }

            return true;
        }

        return false;

    }


    public boolean displayTrackResults(boolean refresh){

        if(!setupTrackResultsDisplay(refresh)) return false;

        tracksResults.show("Track evaluation results");

        return true;

    }

    /**
     * Set up result table for raw trackspot results (before results correction)
     *
     * @param refresh
     * @return whether the display was setted up or not (no results to display)
     */
    public boolean setupTrackspotResultsRawDisplay(boolean refresh) {

        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {


            if (refresh) {

                double tr[][] = wf.getTrackspotResultsRaw().getProperties();

                trackspotsRawResults.reset();

                for (int i = 0; i < tr[0].length; i++) {

                    trackspotsRawResults.incrementCounter();

                    for (int j = 0; j < tr.length; j++) {
                        trackspotsRawResults.addValue(TrackspotResults.getColumnName(j), tr[j][i]);
                    }

                }
            }

            return true;
        }

        return false;

    }

    /**
     * Display raw trackspot results (before correction)
     *
     * @param refresh
     * @return
     */
    public boolean displayTrackspotResultsRaw(boolean refresh){

        if(!setupTrackspotResultsRawDisplay(refresh)) return false;

        trackspotsRawResults.show("Trackspot evaluation results (before corrections)");

        return true;

    }

    /**
     * Set up result table for trackspots
     *
     * @param refresh
     * @return
     */
    public boolean setupTrackspotResultsDisplay(boolean refresh){

        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {


            if (refresh) {

                double tr[][] = wf.getTrackspotResults().getProperties();

                trackspotsResults.reset();

                for (int i = 0; i < tr[0].length; i++) {

                    trackspotsResults.incrementCounter();

                    for (int j = 0; j < tr.length; j++) {
                        trackspotsResults.addValue(TrackspotResults.getColumnName(j), tr[j][i]);
                    }

                }
            }

            return true;
        }

        return false;

    }

    public boolean displayTrackspotResults(boolean refresh){

        if(!setupTrackspotResultsDisplay(refresh)) return false;

        trackspotsResults.show("Trackspot evaluation results");

        return true;

    }


    /**
     * Process specified startOoptions
     *
     * @param wdStartOptions options to process
     */
    public void processStartOptions(int wdStartOptions){

        /* Display original image. */
        if ((wdStartOptions & START_SHOW_ORIGINAL_IMAGE) != 0) displayPane.originalImageCheckBox.doClick();
        /* Display processed image. */
        if ((wdStartOptions & START_SHOW_PROCESSED_IMAGE) != 0) displayPane.processedImageCheckBox.doClick();
        /* Display tracing overlay; the overlay listener may have ticked the box already. */
        if ((wdStartOptions & START_SHOW_TRACKS) != 0 && ! displayPane.trackingOverlayCheckBox.isSelected()) displayPane.trackingOverlayCheckBox.doClick();
        /* Display track results. */
        if ((wdStartOptions & START_SHOW_TRACK_RESULTS) != 0) displayPane.trackResultsCheckBox.doClick();

    }

    /**
     * Closes the image windows and result tables of the workflow; the ImageJ image the plug-in was
     * started on is left open (shown again if Process hid it).
     */
    public void closeAll(){

        if (fromImageJ) displayOriginalImage(false, true, false);
        else hideOriginalImage();
        hideBackgroundImage();
        hideProcessedImage();
        hideAvgIntImage();
        displayPane.closeTables();

    }

}
