package fntd.core.misc;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ZProjector;

/**
 * Calculates averaged intensity over the sample.
 *
 * Assumes ot=CZT order
 */
public class ImageIntensityAverager {

    private ImagePlus img;


    /**
     * Constructor without an image to operate on.
     */
    public ImageIntensityAverager() {

    }

    /**
     * Constructor: the image to operate on.
     * @param img the image to operate on.
     */
    public ImageIntensityAverager(ImagePlus img) {
        this.img = img;
    }

    /**
     * Simple way to obtain average image of the given image
     * @param orgImg original image
     * @return average image of the original image
     */
    public static ImagePlus getImage(ImagePlus orgImg){

        // Works on a duplicate so the caller's image is not retitled or restacked; the instance
        // method changes its own image in place.
        ImageIntensityAverager avi = new ImageIntensityAverager(orgImg.duplicate());

        avi.getImage();
        return avi.img;
    }


    /**
     * Replaces the held image's stack with its z-average and prefixes the title; the image must be
     * set before calling.
     */
    public void getImage(){


        int nFrames   = img.getNFrames();
        int nChannels = img.getNChannels();
        int nSlices   = img.getNSlices();

        // Each (channel, frame) pair is one block of nSlices slices, so with 2 channels and 3
        // frames there are 6 blocks to average.
        int nImages   = nFrames*nChannels;

        ImageStack oldStack = img.getStack();

        ImageStack stack = new ImageStack(img.getWidth(), img.getHeight());

        /* For every (c,f) average over z. */
        for(int i = 0; i < nImages; i++){


            ImageStack tmpStack = new ImageStack(img.getWidth(), img.getHeight());

            for (int j = 0; j < nSlices; j++) {

                // Block i is channel i % nChannels of frame i / nChannels, taken at each slice
                // in ImageJ's order (channel fastest, then slice, then frame).
                tmpStack.addSlice(oldStack.getProcessor(img.getStackIndex(i % nChannels + 1, j + 1, i / nChannels + 1)));
            }

            /* Average over z. */
            ZProjector zp = new ZProjector(new ImagePlus("tmp", tmpStack));
            zp.setMethod(ZProjector.AVG_METHOD);
            zp.doProjection();

            /* add it to the new stack. */
            stack.addSlice(zp.getProjection().getProcessor());
        }


        img.setTitle("Avg Int of " + img.getTitle());
        // The result keeps the channel and frame counts but has a single slice, so each output
        // plane is the z-average of one (c,f) block.
        img.setStack(stack, nChannels, 1, nFrames);


    }



}
