package fntd.core.io;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens an image file (TIFF, 2D to 4D hyperstack).
 */
public class OpenImage {

    /**
     * @param path image file
     * @return the image, with its hyperstack dimensions
     * @throws IOException if the file is missing or cannot be read as an image
     */
    public static ImagePlus open(String path) throws IOException {
        if (path == null || !new File(path).isFile()) throw new FileNotFoundException("No image file: " + path);
        ImagePlus imp = IJ.openImage(path);
        if (imp == null) throw new IOException("Cannot open image: " + path);
        return imp;
    }
}
