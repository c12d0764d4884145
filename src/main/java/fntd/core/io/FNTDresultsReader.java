/*
 * Reads back a results file by deserializing, in the order FNTDresultsWriter writes them, the
 * sample ID, image status, image bytes, options and three result tables. Everything is read in the
 * constructor, so the getters only return the stored fields, and getWorkflow builds a workflow
 * from this reader.
 */
package fntd.core.io;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a results file (.fntd) written by FNTDresultsWriter.
 */
public class FNTDresultsReader {

    private final String sampleID;
    private final int imageStatus;
    /**
     * Stays null when the file holds no image.
     */
    private ImagePlus image = null;
    private final FNTDoptions options;
    private final TrackspotResults trackspotsRaw;
    private final TrackspotResults trackspots;
    private final TrackResults tracks;

    /**
     * @param path results file
     * @throws IOException if the file is missing or no results file
     * @throws ClassNotFoundException if the file holds unknown classes
     */
    public FNTDresultsReader(String path) throws IOException, ClassNotFoundException {
        if (path == null) throw new FileNotFoundException("No results file given.");
        // The reads must follow the writer's order exactly; a value read out of turn fails its
        // cast or lands in the wrong field.
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path))) {
            sampleID = (String) ois.readObject();
            imageStatus = ois.readInt();
            byte[] imageBytes = (byte[]) ois.readObject();
            // Null bytes mean the writer stored no image (IMAGE_NONE).
            if (imageBytes != null) {
                image = new Opener().deserialize(imageBytes);
                // The title is set to the sample ID.
                image.setTitle(sampleID);
            }
            options = (FNTDoptions) ois.readObject();
            // All three tables are null if the workflow was not evaluated when the file was
            // written.
            trackspotsRaw = (TrackspotResults) ois.readObject();
            trackspots = (TrackspotResults) ois.readObject();
            tracks = (TrackResults) ois.readObject();
        } catch (ClassCastException e) {
            // A stream holding objects of other types shows up as a failed cast and is reported as
            // an IOException, with the cause kept.
            throw new IOException(path + " is not a results file.", e);
        }
    }

    public String getSampleID() {
        return sampleID;
    }

    /**
     * @return FNTDresultsWriter.IMAGE_PROCESSED, IMAGE_ORIGINAL or IMAGE_NONE
     */
    public int getImageStatus() {
        return imageStatus;
    }

    public ImagePlus getImage() {
        return image;
    }

    public FNTDoptions getOptions() {
        return options;
    }

    public TrackspotResults getTrackspotsRaw() {
        return trackspotsRaw;
    }

    public TrackspotResults getTrackspots() {
        return trackspots;
    }

    public TrackResults getTracks() {
        return tracks;
    }

    /**
     * @return a workflow holding what the file holds
     */
    public FNTDworkflow getWorkflow() {
        return new FNTDworkflow(this);
    }
}
