/*
 * Runs one sample's image-analysis pipeline: image pre-processing, background subtraction, track
 * identification, optional overlay creation and track evaluation. Each stage builds a background
 * worker, attaches a listener and calls execute(). The listener's DONE branch stores the worker's
 * results in the shared fields and ORs flags into status. With a dialog present, it also refreshes
 * the dialog. In batch mode (no dialog) it starts the next stage, so runProcessImage chains
 * through background subtraction and tracking into evaluation. The constructors fill the state
 * from an image, a results reader or files. runInteractively opens the dialog and blocks until the
 * dialog is closed.
 */
package fntd.core.workflow;

import fntd.core.display.Overlays;
import fntd.core.io.FNTDresultsReader;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.misc.ImageIntensityAverager;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.BackgroundSubtractor;
import fntd.core.workflow.workers.ImagePreProcessor;
import fntd.core.workflow.workers.OverlayCreator;
import fntd.core.workflow.workers.TrackEvaluator;
import fntd.core.workflow.workers.TrackProcessor;

import ij.ImagePlus;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

public class FNTDworkflow {
    /**
     * 0: empty
     * 1: options present
     * 2: image present
     * 4: processed image present 
     * 8: background image present  
     * 16: tracked
     * 32: tracks evaluated
     */
    public static final int WORKFLOW_STATUS_EMPTY = 0;
    /**
     * Each flag is a distinct bit, so flags combine with OR and are tested with AND. For example,
     * options plus original image gives 1 | 2 = 3, and (3 & WORKFLOW_STATUS_TRACKED) == 0 means
     * not tracked.
     */
    public static final int WORKFLOW_STATUS_OPTIONS_PRESENT = 1;
    public static final int WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT = 2;
    public static final int WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT = 4;
    public static final int WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT = 8;
    public static final int WORKFLOW_STATUS_TRACKED = 16;
    public static final int WORKFLOW_STATUS_EVALUATED = 32;

    /**
     * Bits are only ever added with |=. Nothing here clears a flag once it is set.
     */
    int status = WORKFLOW_STATUS_EMPTY;
    /**
     * Defaults to the empty string, so getSampleID never returns null unless a caller passes null.
     */
    String sampleID = "";
    FNTDoptions options = null;
    
    /**
     * img is the original image. pimg holds the pre-processor's output only until background
     * subtraction finishes, and is then set back to null.
     */
    ImagePlus img = null;
    ImagePlus pimg = null;
    /**
     * bimg is the background found by the subtractor. nimg is the background-subtracted (or
     * loaded, already processed) image that tracking and evaluation work on.
     */
    ImagePlus bimg = null;
    ImagePlus nimg = null;
    /**
     * Built from nimg by createAverageIntensityImage. The constructors never set it, so it stays
     * null until processing ends or runInteractively runs.
     */
    ImagePlus avgImg = null;    

    /**
     * Replaced whenever overlay creation completes and getOverlays succeeds; it then goes to every
     * open image display.
     */
    Overlays overlays = null;
    Overlays averagedImageOverlays = null;
                
    /**
     * ft holds the tracks from the last tracking run. dfTrackspotsRaw is built from ft after
     * tracking, and evaluation replaces all three tables.
     */
    FNTDtrackSpots ft;    
    TrackspotResults dfTrackspotsRaw;
    TrackspotResults dfTrackspots;
    TrackResults dfTracks;
    
    /**
     * Null means batch mode. It is set only in runInteractively, and every listener checks it to
     * choose between updating the dialog and starting the next stage itself.
     */
    private WorkflowDialog mainDialog;
    
    /**
     * Replaced by each stage that opens its own progress window. Listeners always use whatever pc
     * is current; background subtraction creates none and reuses the pre-processing one.
     */
    ProgressCommunicator pc;
    ImagePreProcessor ipp;
    BackgroundSubtractor bs;

    TrackProcessor tp;
    OverlayCreator oc;
    TrackEvaluator te;

    
    /**
     * The given options are wrapped in a new FNTDoptions, so the workflow holds its own instance.
     * Status starts at 1 | 2 = 3 (options and original image).
     */
    public FNTDworkflow(String sampleID, FNTDoptions options, ImagePlus img){
        this.sampleID = sampleID;
        this.img = img;
        this.options = new FNTDoptions(options);
        status = WORKFLOW_STATUS_OPTIONS_PRESENT | WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT;
    }
    
    /**
     * Image status IMAGE_ORIGINAL stores the image as the original (img), and IMAGE_PROCESSED
     * stores it as the processed image (nimg). Any other value leaves both null and sets no image
     * flag.
     */
    public FNTDworkflow(FNTDresultsReader rr){

        // Starts empty and ORs in a flag only for each part the reader actually supplies.
        status = WORKFLOW_STATUS_EMPTY;
        this.sampleID = rr.getSampleID();
        
        /* Image */
        switch (rr.getImageStatus()){
            case FNTDresultsWriter.IMAGE_ORIGINAL:
                img = rr.getImage();
                status |= WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT;
                break;
            case FNTDresultsWriter.IMAGE_PROCESSED:
                nimg = rr.getImage();
                status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
                break;    
        }

        /* Options */
        options = rr.getOptions();
        if (options != null) {
            status |= WORKFLOW_STATUS_OPTIONS_PRESENT;
       }
        
        /* Result tables */
        dfTrackspotsRaw = rr.getTrackspotsRaw();
        dfTrackspots = rr.getTrackspots();
        dfTracks = rr.getTracks();
        // Stored tables count only when all three are present. They are then taken as both tracked
        // and evaluated, so with any one missing neither flag is set.
        if (dfTrackspotsRaw != null && dfTrackspots != null && dfTracks != null){
            status |= WORKFLOW_STATUS_TRACKED | WORKFLOW_STATUS_EVALUATED;          
        }

    }

    /**
     * Image, options and results load in separate try blocks. A failing part only reports an error
     * and leaves its own flags unset, and the later parts still run.
     */
    public FNTDworkflow(String sampleID, String imageFilePath, String optionsFilePath, String resultsFilePath){
        
        this.sampleID = sampleID;
        
        /* Image */
        try {
            FNTDoutput.message("### Reading image...", 0);
            nimg = OpenImage.open(imageFilePath);
            // The loaded image is used as both original and processed, so tracking can run at once
            // without pre-processing.
            img = nimg;
            status |= WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT | WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
        } catch (Exception ex) {
            FNTDoutput.error("Cannot open image (wrong file name?).");
        }

        /* Options */
        try {
            options = new FNTDoptions(optionsFilePath);
            status |= WORKFLOW_STATUS_OPTIONS_PRESENT;
       } catch (Exception ex) {
            FNTDoutput.error("Cannot open options (wrong file name?).");
        }

        /* Results */
        try {
            FNTDoutput.message("\n### Reading results...", 0);
            FNTDoutput.updateProgress(0.);
            // File names are the given prefix plus a fixed suffix. For example, "run1" gives
            // "run1_TrackspotsRaw.csv", "run1_Trackspots.csv" and "run1_Tracks.csv". Options are
            // passed in as loaded above, which is null if they failed to load.
            dfTrackspotsRaw = new TrackspotResults(resultsFilePath + "_TrackspotsRaw.csv", options);
            FNTDoutput.updateProgress(0.33);
            dfTrackspots = new TrackspotResults(resultsFilePath + "_Trackspots.csv", options);
            FNTDoutput.updateProgress(0.66);
            dfTracks = new TrackResults(resultsFilePath + "_Tracks.csv", options);
            FNTDoutput.finishProgress();
            // Reached only if all three tables were read without an exception.
            status |= WORKFLOW_STATUS_TRACKED | WORKFLOW_STATUS_EVALUATED;
        } catch (Exception ex) {
            FNTDoutput.error("Cannot open results (wrong file name or file(s) missing?).");
        }

    }
    
    /**
     * @return the Sample ID
     */
    public String getSampleID() {
        return sampleID;
    }

    /**
     * @return The status of the workflow (combination of WORKFLOW_STATUS_* values).
     */
    public int getStatus(){
        return status;
    }

    /**
     * @return the FNTDoptions
     */
    public FNTDoptions getOptions() {
        return options;
    }

    /**
     * @param newOptions new FNTDoptions
     */
    public void setOptions(FNTDoptions newOptions) {
        this.options = newOptions;
    }

    /**
     * @return the original ImagePlus
     */
    public ImagePlus getOriginalImage() {
        return img;
    }

     /**
     * @return the processed ImagePlus
     */
    public ImagePlus getProcessedImage() {
        return nimg;
    }

    /**
     * @return the background ImagePlus
     */
    public ImagePlus getBackgroundImage() {
        return bimg;
    }

    public TrackspotResults getTrackspotResults() {
        return dfTrackspots;
    }

    public TrackspotResults getTrackspotResultsRaw() {
        return dfTrackspotsRaw;
    }

    public TrackResults getTrackResults() {
        return dfTracks;
    }

    public void run() throws IOException, InterruptedException, Exception {
        // Only starts pre-processing. In batch mode the listeners then carry the run on through
        // background subtraction, tracking and evaluation, so this returns before the results
        // exist.
        runProcessImage();
    }


    public void runProcessImage() {

        if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0) {
            FNTDoutput.warning("Previously processed image will be overriden.");
        }
        if ((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) == 0) {
            FNTDoutput.error("Cannot pre-process image: no (original) image present.");
        }
        if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) == 0) {
            FNTDoutput.error("Cannot pre-process image: no options present.");
        }

        // Pre-processing always starts from the original image, even when a processed image
        // already exists.
        ipp = new ImagePreProcessor(img, options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Processing image...", mainDialog);
        // The listener is attached before execute() so the worker's STARTED state change reaches
        // it.
        ipp.addPropertyChangeListener(new IPPPropertyChangeListener());
        ipp.execute();    
  
    }

    /**
     * Must run after nimg is set, because it reads the image through getProcessedImage.
     */
    void createAverageIntensityImage() {
        avgImg = ImageIntensityAverager.getImage(getProcessedImage());
    }
    
    /**
     * Listens to the pre-processing worker. On DONE it does not end the stage but hands the result
     * straight to a background subtractor.
     */
    class IPPPropertyChangeListener implements PropertyChangeListener{
        @Override
            public void propertyChange(PropertyChangeEvent event) {
                 switch (event.getPropertyName()) {
                     case "state":
                        // State events carry a SwingWorker.StateValue. PENDING is ignored; only
                        // STARTED and DONE are acted on.
                        switch ((SwingWorker.StateValue) event.getNewValue()) {
                            case STARTED:
                                if (mainDialog != null){
                                    mainDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                                    pc.setVisible(true);
                                }
                                break;
                            case DONE:

                                // Return from ImagePreProcessor
                                
                                pimg = ipp.getProcessedImage();
                                
                                try {
                                    // The constructor can throw InterruptedException. The
                                    // exception is only logged, and the next line uses bs.
                                    bs = new BackgroundSubtractor(pimg, options);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                bs.addPropertyChangeListener(new BSPropertyChangeListener());
                                bs.execute();                                
                                // Dropped once the result has been handed on, so the next
                                // runProcessImage creates a new pre-processor.
                                ipp = null;
                                break;
                        }
                        break;
                    case "progress":
                        if (mainDialog != null){
                            // The first progress event switches the bar from indeterminate to
                            // determinate. SwingWorker progress values run from 0 to 100.
                            pc.progressBar.setIndeterminate(false);
                            pc.progressBar.setValue((Integer) event.getNewValue());
                        }
                        break;
                    case "publish":
                        // Type bits are tested in order: 0x40 hides the bar, 0x20 shows it, and
                        // bit 1 copies the message to the label. For example, type 0x21 shows the
                        // bar and sets the text. With both 0x40 and 0x20 set, the bar ends up
                        // visible.
                        FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
                        if (mainDialog != null){
                            if ((wp.getType() & 0x40) != 0) {
                                pc.progressBar.setVisible(false);
                            }
                            if ((wp.getType() & 0x20) != 0) {
                                pc.progressBar.setVisible(true);
                            }
                            if ((wp.getType() & 1) != 0) {
                                pc.messageLabel.setText(wp.getMessage());
                            }
                        } 
                        break;
                    default:
                        break;

                 }
            }
        }

    /**
     * There is no STARTED branch. The wait cursor and progress window opened for pre-processing
     * stay up until this worker's DONE hides them.
     */
    class BSPropertyChangeListener implements PropertyChangeListener{
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            switch (event.getPropertyName()) {
                case "state":
                    switch ((SwingWorker.StateValue) event.getNewValue()) {
                        case DONE:

                            // Return from BackgroundSubtractor

                            pc.setVisible(false);
                            // nimg is assigned before createAverageIntensityImage runs, so the
                            // average is taken from the new processed image and not the previous
                            // one.
                            nimg = bs.getProcessedImage();
                            bimg = bs.getBackgroundImage();
                            
                            createAverageIntensityImage();
                            
                            // Processed and background flags are set together, since both images
                            // come from the same subtractor.
                            status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT | WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT;
                            
                            if (mainDialog != null){
                            
                                mainDialog.runNo++;
                                mainDialog.updateStatus();
                                mainDialog.displayOriginalImage(true, false, false);
                                mainDialog.displayBackgroundImage(true, false, false);
                                mainDialog.displayProcessedImage(true, false, false);
                                mainDialog.displayAvgIntImage(true, false, false);

                                // doClick fires the checkbox's action as a user click would. The
                                // isSelected test keeps it from switching the processed-image view
                                // off.
                                if (! mainDialog.displayPane.processedImageCheckBox.isSelected()){
                                    mainDialog.displayPane.processedImageCheckBox.doClick();
                                }
                            }
                            if (mainDialog != null){                                                
                                mainDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                            }
  
                            // Both references are cleared only after nimg and bimg have taken the
                            // results.
                            pimg = null;                                                     
                            bs = null;

                            // Batch mode - track after background subtraction
                            //
                            // If batch mode then continue with tracking
                            
                            if (mainDialog == null) {
                                try {
                                    runTracking(false, false);
                                } catch (Exception ex) {
                                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            break;
                    }
                    break;
                case "progress":
                    if (mainDialog != null){
                        pc.progressBar.setIndeterminate(false);
                        pc.progressBar.setValue((Integer) event.getNewValue());
                    }
                    break;
                case "publish":
                    FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
                    if (mainDialog != null){
                        if ((wp.getType() & 0x40) != 0) {
                            pc.progressBar.setVisible(false);
                        }
                        if ((wp.getType() & 0x20) != 0) {
                            pc.progressBar.setVisible(true);
                        }
                        if ((wp.getType() & 1) != 0) {
                            pc.messageLabel.setText(wp.getMessage());
                        }
                    } 
                    break;
            }
        }
    }



    /**
     * Tracks on nimg with the current options. The two flags are stored in the listener and used
     * only when the worker ends.
     */
    public void runTracking(boolean createOverlays, boolean addOverlays) throws InterruptedException, Exception {
        
        if ((status & WORKFLOW_STATUS_TRACKED) != 0){
            FNTDoutput.warning("Overriding previous tracking data.");
        }
        if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0){
            FNTDoutput.error("Cannot track: no processed image present");
        }
        if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) == 0){
            FNTDoutput.error("Cannot track: no options present");
        }

        tp = new TrackProcessor(nimg, options);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Identifying tracks...", mainDialog);
        // Each tracking run gets its own listener instance, so concurrent runs would keep their
        // own overlay flags.
        tp.addPropertyChangeListener(new TPPropertyChangeListener(createOverlays, addOverlays));
        tp.execute();    

    }

    /**
     * Turns finished tracking into result tables. Optionally it starts overlay creation, and in
     * batch mode it always starts evaluation.
     */
    class TPPropertyChangeListener implements PropertyChangeListener{

        final boolean createOverlays;
        final boolean addOverlays;

        public TPPropertyChangeListener (boolean createOverlays, boolean addOverlays){
            this.createOverlays = createOverlays;
            this.addOverlays = addOverlays;
        }

        @Override
        public void propertyChange(PropertyChangeEvent event){

            switch (event.getPropertyName()) {
                case "state":
                    switch ((SwingWorker.StateValue) event.getNewValue()) {
                        case STARTED:
                            if (mainDialog != null){                        
                                mainDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                                pc.setVisible(true);
                            }
                            break;
                        // DONE fires both on normal completion and after cancellation. In the
                        // cancelled case, getResultingTracks throws and the catch blocks below
                        // take over.
                        case DONE:
                            
                            /* This is called in both a normal end as well as after cancellation */
                            
                            // Get the tracks and fill the results tables

                            pc.setVisible(false);
                            // A failure inside this block leaves the TRACKED flag unchanged.
                            // Fields assigned before the failing line keep their new values, so
                            // no overlays are made from them.
                            boolean tracked = false;
                            try{
                                ft = tp.getResultingTracks();
                                dfTrackspotsRaw = new TrackspotResults(ft, options, null, null, null);
                                // The tracks table is built from a second TrackspotResults derived
                                // from the raw table. The raw table itself is what overlays and
                                // evaluation use.
                                dfTracks = new TrackResults(new TrackspotResults(dfTrackspotsRaw, true), options);
                                // Set only after both tables exist, so tracked stays false if
                                // either constructor throws.
                                status |= WORKFLOW_STATUS_TRACKED;
                                tracked = true;
                                if (mainDialog != null){                                                    
                                    // Raw-only, because the evaluated trackspot table does not
                                    // exist yet at this point.
                                    fillResultsTables(true);
                                    mainDialog.updateStatus();
                                    if (! mainDialog.displayPane.processedImageCheckBox.isSelected()){
                                        mainDialog.displayPane.processedImageCheckBox.doClick();
                                    }
                                }
                            } catch (CancellationException e) {
                                System.out.println("Cancelled!");
                            } catch (Exception e){
                                System.out.println("Failed!");
                            }
                            if (mainDialog != null){    
                                mainDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                            }

                            // Released so a later runTracking creates a fresh worker.
                            tp = null;
                            
                            // Create overlays, if requested
                            
                            if (createOverlays && tracked){
                                oc = new OverlayCreator(dfTrackspotsRaw);
                                pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...", mainDialog);
                                oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays, 0));
                                oc.execute();
                            }

                            // Evaluate, if run in batch mode; after a failure too, because the
                            // process command waits for the end of evaluation.
                            
                            if (mainDialog == null) {
                                try {
                                    // Runs even if tracking failed, so the batch chain always
                                    // reaches the evaluation stage.
                                    runEvaluation();
                                } catch (InterruptedException | IOException ex) {
                                    Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            break;
                    }
                    break;
                case "progress":
                    if (mainDialog != null){
                        pc.progressBar.setIndeterminate(false);
                        pc.progressBar.setValue((Integer) event.getNewValue());
                    }
                    break;
                case "publish":
                    FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
                    if (mainDialog != null){
                        if ((wp.getType() & 0x40) != 0) {
                            pc.progressBar.setVisible(false);
                        }
                        if ((wp.getType() & 0x20) != 0) {
                            pc.progressBar.setVisible(true);
                        }
                        if ((wp.getType() & 1) != 0) {
                            pc.messageLabel.setText(wp.getMessage());
                        }
                    } 
                    break;
            }
        }
    }

    /**
     * Builds overlays from the raw trackspot table. The start options are handed on to the dialog
     * once the overlays are done.
     */
    public void createOverlays(boolean addOverlays, int startUpOptions){

        if ((status & WORKFLOW_STATUS_TRACKED) == 0){
            FNTDoutput.error("No track information.");
        }
        oc = new OverlayCreator(dfTrackspotsRaw);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Creating overlays...", mainDialog);
        oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays, startUpOptions));
        oc.execute();

    }

    /**
     * On DONE, stores the overlays and optionally puts them on every open display. It then runs
     * the dialog's start options.
     */
    class OCPropertyChangeListener implements PropertyChangeListener{

        final boolean addOverlays;
        final int startUpOptions;

        public OCPropertyChangeListener (boolean addOverlays, int startUpOptions){
            this.addOverlays = addOverlays;
            this.startUpOptions = startUpOptions;
        }

        @Override
        public void propertyChange(PropertyChangeEvent event){

            switch (event.getPropertyName()) {
                case "state":
                    switch ((SwingWorker.StateValue) event.getNewValue()) {
                        case STARTED:
                            if (mainDialog != null){                        
                                mainDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                                pc.setVisible(true);
                            }
                            break;
                        case DONE:
                            
                            /* This is called in both a normal end as well as after cancellation */
                            
                            // Get the overlays

                            pc.setVisible(false);
                            try{
                                // If getOverlays throws, overlays keeps its value from the
                                // previous run, and that older value is what gets added below.
                                overlays = oc.getOverlays();
                            } catch (CancellationException e) {
                                System.out.println("Cancelled!");
                            } catch (Exception e){
                                System.out.println("Failed!");
                            }
                            if (mainDialog != null){    
                                mainDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                            }

                            oc = null;
                            
                            // Add the overlays to the displays
                            
                            if (addOverlays) {
                                // The original-image display is skipped when the dialog was opened
                                // from ImageJ. Every other display that exists receives the same
                                // overlays and display keys.
                                if (mainDialog.imgDisplay != null && ! mainDialog.fromImageJ){
                                    mainDialog.imgDisplay.setOverlays(overlays, mainDialog.displayPane.getKey2(), mainDialog.displayPane.getKey3());
                                }
                                if (mainDialog.bimgDisplay != null){
                                    mainDialog.bimgDisplay.setOverlays(overlays, mainDialog.displayPane.getKey2(), mainDialog.displayPane.getKey3());
                                }
                                if (mainDialog.nimgDisplay != null){
                                    mainDialog.nimgDisplay.setOverlays(overlays, mainDialog.displayPane.getKey2(), mainDialog.displayPane.getKey3());
                                }
                                if (mainDialog.avgImgDisplay != null){
                                    mainDialog.avgImgDisplay.setOverlays(overlays, mainDialog.displayPane.getKey2(), mainDialog.displayPane.getKey3());
                                }          
                                // Guarded by isSelected, so the tracking-overlay view is only
                                // switched on, never toggled off.
                                if (! mainDialog.displayPane.trackingOverlayCheckBox.isSelected()) {
                                    mainDialog.displayPane.trackingOverlayCheckBox.doClick();   
                                }
                            }
                            
                            // Runs after the overlays are set, whether or not they were added, so
                            // start options can rely on overlays being in place.
                            mainDialog.processStartOptions(startUpOptions);
                            break;
                    }

                    break;
                case "progress":
                    if (mainDialog != null){
                        pc.progressBar.setIndeterminate(false);
                        pc.progressBar.setValue((Integer) event.getNewValue());
                    }
                    break;
                case "publish":
                    FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
                    if (mainDialog != null){
                        if ((wp.getType() & 0x40) != 0) {
                            pc.progressBar.setVisible(false);
                        }
                        if ((wp.getType() & 0x20) != 0) {
                            pc.progressBar.setVisible(true);
                        }
                        if ((wp.getType() & 1) != 0) {
                            pc.messageLabel.setText(wp.getMessage());
                        }
                    } 
                    break;
            }
        }
    }
    
    public void runEvaluation() throws InterruptedException, IOException {

        if ((status & WORKFLOW_STATUS_TRACKED) == 0){
            FNTDoutput.error("No tracking data present, cannot evaluate.");
        }
        if ((status & WORKFLOW_STATUS_EVALUATED) != 0){
            FNTDoutput.warning("Overriding previous tracking data.");
        }

        // Evaluation uses the raw trackspots together with the original, background and processed
        // images. Any of the images may be null, depending on how the workflow was built.
        te = new TrackEvaluator(dfTrackspotsRaw, options, img, bimg, nimg);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Evaluating tracks...", mainDialog);
        te.addPropertyChangeListener(new TEPropertyChangeListener());
        te.execute();    

    }

    /**
     * Stores the evaluator's three tables, which replace those from tracking, and refreshes the
     * dialog if present. This is the last stage in batch mode.
     */
    class TEPropertyChangeListener implements PropertyChangeListener{

        public TEPropertyChangeListener (){
        }

        @Override
        public void propertyChange(PropertyChangeEvent event){

            switch (event.getPropertyName()) {
                case "state":
                    switch ((SwingWorker.StateValue) event.getNewValue()) {
                        case STARTED:
                            if (mainDialog != null){                        
                                mainDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                                pc.setVisible(true);
                            }
                            break;
                        case DONE:

                            /* This is called in both a normal end as well as after cancellation */

                            pc.setVisible(false);
                            // Set before the results are read, on normal and cancelled ends alike.
                            status |= WORKFLOW_STATUS_EVALUATED;
                            
                            // Get the evaluated results
                            
                            dfTrackspotsRaw = te.getdfTrackspotsRaw();
                            dfTrackspots = te.getdfTrackspots();
                            dfTracks = te.getdfTracks();
                            if (mainDialog != null){                                                    
                                // Full fill, since the evaluated trackspot table now exists.
                                fillResultsTables(false);
                                mainDialog.updateStatus();
                                // Clicked without an isSelected test, so the checkbox flips from
                                // whatever state it had.
                                mainDialog.displayPane.trackResultsCheckBox.doClick();
                            }
                            
                            if (mainDialog != null){    
                                mainDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                            }

                            // Released so a later runEvaluation creates a new evaluator.
                            te = null;
                            break;
                    }

                    break;
                case "progress":
                    if (mainDialog != null){
                        pc.progressBar.setIndeterminate(false);
                        pc.progressBar.setValue((Integer) event.getNewValue());
                    }
                    break;
                case "publish":
                    FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
                    if (mainDialog != null){
                        if ((wp.getType() & 0x40) != 0) {
                            pc.progressBar.setVisible(false);
                        }
                        if ((wp.getType() & 0x20) != 0) {
                            pc.progressBar.setVisible(true);
                        }
                        if ((wp.getType() & 1) != 0) {
                            pc.messageLabel.setText(wp.getMessage());
                        }
                    } 
                    break;
            }
        }
    }

    /**
     * Copies the tables into the dialog, so it needs mainDialog and the tables to be non-null. The
     * raw and tracks tables are always copied; the trackspots table is copied only when rawOnly is
     * false.
     */
    public void fillResultsTables(boolean rawOnly){
        dfTrackspotsRaw.getProperties();
        mainDialog.trackspotsRawResults = dfTrackspotsRaw.getResultsTable();       
        mainDialog.tracksResults = dfTracks.getResultsTable();
        if (rawOnly) return;
        mainDialog.trackspotsResults = dfTrackspots.getResultsTable();
    }

    public boolean runInteractively(int wdStartOptions, boolean fromImageJ) throws InterruptedException {

        // The latch starts at 1 and is counted down once, in windowClosed. That event fires when
        // the dialog is disposed, not when it is merely hidden.
        mainDialog = new WorkflowDialogFactory().workflowDialog(this, fromImageJ);
        final CountDownLatch dialogClosed = new CountDownLatch(1);
        mainDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                dialogClosed.countDown();
            }
        });
        
        // Only the original-image display is called with all three arguments true; every other
        // display uses (true, false, false).
        if ((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0) {   
            mainDialog.displayOriginalImage(true, true, true);
        }
        if ((status & WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0){   
            mainDialog.displayBackgroundImage(true, false, false);
        }
        if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0){   
            mainDialog.displayProcessedImage(true, false, false);
            // The constructors never build the average image, so it is made here before it is
            // shown.
            createAverageIntensityImage();
            mainDialog.displayAvgIntImage(true, false, false);
        }
        // Tracked but not evaluated shows only the raw and tracks tables; evaluated shows all
        // three. The reader constructor always sets both flags together, so it takes the second
        // branch.
        if ((status & WORKFLOW_STATUS_TRACKED) != 0 && (status & WORKFLOW_STATUS_EVALUATED) == 0){
            fillResultsTables(true);
        }
        if ((status & WORKFLOW_STATUS_EVALUATED) != 0){
            fillResultsTables(false);
        }

        mainDialog.setVisible(true);
 
        // Overlays are made only after the dialog is visible. The start options run once they
        // finish, so without tracking data the start options are not processed from here.
        if ((status & WORKFLOW_STATUS_TRACKED) != 0){

            oc = new OverlayCreator(dfTrackspotsRaw);
            pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...", mainDialog);
            oc.addPropertyChangeListener(new OCPropertyChangeListener(true, wdStartOptions));
            oc.execute();

        }
       
        // Returns once the dialog is closed (disposed), so callers see the options edited in it.
        dialogClosed.await();

        // Returns false on every path.
        return false;

    }
    
}
