/*
 * Parses the command line with picocli and hands control to one of six subcommand classes, each a
 * Callable whose call() does all the work and returns null. Process loads a TIFF image and XML
 * options into an FNTDworkflow, then either opens the GUI or runs the workflow, waits for it and
 * exports the results. View and Unpack rebuild a workflow from an .fntd file; View can also
 * rebuild it from separate image, options and results files. Subset, DefaultOptions and
 * EditOptions work on image substacks and option files. Output files get names built from the
 * sample ID or from the given paths.
 */
package fntd.interfaces;

import fntd.About;
import fntd.core.io.FNTDresultsReader;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;
import fntd.core.misc.SubstackExtractor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;
import fntd.interfaces.imagej.View_;

import ij.ImagePlus;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.BasicConfigurator;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * <b>FNTD (Fluorescent Nuclear Track Detector) Standalone Plugin.</b>
 * <p>This plugin realizes a standalone interface for FNTD functionality based on the 
 * command line interface library <a href="https://picocli.info">picocli.info</a> and apache commons 
 * for the handling of fileanmes etc.
 */
@CommandLine.Command(name = "java -jar FNTD.jar", description = "Invokes FNTD standalone application",
        subcommands = {
            Standalone.Process.class,
            Standalone.View.class,
            Standalone.Unpack.class,
            Standalone.Subset.class,
            Standalone.EditOptions.class,
            Standalone.DefaultOptions.class
        }
)
public class Standalone implements Callable<Void> {

    // With usageHelp set, picocli prints the usage text for -h or --help and does not run call().
    @Option(names = {"-h", "--help"}, usageHelp = true, description = "display this help message")
    boolean usageHelpRequested;

    public static void main(String[] args) {
        // Every subcommand listed in the @Command annotation becomes reachable through this root
        // CommandLine.
        CommandLine commandLine = new CommandLine(new Standalone());
        // RunLast runs only the last command parsed: the subcommand when one is given, otherwise
        // Standalone.call(); usage help is printed to System.err.
        commandLine.parseWithHandler(new CommandLine.RunLast(), System.err, args);
    }

    @Override
    public Void call() {
        // Reached only when no subcommand follows the program name.
        System.out.println("No command given... please use --help to display options.");
        return null;
    }

    /**
     * <p>
     * The FNTD processing mechanism
     * </p>
     */
    @Command(name = "process",
            sortOptions = false,
            headerHeading = "Usage:%n%n",
            synopsisHeading = "%n",
            descriptionHeading = "%nDescription:%n%n",
            parameterListHeading = "%nParameters:%n",
            optionListHeading = "%nOptions:%n",
            header = "Process FNTD image",
            description = "This command triggers the identification and "
            + "evaluation of ion tracks in the given"
            + "image (2D-4D hyperstack) according to the options specified in an XML file."
    )
    static class Process implements Callable<Void> {

        @Option(names = {"-s", "--sampleID"}, required = true, description = "Sample ID")
        private String sampleID;
        @Option(names = {"-i", "--image"}, required = true, description = "Input image file path (Tiff)")
        private String imageFilePath;
        @Option(names = {"-o", "--options"}, required = true, description = "Options file path")
        private String optionsFilePath;
        /**
         * Arity 0..1 lets the flag stand alone (meaning true) or take an explicit true/false
         * value.
         */
        @Option(names = {"-u", "--unpacked"}, arity = "0..1", description = "Write unpacked results (i.e. human-readable csv files instead of binary fntd file).")
        private boolean unpacked;
        /**
         * Setting -U also triggers the three CSV files below, because the CSV export checks for
         * either flag.
         */
        @Option(names = {"-U", "--unpackedAll"}, arity = "0..1", description = "Write unpacked results PLUS processed image (as TIFF).")
        private boolean unpackedAll;
        /**
         * With -x none of the CSV, TIFF or .fntd export below runs; only the interactive branch is
         * taken.
         */
        @Option(names = {"-x", "--interactive"}, arity = "0..1", description = "Run with GUI.")
        private boolean interactive;

        @Override
        public Void call() throws Exception {
            // Shows version statement
            About.printVersionStatement();
            // Sets up a basic console configuration for log4j before any workflow code runs.
            BasicConfigurator.configure();
            // Opens image
            ImagePlus imp = OpenImage.open(imageFilePath);
            // The options come entirely from the XML file at the given path.
            FNTDoptions options = new FNTDoptions(optionsFilePath);
            // The sample ID given here later forms the prefix of every output file name.
            FNTDworkflow wf = new FNTDworkflow(sampleID, options, imp);
            if (interactive) {
                // start
                wf.runInteractively(WorkflowDialog.START_SHOW_ORIGINAL_IMAGE, false);
            } else {
                // Runs workflow and waits until it has finished
                wf.run();
                // Busy-waits until the evaluated flag is set; the export below reads the results
                // and must not start before that.
                while ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) == 0) {
                    Thread.sleep(1000);
                }
                // For sample ID "S1" this writes S1_TrackspotsRaw.csv, S1_Trackspots.csv and
                // S1_Tracks.csv.
                if (unpacked || unpackedAll) {
                    wf.getTrackspotResultsRaw().saveToCSV(sampleID + "_TrackspotsRaw.csv");
                    wf.getTrackspotResults().saveToCSV(sampleID + "_Trackspots.csv");
                    wf.getTrackResults().saveToCSV(sampleID + "_Tracks.csv");
                }
                // Only -U adds the processed image, saved as S1_processedImage.tif for sample ID
                // "S1".
                if (unpackedAll) {
                    SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + "_processedImage.tif");
                }
                // Writes results and configurations as fntd file
                if (!(unpacked || unpackedAll)) {
                    FNTDresultsWriter rw = new FNTDresultsWriter(wf);
                    // For sample ID "S1" results and configuration go into S1.fntd.
                    rw.save(sampleID + ".fntd");
                }
            }
            return null;
        }
    }
    
    /**
     * <p>
     * Routine only triggering the GUI to view fntd files (for simplicity aka fntd).
     * The unpacked files can be read, too.
     * </p>
     */
    @Command(name = "view",
            description = "View results of FNTD processing. "
            + "Either a single fntd file or the unpacked, human-readable files "
            + "can be given (must be all of them in the latter case)",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class View implements Callable<Void> {

        @Option(names = {"-f", "--fntd"}, description = "FNTD file path. This option is preferrable for simplicity (one file only) and speed reasons.")
        private String fntdFilePath;
        @Option(names = {"-s", "--sampleID"}, description = "(alternatively) Sample ID")
        private String sampleID;
        @Option(names = {"-i", "--image"}, description = "(alternatively) Image file path. Image file to be read can be both the original or the processed one.")
        private String imageFilePath;
        @Option(names = {"-o", "--options"}, description = "(alternatively) Options file path.")
        private String optionsFilePath;
        @Option(names = {"-r", "--results"}, description = "(alternatively) Results file path - ONLY the first part up to underscore character,"
                + "\"_TrackResults.csv\", \"TrackspotResults.csv\", and \"TrackspotResultsRaw.csv\" will be added."
        )
        private String resultsFilePath;

        @Override
        public Void call() throws Exception {
            // Shows version statement
            About.printVersionStatement();
            FNTDworkflow wf = null;
            // When -f is given it takes precedence, and -s, -i, -o and -r are ignored.
            if (fntdFilePath != null) {
                wf = new FNTDresultsReader(fntdFilePath).getWorkflow();
            } else {
                // Reports the missing paths and ends the command.
                if (imageFilePath == null || optionsFilePath == null || resultsFilePath == null || sampleID == null) {
                    FNTDoutput.error("Please give all file paths for image, options, and results - and a sample ID.");
                    return null;
                }
                // Builds the workflow from the four separate inputs; the results path is only the
                // prefix to which the CSV suffixes are appended.
                wf = new FNTDworkflow(sampleID, imageFilePath, optionsFilePath, resultsFilePath);
            }
            // Open workflow window:
            try {
                // The start flags are OR-ed into one bitmask, so the window opens showing the
                // processed image, the tracks and the track results together.
                wf.runInteractively(WorkflowDialog.START_SHOW_PROCESSED_IMAGE | WorkflowDialog.START_SHOW_TRACKS | WorkflowDialog.START_SHOW_TRACK_RESULTS, false);
            } catch (InterruptedException ex) {
                // An interruption is logged under the View_ class logger and the command still
                // returns normally.
                Logger.getLogger(View_.class.getName()).log(Level.SEVERE, null, ex);
            }
            return null;
        }
    }

    /**
     * <p>
     * Unpacks elements of an FNTD file.
     * </p>
     */
    @Command(name = "unpack",
            description = "Unpacks content of fntd file",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class Unpack implements Callable<Void> {

        @Option(names = {"-f", "--fntd"}, required = true, description = "FNTD file path")
        private String fntdFilePath;
        /**
         * Defaults to false, so images are unpacked only when -i is given.
         */
        @Option(names = {"-i", "--image"}, arity = "0..1", description = "Unpack image (default: not set)")
        private boolean unpackImage = false;

        @Override
        public Void call() throws Exception {
            // Shows version statement
            About.printVersionStatement();
            // The sample ID stored in the fntd file, not a command-line value, names all unpacked
            // files.
            FNTDworkflow wf = new FNTDresultsReader(fntdFilePath).getWorkflow();
            String sampleID = wf.getSampleID();
            // The options flag gates the options export and the evaluated flag the result CSVs, so
            // only parts stored in the file are written.
            if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT) > 0) {
                // For sample ID "S1" the options are written to S1.xml.
                wf.getOptions().saveAsXML(sampleID + ".xml");
            }
            if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) > 0) {
                // The file names match those written by process with -u, so unpacked files can be
                // passed back to view.
                wf.getTrackspotResultsRaw().saveToCSV(sampleID + "_TrackspotsRaw.csv");
                wf.getTrackspotResults().saveToCSV(sampleID + "_Trackspots.csv");
                wf.getTrackResults().saveToCSV(sampleID + "_Tracks.csv");
            }
            if (unpackImage) {
                // Neither image flag set only prints a warning and saves no image.
                if ((wf.getStatus() & (FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT | FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT)) == 0) {
                    FNTDoutput.warning("Unpack Image chosen but no image in fntd file.");
                }
                // The processed image flag picks the image: set gives the processed one as
                // "_processedImage.tif", otherwise the original one as "_originalImage.tif".
                else if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) > 0) {
                    SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + "_processedImage.tif");
                } else {
                    SaveImage.saveTIFF(wf.getOriginalImage(), sampleID + "_originalImage.tif");
                }
            }
            return null;
        }
    }

    /**
     * <p>
     * Subsets an image according to selected frames for easier, interactive search for
     * best processing options.
     * </p>
     */
    @Command(name = "subset",
            description = "Extracts a subset of frames from a (large) image to "
            + "enable easier and interactive search for best processing options, "
            + "esp. for tracking and linking.",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class Subset implements Callable<Void> {

        @Option(names = {"-i", "--image"}, required = true, description = "Image file path.")
        private String imageFilePath;
        @Option(names = {"-o", "--output"}, description = "(optional) Output file path.")
        private String outputFilePath;
        /**
         * Both positional values go to the substack extractor unchanged; the description states a
         * one-based range.
         */
        @Parameters(index = "0", paramLabel = "startFrame", description = "First frame in X and Y (one-based index, i.e. 1..N)")
        private int start = 0;
        @Parameters(index = "1", paramLabel = "endFrame", description = "Last frame in X and Y (one-based index, i.e. 1..N)")
        private int end = 0;

        @Override
        public Void call() throws Exception {
            // Shows version statement
            About.printVersionStatement();
            // Open image
            ImagePlus imp = OpenImage.open(imageFilePath);
            SubstackExtractor se = new SubstackExtractor(imp);
            // Extracts the frames from start to end of the opened image.
            ImagePlus resImp = se.getSubstrack(start, end);
            if (outputFilePath == null) {
                // removeExtension drops only the final extension and keeps the directory, so
                // "data/img.tif" becomes "data/img_subsetImage.tif".
                outputFilePath = FilenameUtils.removeExtension(imageFilePath) + "_subsetImage.tif";
            }
            SaveImage.saveTIFF(resImp, outputFilePath);
            return null;
        }
    }

    /**
     * <p>
     * Creates option file with default settings.
     * </p>
     */
    @Command(name = "defaultOptions",
            description = "Creates an xml-option file with default settings.",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class DefaultOptions implements Callable<Void> {

        @Option(names = {"-o", "--output"}, description = "(optional) Output file path.")
        private String outputFilePath;

        @Override
        public Void call() throws Exception {
            // Shows version statement
            About.printVersionStatement();
            // Write option file with default settings
            FNTDoptions options = new FNTDoptions();
            if (outputFilePath == null) {
                // Without -o the default options go to DefaultOptions.xml.
                outputFilePath = "DefaultOptions.xml";
            }
            // Writes the settings of a freshly constructed FNTDoptions, i.e. its defaults.
            options.saveAsXML(outputFilePath);
            FNTDoutput.message("Option file stored as: " + outputFilePath,0);
            return null;
        }
    }
    
    /**
     * <p>
     * Starts dialog to edit options.
     * </p>
     */
    @Command(name = "editOptions",
            description = "Start GUI to edit xml-option file.",
            headerHeading = "Demonstration Usage:%n%n"
    )
    static class EditOptions implements Callable<Void> {

        @Option(names = {"-o", "--options"}, required = true, description = "Option file path.")
        private String optionFilePath;

        @Override
        public Void call() throws Exception {
            // Shows version statement
            About.printVersionStatement();
            // The same path is read here and written back below, so saving overwrites the original
            // file.
            FNTDoptions options = new FNTDoptions(optionFilePath);
            // Get new values
            if (options.getValuesViaDialog()) {
                // Only a dialog confirmed by the user leads to a save.
                options.saveAsXML(optionFilePath);
                FNTDoutput.message("Option file stored as: " + optionFilePath,0);
            } else {
                // After a cancel the option file stays as it was read.
                FNTDoutput.message("Option file not stored since dialog was cancelled.",0);
            }
            return null;
        }
    }

}
