package fntd.core.io;

import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the results file (.fntd) of a workflow: sample ID, image, options and result tables in
 * one Java serialization stream, read back by FNTDresultsReader.
 */
public class FNTDresultsWriter {

    /** Image status: the processed image is stored. */
    public static final int IMAGE_PROCESSED = 1;
    /** Image status: the original image is stored. */
    public static final int IMAGE_ORIGINAL = 0;
    /** Image status: no image is stored. */
    public static final int IMAGE_NONE = -1;

    private final FNTDworkflow wf;

    public FNTDresultsWriter(FNTDworkflow wf) {
        this.wf = wf;
    }

    /**
     * Saves the processed image if there is one, else the original one; the result tables only
     * when the workflow has evaluated them.
     *
     * @param path destination file
     * @throws IOException if the file cannot be written
     */
    public void save(String path) throws IOException {
        ImagePlus img = wf.getProcessedImage();
        int imageStatus = IMAGE_PROCESSED;
        if (img == null) {
            img = wf.getOriginalImage();
            imageStatus = IMAGE_ORIGINAL;
        }
        byte[] imageBytes = null;
        if (img == null) {
            imageStatus = IMAGE_NONE;
        } else {
            // ImagePlus is not serializable: it is stored as TIFF bytes.
            imageBytes = new FileSaver(img).serialize();
        }
        boolean evaluated = (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0;

        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path))) {
            oos.writeObject(wf.getSampleID());
            oos.writeInt(imageStatus);
            oos.writeObject(imageBytes);
            oos.writeObject(wf.getOptions());
            oos.writeObject(evaluated ? wf.getTrackspotResultsRaw() : null);
            oos.writeObject(evaluated ? wf.getTrackspotResults() : null);
            oos.writeObject(evaluated ? wf.getTrackResults() : null);
        }
    }
}
