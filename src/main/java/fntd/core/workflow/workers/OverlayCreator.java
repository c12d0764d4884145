/*
 * Builds display overlays for tracking results on a background SwingWorker, in two parallel
 * phases. First, one OverlaySliceUnit per channel/frame/slice draws trackspot markers into its own
 * SliceOverlays, and the results are then stored in theOverlays. Second, one OverlayFrameUnit per
 * channel/frame draws track line segments and frame-wide trackspot markers through a FrameOverlays
 * taken from theOverlays, and the result is stored back. Each phase blocks on a CountDownLatch
 * that each unit counts down once, and a progress thread watches the same latch. getOverlays
 * returns null before doInBackground starts and a partly filled object until it finishes.
 */
package fntd.core.workflow.workers;

import Commons.ArrayCasting;

import fntd.core.display.Overlays;
import fntd.core.display.SliceOverlays;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackspotResults;

import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

public class OverlayCreator
    extends SwingWorker<Integer, FNTDworkerPublish> {

    /**
     * Input shared by every unit in both phases, so all worker threads read it concurrently.
     */
    final TrackspotResults ts;
    /**
     * Assigned at the start of doInBackground and filled in place by both phases.
     */
    Overlays theOverlays;

    public OverlayCreator(TrackspotResults ts) {
        this.ts = ts;
    }

    public Overlays getOverlays() {
        return theOverlays;
    }

    @Override
    protected void done() {
        // get() rethrows any exception from doInBackground wrapped in an ExecutionException, so a
        // failed run is printed to stderr instead of being lost.
        try {
            get();
        } catch (InterruptedException | ExecutionException ex) {
            ex.printStackTrace(System.err);
        }
    }

    @Override
    protected void process(List<FNTDworkerPublish> chunks) {
        // Runs on the event dispatch thread with published messages batched into chunks. Each one
        // is re-fired as a "publish" property change with a null old value, so listeners receive
        // every message, even two equal ones in a row.
        chunks.stream().forEach((wp) -> {
            firePropertyChange("publish", null, wp);
        });
    }

    @Override
    public Integer doInBackground()
        throws InterruptedException {
        FNTDoutput.startMessage("Creating overlay...");

        int nChannels = ts.getNChannels();
        int nFrames = ts.getNFrames();
        int nSlices = ts.getNSlices();
        // Each channel/frame/slice triple gets one slice unit. Example: 2 channels, 3 frames and 4
        // slices give 24 slice units and 6 frame units.
        int nTotalSlices = nChannels * nFrames * nSlices;
        int nTotalFrames = nChannels * nFrames;
        theOverlays = new Overlays(nChannels, nFrames, nSlices);

        publish(
            new FNTDworkerPublish(
            1, "Creating slice overlays..."));

        // Leave one processor free, but always use at least one thread
        ExecutorService exec =
            Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        // Sized to the unit count because each slice unit calls countDown exactly once at the end
        // of run. With zero units, await returns at once.
        CountDownLatch latch = new CountDownLatch(nTotalSlices);
        OverlaySliceUnit[] osus = new OverlaySliceUnit[nTotalSlices];
        // The units are flattened channel-major, then frame, then slice: index = (channel *
        // nFrames + frame) * nSlices + slice. With 3 frames and 4 slices, channel 1, frame 2,
        // slice 3 lands at index 23.
        int rIndex = 0;
        for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
            for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                for (int sliceIdx = 0; sliceIdx < ts.getNSlices(); sliceIdx++) {
                    osus[rIndex++] =
                        new OverlaySliceUnit(channelIdx, frameIdx, sliceIdx, ts);
                }
            }
        }

        FNTDoutput fp = new FNTDoutput();
        // The progress thread follows this latch to report how many of the nTotalSlices units have
        // finished.
        fp.startProgressThread(latch, nTotalSlices, this);
        for (OverlaySliceUnit osu : osus) {
            osu.setLatch(latch);
            exec.execute(osu);
        }
        try {
            // Waits until every unit has counted down. The finally block shuts the pool down and
            // stops the progress thread even when the wait is interrupted.
            latch.await();
        } finally {
            exec.shutdown();
            fp.stopProgressThread();
        }

        // Safe to read each unit's result here, because actions before countDown happen-before
        // await returns.
        for (rIndex = 0; rIndex < nTotalSlices; rIndex++) {
            int channelIdx = osus[rIndex].channelIdx;
            int frameIdx = osus[rIndex].frameIdx;
            int sliceIdx = osus[rIndex].sliceIdx;
            theOverlays.setSliceOverlays(
                channelIdx, frameIdx, sliceIdx, osus[rIndex].getSliceOverlays());
        }

        publish(
            new FNTDworkerPublish(
            1, "Creating frame overlays..."));

        // Unlike the slice phase, this pool has one thread per channel/frame pair.
        exec = Executors.newFixedThreadPool(nTotalFrames);
        latch = new CountDownLatch(nTotalFrames);
        OverlayFrameUnit[] ofus = new OverlayFrameUnit[nTotalFrames];
        rIndex = 0;
        for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
            for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                // Each frame unit draws into the FrameOverlays held by theOverlays. The slice
                // results must therefore be stored first, or the frame drawing would go into
                // structures that are later replaced.
                ofus[rIndex++] =
                    new OverlayFrameUnit(
                    channelIdx,
                    frameIdx,
                    ts,
                    theOverlays.getFrameOverlays(channelIdx, frameIdx)
                );
            }
        }

        fp = new FNTDoutput();
        fp.startProgressThread(latch, nTotalFrames, this);
        for (OverlayFrameUnit ofu : ofus) {
            ofu.setLatch(latch);
            exec.execute(ofu);
        }
        try {
            latch.await();
        } finally {
            exec.shutdown();
            fp.stopProgressThread();
        }

        for (rIndex = 0; rIndex < nTotalFrames; rIndex++) {
            int channelIdx = ofus[rIndex].channelIdx;
            int frameIdx = ofus[rIndex].frameIdx;
            theOverlays.setFrameOverlays(
                channelIdx, frameIdx, ofus[rIndex].getFrameOverlays());
        }

        // Sets progress to 100 only after both phases are stored.
        setProgress(100);
        return FNTDworkerReturn.ALL_OK;
    }

    /**
     * Draws the trackspot markers of a single channel/frame/slice into its own SliceOverlays.
     * Columns X and Y are used as x and y; TRACK_NO, BELOW_DIST and VALID_TRACK are read as track
     * number, below-critical-distance flag and valid-track flag.
     */
    private class OverlaySliceUnit
        implements Runnable {

        final TrackspotResults ts;

        final int channelIdx;
        final int frameIdx;
        final int sliceIdx;
        private CountDownLatch latch;
        /**
         * Stays null until run executes; it is read back by doInBackground after the latch wait.
         */
        private SliceOverlays sliceOverlays;

        public OverlaySliceUnit(
            int channelIdx,
            int frameIdx,
            int sliceIdx,
            TrackspotResults ts) {

            this.channelIdx = channelIdx;
            this.frameIdx = frameIdx;
            this.sliceIdx = sliceIdx;
            this.ts = ts;
        }

        @Override
        public void run() {
            // A fresh object on each run, so the unit never shares drawing state with other
            // slices.
            sliceOverlays = new SliceOverlays(sliceIdx);

            double[] x =
                ts.getColumnForChannelFrameSlice(
                FNTDtrackSpots.X, channelIdx, frameIdx, sliceIdx);
            double[] y =
                ts.getColumnForChannelFrameSlice(
                FNTDtrackSpots.Y, channelIdx, frameIdx, sliceIdx);
            int[] trackNo =
                ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(FNTDtrackSpots.TRACK_NO, channelIdx, frameIdx, sliceIdx));
            int[] belowCriticalDistance =
                ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(FNTDtrackSpots.BELOW_DIST, channelIdx, frameIdx, sliceIdx));
            boolean[] isTrackspotInValidTrack =
                ArrayCasting.arrayCastToBool(ts.getColumnForChannelFrameSlice(FNTDtrackSpots.VALID_TRACK, channelIdx, frameIdx, sliceIdx));

            // A null X column means this slice has no trackspots. The other columns are indexed by
            // the same j, so they must be at least as long as x.
            if (x != null) {
                for (int j = 0; j < x.length; j++) {
                    Roi o;
                    // A spot with no track gets a circle of diameter 8 centred on it. A tracked
                    // spot gets a 10 by 10 square, also centred, since its corner is offset by 5.
                    // Example: a spot at (20, 30) gives a square from (15, 25) to (25, 35).
                    if (trackNo[j] == FNTDtrackSpot.NO_TRACK_ASSIGNED) {
                        o = new OvalRoi(
                            x[j] - 4.0,
                            y[j] - 4.0,
                            8.0,
                            8.0);
                    } else {
                        o = new Roi(
                            x[j] - 4.0 -
                            1.0,
                            y[j] - 4.0 -
                            1.0,
                            10.0,
                            10.0);
                    }

                    o.setStrokeWidth(1.5);
                    // This default stays only for a spot in a valid track that is not below the
                    // critical distance. The three tests below are mutually exclusive and recolour
                    // the other three combinations.
                    o.setStrokeColor(Overlays.VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);

                    if (isTrackspotInValidTrack[j] &&
                        belowCriticalDistance[j] == FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
                        o.setStrokeColor(Overlays.VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);
                    }
                    if ((!isTrackspotInValidTrack[j]) &&
                        belowCriticalDistance[j] != FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
                        o.setStrokeColor(Overlays.INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);
                    }
                    if ((!isTrackspotInValidTrack[j]) &&
                        belowCriticalDistance[j] == FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
                        o.setStrokeColor(Overlays.INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);
                    }

                    if (isTrackspotInValidTrack[j]) {
                        sliceOverlays.get("Regular",
                            "Trackspots",
                            "Valid").add(o);
                    }

                    // Every marker also goes to the "Invalid" group, so that group shows all
                    // spots, while "Valid" shows only spots in valid tracks.
                    sliceOverlays.get("Regular", "Trackspots", "Invalid").add(o);
                }
            }

            // Counted down only after sliceOverlays is complete, which doInBackground relies on
            // when it reads the result.
            latch.countDown();
        }

        /**
         * Must be called before the unit is executed, because run counts down this latch without
         * checking it.
         */
        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public int getChannelIdx() {
            return channelIdx;
        }

        public int getFrameIdx() {
            return frameIdx;
        }

        public int getSliceIdx() {
            return sliceIdx;
        }

        public SliceOverlays getSliceOverlays() {
            return sliceOverlays;
        }

    }

    /**
     * Draws the tracks of one channel/frame as line segments on every slice of its FrameOverlays.
     * It also adds that frame's trackspot markers to the "Average" group.
     */
    private class OverlayFrameUnit
        implements Runnable {

        final TrackspotResults ts;
        final int channelIdx;
        final int frameIdx;
        /**
         * The same object that theOverlays holds for this channel/frame, so drawing mutates it in
         * place.
         */
        Overlays.FrameOverlays frameOverlays;
        private CountDownLatch latch;

        public OverlayFrameUnit(
            int channelIdx,
            int frameIdx,
            TrackspotResults ts,
            Overlays.FrameOverlays frameOverlays) {
            this.channelIdx = channelIdx;
            this.frameIdx = frameIdx;
            this.ts = ts;
            this.frameOverlays = frameOverlays;
        }

        @Override
        public void run() {
            int[] trackNos = ts.getUniqueTrackNos(channelIdx, frameIdx);

            // Create overlays for Tracks
            if (trackNos.length > 0) {
                for (int trackIdx = 0; trackIdx < trackNos.length; trackIdx++) {
                    int curTrackNo = trackNos[trackIdx];

                    // The result is indexed by column first, then by row, so each array below
                    // holds one value per point of the track.
                    double[][] curTrackspotsResults =
                        ts.getResultsForTrackNo(
                        channelIdx,frameIdx, curTrackNo);
                    double[] x = curTrackspotsResults[FNTDtrackSpots.X];
                    double[] y = curTrackspotsResults[FNTDtrackSpots.Y];
                    boolean[] validTrack =
                        ArrayCasting.arrayCastToBool(curTrackspotsResults[FNTDtrackSpots.VALID_TRACK]);

                    // Get color -depending if track is valid or not
                    Color curColor = validTrack[0] ? Overlays.sampleValidTrackColor() : Overlays.sampleInvalidTrackColor();

                    // Plot track segments
                    for (int n = 0; n < x.length - 1; n++) {
                        // Segment n joins point n to point n + 1, so a track of k points gives k -
                        // 1 lines and a single-point track draws none. Colour comes from the
                        // track's first point; width comes from point n.
                        Roi curRoi = new Line(x[n], y[n], x[n + 1], y[n + 1]);

                        curRoi.setStrokeColor(curColor);
                        if (validTrack[n]) {
                            curRoi.setStrokeWidth(2);
                        } else {
                            curRoi.setStrokeWidth(1.5);
                        }

                        if (validTrack[n]) {
                            // A valid segment goes to "Valid" in both the "Regular" and "Average"
                            // groups, under both "Tracks" and "Trackspots". Every segment goes to
                            // the matching "Invalid" entries.
                            frameOverlays.addROItoAllSlices("Regular", "Tracks", "Valid", curRoi);
                            frameOverlays.addROItoAllSlices("Regular", "Trackspots", "Valid", curRoi);
                            frameOverlays.addROItoAllSlices("Average", "Tracks", "Valid", curRoi);
                            frameOverlays.addROItoAllSlices("Average", "Trackspots", "Valid", curRoi);
                        }

                        frameOverlays.addROItoAllSlices("Regular", "Tracks", "Invalid", curRoi);
                        frameOverlays.addROItoAllSlices("Regular", "Trackspots", "Invalid", curRoi);
                        frameOverlays.addROItoAllSlices("Average", "Tracks", "Invalid", curRoi);
                        frameOverlays.addROItoAllSlices("Average", "Trackspots", "Invalid", curRoi);

                    } // for loop over track data points

                } // for loop over tracks

                // Create overlays for Trackspots
                double[] x =
                    ts.getColumnForChannelFrame(FNTDtrackSpots.X, channelIdx, frameIdx);
                double[] y =
                    ts.getColumnForChannelFrame(FNTDtrackSpots.Y, channelIdx, frameIdx);
                // These columns cover the whole channel/frame across all slices, unlike the
                // per-slice columns in OverlaySliceUnit.
                int[] trackNo =
                    ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrame(FNTDtrackSpots.TRACK_NO, channelIdx, frameIdx));
                int[] belowCriticalDistance =
                    ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrame(FNTDtrackSpots.BELOW_DIST, channelIdx, frameIdx));
                boolean[] isTrackspotInValidTrack =
                    ArrayCasting.arrayCastToBool(ts.getColumnForChannelFrame(FNTDtrackSpots.VALID_TRACK, channelIdx, frameIdx));

                if (x != null) {
                    for (int j = 0; j < x.length; j++) {
                        Roi o;
                        // The shape and colour rules match OverlaySliceUnit, but these markers go
                        // only to the "Average" group.
                        if (trackNo[j] == FNTDtrackSpot.NO_TRACK_ASSIGNED) {
                            o = new OvalRoi(
                                x[j] - 4.0,
                                y[j] - 4.0,
                                8.0,
                                8.0);
                        } else {
                            o = new Roi(
                                x[j] - 4.0 -
                                1.0,
                                y[j] - 4.0 -
                                1.0,
                                10.0,
                                10.0);
                        }

                        o.setStrokeWidth(1.5);
                        o.setStrokeColor(Overlays.VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);

                        if (isTrackspotInValidTrack[j] &&
                            belowCriticalDistance[j] == FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
                            o.setStrokeColor(Overlays.VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);
                        }
                        if ((!isTrackspotInValidTrack[j]) &&
                            belowCriticalDistance[j] != FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
                            o.setStrokeColor(Overlays.INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);
                        }
                        if ((!isTrackspotInValidTrack[j]) &&
                            belowCriticalDistance[j] == FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
                            o.setStrokeColor(Overlays.INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);
                        }

                        if (isTrackspotInValidTrack[j]) {
                            frameOverlays.addROItoAllSlices("Average", "Trackspots", "Valid", o);
                        }

                        // As in the slice phase, "Invalid" receives every marker, valid ones
                        // included.
                        frameOverlays.addROItoAllSlices("Average", "Trackspots", "Invalid", o);
                    }
                }
            }

            // Counted down outside the track-number test, so a frame with no tracks still releases
            // the latch.
            latch.countDown();
        }

        /**
         * Must be called before execution; run dereferences the latch unconditionally.
         */
        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        public int getChannelIdx() {
            return channelIdx;
        }

        public int getFrameIdx() {
            return frameIdx;
        }

        public Overlays.FrameOverlays getFrameOverlays() {
            return frameOverlays;
        }

    }
}
