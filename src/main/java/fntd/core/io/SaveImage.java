package fntd.core.io;

import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.IOException;

/**
 * Writes images to files.
 */
public class SaveImage {

    /**
     * Writes the image as TIFF, hyperstack dimensions kept.
     *
     * @throws IOException if the file cannot be written
     */
    public static void saveTIFF(ImagePlus imp, String path) throws IOException {
        if (!new FileSaver(imp).saveAsTiff(path)) throw new IOException("Cannot write image: " + path);
    }
}
