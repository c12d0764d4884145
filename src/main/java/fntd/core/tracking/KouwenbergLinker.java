package fntd.core.tracking;

import fntd.core.options.LinkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Links the trackspots of one channel and frame along z into tracks. Going through the slices in
 * order, every spot may be linked to one spot in one of the next linkRange slices, and every spot
 * may be reached by one link. Links to the nearer slice come first, among them the cheapest
 * first. The cost of a link is the distance of the target from where the previous link direction
 * (lxh, lyh) of the spot points, or the plain distance if the spot has no previous link; links
 * costing more than the displacement are not made.
 */
public class KouwenbergLinker {

    /** A possible link from spot p (slice pSlice, index pIdx) to spot q, gap slices ahead. */
    private static class Link {
        final int pSlice, pIdx, qSlice, qIdx;
        final float cost;

        Link(int pSlice, int pIdx, int qSlice, int qIdx, float cost) {
            this.pSlice = pSlice;
            this.pIdx = pIdx;
            this.qSlice = qSlice;
            this.qIdx = qIdx;
            this.cost = cost;
        }
    }

    /** Nearer slices first, then the cheaper link. */
    private static final Comparator<Link> ORDER = new Comparator<Link>() {
        @Override
        public int compare(Link a, Link b) {
            int gap = Integer.compare(a.qSlice - a.pSlice, b.qSlice - b.pSlice);
            return gap != 0 ? gap : Float.compare(a.cost, b.cost);
        }
    };

    /**
     * Links the trackspots of the slices of one channel and frame and numbers the tracks (chains
     * of two or more spots) 1, 2, ... in the order of their first spot; lone spots keep
     * NO_TRACK_ASSIGNED. Fills the prev/next indices, lx, ly (link to the next spot), cost (of
     * that link) and lxh, lyh (direction per slice, averaged with the previous one).
     *
     * @param slices  trackspots per slice
     * @param options linkRange and displacement
     */
    public void linkParticles(ArrayList<FNTDtrackSpot>[] slices, LinkerOptions options) {
        for (int s = 0; s < slices.length; s++) {
            ArrayList<Link> links = new ArrayList<Link>();
            for (int i = 0; i < slices[s].size(); i++) {
                FNTDtrackSpot p = slices[s].get(i);
                for (int d = 1; d <= options.linkRange && s + d < slices.length; d++) {
                    // Where the spot's track would be d slices further on.
                    float x = p.iX + d * p.lxh;
                    float y = p.iY + d * p.lyh;
                    for (int j = 0; j < slices[s + d].size(); j++) {
                        FNTDtrackSpot q = slices[s + d].get(j);
                        if (q.prevTrackSpotNo != -1) continue;
                        float cost = (float) Math.sqrt((q.iX - x) * (q.iX - x) + (q.iY - y) * (q.iY - y));
                        if (cost <= options.displacement) links.add(new Link(s, i, s + d, j, cost));
                    }
                }
            }
            Collections.sort(links, ORDER);
            for (Link l : links) link(slices, l);
        }

        int trackNo = 1;
        for (ArrayList<FNTDtrackSpot> slice : slices) {
            for (FNTDtrackSpot p : slice) {
                if (p.prevTrackSpotNo == -1 && p.nextTrackSpotNo != -1) {
                    numberChain(slices, p, trackNo++);
                }
            }
        }
    }

    /**
     * Joins tracks: the last spot of a track is linked to the first spot of a track starting 1 to
     * linkRange slices later, if they lie at most displacement px apart (nearer slices, then
     * shorter distances first). The later track, and all joined behind it, takes the number of
     * the earlier one.
     *
     * @param tracks  tracks of one channel and frame (FNTDtrackSpots.getTracks)
     * @param slices  trackspots per slice of that channel and frame
     * @param options linkRange and displacement
     */
    public static void reLinkTrajectories(ArrayList<FNTDtrack> tracks, ArrayList<FNTDtrackSpot>[] slices, LinkerOptions options) {
        ArrayList<Link> links = new ArrayList<Link>();
        for (FNTDtrack a : tracks) {
            FNTDtrackSpot p = a.getLast();
            for (FNTDtrack b : tracks) {
                FNTDtrackSpot q = b.getFirst();
                int d = q.sliceIdx - p.sliceIdx;
                float dist = p.distance(q);
                if (d >= 1 && d <= options.linkRange && dist <= options.displacement) {
                    links.add(new Link(p.sliceIdx, slices[p.sliceIdx].indexOf(p), q.sliceIdx, slices[q.sliceIdx].indexOf(q), dist));
                }
            }
        }
        Collections.sort(links, ORDER);
        for (Link l : links) {
            if (link(slices, l)) {
                numberChain(slices, slices[l.qSlice].get(l.qIdx), slices[l.pSlice].get(l.pIdx).trackNo);
            }
        }
    }

    /** Makes the link if both of its spots are still free; returns whether it did. */
    private static boolean link(ArrayList<FNTDtrackSpot>[] slices, Link l) {
        FNTDtrackSpot p = slices[l.pSlice].get(l.pIdx);
        FNTDtrackSpot q = slices[l.qSlice].get(l.qIdx);
        if (p.nextTrackSpotNo != -1 || q.prevTrackSpotNo != -1) return false;
        p.nextTrackSpotSliceIdx = l.qSlice;
        p.nextTrackSpotNo = l.qIdx;
        q.prevTrackSpotSliceIdx = l.pSlice;
        q.prevTrackSpotNo = l.pIdx;
        p.lx = q.iX - p.iX;
        p.ly = q.iY - p.iY;
        p.cost = l.cost;
        int gap = l.qSlice - l.pSlice;
        boolean hasDirection = p.prevTrackSpotNo != -1;
        q.lxh = hasDirection ? (p.lxh + p.lx / gap) / 2 : p.lx / gap;
        q.lyh = hasDirection ? (p.lyh + p.ly / gap) / 2 : p.ly / gap;
        return true;
    }

    /** Gives the spot and all spots linked behind it the track number. */
    private static void numberChain(ArrayList<FNTDtrackSpot>[] slices, FNTDtrackSpot p, int trackNo) {
        while (true) {
            p.trackNo = trackNo;
            if (p.nextTrackSpotNo == -1) return;
            p = slices[p.nextTrackSpotSliceIdx].get(p.nextTrackSpotNo);
        }
    }
}
