package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.KouwenbergLinker;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;

/**
 * <h2>FNTD (Fluorescent Nuclear Track Detector) Tracking Processing</h2>
 * <p>Detects trackspots in all slices of an image and links them into tracks; the result is returned as FNTDtrackSpots.</p>
 */
public class TrackProcessor extends SwingWorker<Integer, FNTDworkerPublish> {
    final ImagePlus img;
    final FNTDoptions options;
    FNTDtrackSpots ft;

    /**
     * <p>
     * @param orgImg Image to be tracked.
     * @param orgOptions Corresponding options.
     */
    public TrackProcessor(ImagePlus orgImg, FNTDoptions orgOptions) {
        img = orgImg;
        options = orgOptions;
        ft = new FNTDtrackSpots();
    }

    /**
     * <p>Returns the resulting tracks.</p>
     * @return FNTDtrackSpots Object containing the resulting tracks.
     */
    public FNTDtrackSpots getResultingTracks() {
        return ft;
    }

    /** 
    * <p>When done, check if any errors were encountered - if so, print the error messsage.</p>
    */
    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * <p>Passes information and intermediate results from the background task to the GUI.</p>
     * @param chunks Results of background task.
     */
    @Override
    protected void process(List<FNTDworkerPublish> chunks) {
        chunks.stream().forEach((wp) -> {
            firePropertyChange("publish", null, wp);
        });
    }
    
    /**
     * <p>Performs the (potentially time-consuming) background task.</p>
     * @return Integer Integer describing the return status.
     * @throws Exception 
     */
    @Override
    public Integer doInBackground() throws Exception {
        // doInbackground is where we do stuff to be parallelized away from the UI
        publish(new FNTDworkerPublish(1, "Finding trackspots..."));
        FNTDoutput.startMessage("Finding trackspots...");
        // Present position in the stack/image
        int channelNo = img.getChannel();
        int frameNo = img.getFrame();
        int sliceNo = img.getSlice();
        // track:
        track();
        FNTDoutput.finishMessage(true);
        FNTDoutput.message("Total number of trackspots found: " + ft.getNTrackSpots(),0);
        publish(new FNTDworkerPublish(1, "Linking trackspots..."));
        FNTDoutput.startMessage("Linking trackspots...");
        link();
        FNTDoutput.finishMessage(true);
        FNTDoutput.message("Total number of tracks found: " + ft.getNTracks(),0);
        // Restores the position the user was viewing, which track() moved while reading each
        // plane; setPosition takes channel, slice, frame in that order.
        img.setPosition(channelNo, sliceNo, frameNo);
        setProgress(100);
        return FNTDworkerReturn.ALL_OK;
    }
    
    /**
     * <p>Performs the actual tracking. <br>Each image slice is duplicated into its own TrackUnit;
     * the units are then run on a thread pool.
     * </p>
     * @throws InterruptedException 
     */
    private void track() throws InterruptedException {
        int nFrames = img.getNFrames();
        int nChannels = img.getNChannels();
        int nSlices = img.getNSlices();
        // For example 2 channels, 3 frames and 10 slices give 60 units, one per 2D plane.
        int totalSlices = nFrames * nChannels * nSlices;
        MyFrame[][][] myFrames = new MyFrame[nChannels][nFrames][nSlices];
        boolean parallel = true;
        int channelIdx, frameIdx, sliceIdx;
        if (parallel) {
            ExecutorService exec
                    = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
            // Counted down once per unit, so the wait below returns only after all totalSlices
            // units have finished. A unit that throws before its countDown leaves the latch open
            // and the wait never returns.
            CountDownLatch latch = new CountDownLatch(totalSlices);
            TrackUnit[] runnables = new TrackUnit[totalSlices];
            int rIndex = 0;
            // Loop through channels, frames and slices maintaining order.
            for (channelIdx = 0; channelIdx < nChannels; channelIdx++) {
                for (frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                    for (sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                        // ImageJ positions are one-based and ordered channel, slice, frame, while
                        // the loop indices are zero-based and nested channel, frame, slice; the
                        // processor returned afterwards belongs to this position only.
                        img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
                        // TrackUnit duplicates the processor at once, so moving the image position
                        // on the next pass cannot change the pixels this unit will work on.
                        runnables[rIndex++] = new TrackUnit(channelIdx, frameIdx, sliceIdx, img.getProcessor(), options);
                    }
                }
            }
            FNTDoutput fp = new FNTDoutput();
            fp.startProgressThread(latch, totalSlices, this);
            for (TrackUnit r : runnables) {
                r.setLatch(latch);
                exec.execute(r);
            }
            // Blocks this background thread, not the Swing event thread, until every unit has
            // counted down; reading results before this point would return null frames.
            latch.await();
            exec.shutdown();
            fp.stopProgressThread();
            // Safe tracked particles to myFrame
            // Loop through channels, frames and slices maintaining order.
            rIndex = 0;
            for (channelIdx = 0; channelIdx < nChannels; channelIdx++) {
                for (frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                    for (sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                        myFrames[channelIdx][frameIdx][sliceIdx] = runnables[rIndex++].getResultingTracks();
                    }
                }
            }
        } else {
            // Loop through channels, frames and slices maintaining order.
            for (channelIdx = 0; channelIdx < nChannels; channelIdx++) {
                for (frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                    for (sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                        // A new single-thread executor is made per slice and never shut down; each
                        // run waits on its own latch, so slices are handled strictly one after
                        // another.
                        Executor exec = Executors.newSingleThreadExecutor();
                        img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
                        TrackUnit runnable = new TrackUnit(channelIdx, frameIdx, sliceIdx, img.getProcessor(), options);
                        CountDownLatch latch = new CountDownLatch(1);
                        runnable.setLatch(latch);
                        exec.execute(runnable);
                        latch.await();
                        myFrames[channelIdx][frameIdx][sliceIdx] = runnable.getResultingTracks();
                    }
                }
            }
        }
        // Replaces the empty container made in the constructor; link() reads its channel, frame
        // and slice counts from this object.
        ft = new FNTDtrackSpots(myFrames, options);
    }
    
    /**
     * <p>Core tracking routine for the  <b>FeaturePointDetection</b> 
     * being executed by a thread.</p>
     */
    public class TrackUnit implements Runnable {

        private final int sliceNo;
        private final int channelNo;
        private final int frameNo;
        private CountDownLatch latch;
        private final ImageStack curSlice;
        private final FNTDoptions fo;
        private MyFrame resultingFrame;

        /** 
         * <p>Creates a new TrackUnit.</p>
         * @param orgChannelNo Channel number.
         * @param orgFrameNo Frame number.
         * @param orgSliceNo Slice number (z). 
         * @param orgIp ImageProcessor.
         * @param orgFo Corresponding options.
         */
        public TrackUnit(int orgChannelNo, int orgFrameNo, int orgSliceNo, ImageProcessor orgIp, FNTDoptions orgFo) {
            channelNo = orgChannelNo;
            frameNo = orgFrameNo;
            sliceNo = orgSliceNo;
            fo = orgFo;
            curSlice = new ImageStack(orgIp.getWidth(), orgIp.getHeight());
            curSlice.addSlice(orgIp.duplicate());
        }

        /**
         * <p>Returns the resulting tracks (after the tracking in run()).</p>
         * @return Resulting tracks.
         */
        public MyFrame getResultingTracks() {
            return resultingFrame;
        }

        /**
         * <p>Sets the latch.</p>
         * @param latch 
         */
        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        /**
         * <p>Core tracking routine.</p>
         */
        @Override
        public void run() {
            // Find minimum and maximum in image:
            float imageMin = (float) curSlice.getProcessor(1).getMin();
            float imageMax = (float) curSlice.getProcessor(1).getMax();
            FeaturePointDetector fpd = new FeaturePointDetector(imageMax, imageMin);
            // With an absolute threshold the value is passed as an intensity and the percentile
            // argument is zero; otherwise the threshold is read as a percent, e.g. 5 becomes 0.05,
            // and the absolute argument is zero.
            if (fo.trackerOptions.absoluteThreshold) {
                fpd.setDetectionParameters((float)fo.trackerOptions.cut, 0.0f, fo.trackerOptions.rad, (float)fo.trackerOptions.threshold, true);
            } else {
                fpd.setDetectionParameters((float)fo.trackerOptions.cut, (float)fo.trackerOptions.threshold / 100.0f, fo.trackerOptions.rad, 0.0f, false);
            }
            resultingFrame = new MyFrame(1);
            resultingFrame.setParticles(fpd.featurePointDetection(curSlice));
            FNTDoutput.message("No of particles in (C "+(channelNo+1)+" | F "+(frameNo+1)+" | S "+(sliceNo+1)+"): "+resultingFrame.getParticles().size(),1);
            // Must stay the last step, because the waiting thread reads resultingFrame as soon as
            // the count reaches zero.
            latch.countDown();
        }
    }

    /**
     * <p>This function combines all trajectories for the 4D stack of
     * trackspots stored in ft. </p>
     */
    private void link() {
        int nChannels = ft.getNChannels();
        int nFrames = ft.getNFrames();
        int nSlices = ft.getNSlices();
        int trackNo = 1; // Start of track numbering
        // With a single slice there is nothing to link along z, so every spot becomes its own
        // track, numbered from 1 across all channels and frames.
        if (nSlices == 1) {
            System.out.println("\n Single slice data found - interpreting all trackspots as tracks.\n");
            // Loop through channels, frames and slices maintaining order.
            for (int i = 0; i < nChannels; i++) {
                for (int j = 0; j < nFrames; j++) {
                    for (int k = 0; k < nSlices; k++) {
                        for (FNTDtrackSpot p : ft.trackspots[i][j][k]) {
                            p.trackNo = trackNo++;
                        }
                    }
                }
            }
        } else {
            int cur = 0;
            int nTotal = nChannels * nFrames;
            for (int i = 0; i < nChannels; i++) {
                for (int j = 0; j < nFrames; j++) {
                    // Linking runs independently for each channel and frame, across its slices.
                    new KouwenbergLinker().linkParticles(ft.trackspots[i][j], options.linkerOptions);
                    // The track count is kept before relinking so the number of tracks merged by
                    // relinking can be reported as the difference.
                    int old_length = ft.getNTracks(i, j);
                    FNTDoutput.message("Tracks found in (C "+(i+1)+" | F "+(j+1)+"):    "+old_length,1);
                    if (options.linkerOptions.relink) {
                        KouwenbergLinker.reLinkTrajectories(ft.getTracks(i, j), ft.trackspots[i][j], options.linkerOptions);
                        FNTDoutput.message("Tracks relinked in (C "+(i+1)+" | F "+(j+1)+"): "+(old_length-ft.getNTracks(i, j)),1);
                    }
                    // cur is used before it is incremented, so the first update reports 0; the
                    // second argument cycles through 1 to 4.
                    FNTDoutput.updateProgress((double)cur / nTotal, cur++%4 +1);
                    // Fired after the increment, so the last channel and frame report 100 percent.
                    firePropertyChange("progress", null, (int)(((double)cur / nTotal) * 100.0));
                }
            }
            FNTDoutput.finishProgress();
        }
        // Marks the tracks that pass the track quality options, for single slice data as well.
        ft.findFilteredTracks(options);
    }
}
