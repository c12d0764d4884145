package fntd.core.tracking;

import java.util.ArrayList;

/**
 * One track: the trackspots of one channel and frame that carry the same track number. The spots
 * are shared with the FNTDtrackSpots object they come from, not copied.
 */
public class FNTDtrack {

    /** Number of the track (FNTDtrackSpot.trackNo of its spots). */
    public final int trackNo;

    final ArrayList<FNTDtrackSpot> trackspots = new ArrayList<FNTDtrackSpot>();

    /**
     * An empty track.
     *
     * @param trackNo number of the track
     */
    public FNTDtrack(int trackNo) {
        this.trackNo = trackNo;
    }

    /**
     * Adds a trackspot to the track.
     *
     * @param p trackspot
     */
    public void addParticle(FNTDtrackSpot p) {
        trackspots.add(p);
    }

    /**
     * @return number of trackspots of the track
     */
    public int getNoTrackspots() {
        return trackspots.size();
    }

    /**
     * @return number of distinct slices the trackspots of the track lie in
     */
    public int getNoSlices() {
        ArrayList<Integer> slices = new ArrayList<Integer>();
        for (FNTDtrackSpot p : trackspots) {
            if (!slices.contains(p.sliceIdx)) slices.add(p.sliceIdx);
        }
        return slices.size();
    }

    /** The trackspot with the lowest slice index (the first one added among equals). */
    FNTDtrackSpot getFirst() {
        FNTDtrackSpot first = trackspots.get(0);
        for (FNTDtrackSpot p : trackspots) {
            if (p.sliceIdx < first.sliceIdx) first = p;
        }
        return first;
    }

    /** The trackspot with the highest slice index (the last one added among equals). */
    FNTDtrackSpot getLast() {
        FNTDtrackSpot last = trackspots.get(0);
        for (FNTDtrackSpot p : trackspots) {
            if (p.sliceIdx >= last.sliceIdx) last = p;
        }
        return last;
    }
}
