package fntd.core.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import fntd.core.options.LinkerOptions;

import java.util.ArrayList;

import org.junit.Test;

public class KouwenbergLinkerTest {

    static FNTDtrackSpot spot(int slice, double x, double y) {
        return new FNTDtrackSpot(0, 0, slice, 0, 0, 0, 0, x, y, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** The spots of one channel and frame, by slice, in the order given. */
    @SuppressWarnings("unchecked")
    static FNTDtrackSpots stack(int nSlices, FNTDtrackSpot... spots) {
        FNTDtrackSpots ft = new FNTDtrackSpots();
        ft.trackspots = new ArrayList[1][1][nSlices];
        for (int s = 0; s < nSlices; s++) ft.trackspots[0][0][s] = new ArrayList<FNTDtrackSpot>();
        for (FNTDtrackSpot p : spots) ft.trackspots[0][0][p.sliceIdx].add(p);
        return ft;
    }

    @Test
    public void directionBeatsANearerSpotGapsAreBridgedLoneSpotsKeepNoTrack() {
        // A moves 2 px per slice; N lies nearer to A1 than A2 does, but off A's direction.
        FNTDtrackSpot a0 = spot(0, 10, 10), a1 = spot(1, 12, 10), a2 = spot(2, 14, 10), n = spot(2, 12.5, 10);
        // B misses slice 1; C is out of reach of everything.
        FNTDtrackSpot b0 = spot(0, 50, 50), b2 = spot(2, 51, 50), c = spot(1, 80, 80);
        FNTDtrackSpots ft = stack(3, a0, b0, a1, c, a2, n, b2);

        new KouwenbergLinker().linkParticles(ft.trackspots[0][0], new LinkerOptions());

        for (FNTDtrackSpot p : new FNTDtrackSpot[]{a0, a1, a2}) assertEquals(1, p.trackNo);
        assertEquals(2, b0.trackNo);
        assertEquals(2, b2.trackNo);
        assertEquals(FNTDtrackSpot.NO_TRACK_ASSIGNED, n.trackNo);
        assertEquals(FNTDtrackSpot.NO_TRACK_ASSIGNED, c.trackNo);
        assertSame(a2, ft.trackspots[0][0][a1.nextTrackSpotSliceIdx].get(a1.nextTrackSpotNo));
        assertSame(a1, ft.trackspots[0][0][a2.prevTrackSpotSliceIdx].get(a2.prevTrackSpotNo));
        assertEquals(2, a1.lx, 1e-6);
        assertEquals(2, a2.lxh, 1e-6);
        assertEquals(0.5, b2.lxh, 1e-6);
        assertEquals(-1, n.prevTrackSpotNo);

        LinkerOptions oneSlice = new LinkerOptions();
        oneSlice.linkRange = 1;
        FNTDtrackSpots onlyB = stack(3, spot(0, 50, 50), spot(2, 51, 50));
        new KouwenbergLinker().linkParticles(onlyB.trackspots[0][0], oneSlice);
        assertEquals(0, onlyB.getNTracks());
    }

    @Test
    public void relinkJoinsATrackStartingWithinReachUnderTheEarlierNumber() {
        // B starts 3.6 px from A's end but 5.4 px from where A's direction points: not linked.
        FNTDtrackSpot a0 = spot(0, 10, 10), a1 = spot(1, 12, 10), a2 = spot(2, 14, 10);
        FNTDtrackSpot b3 = spot(3, 11, 12), b4 = spot(4, 11, 12), c7 = spot(7, 11, 12), c8 = spot(8, 11, 12);
        FNTDtrackSpots ft = stack(9, a0, a1, a2, b3, b4, c7, c8);
        LinkerOptions options = new LinkerOptions();
        new KouwenbergLinker().linkParticles(ft.trackspots[0][0], options);
        assertEquals(3, ft.getNTracks(0, 0));
        assertEquals(2, b4.trackNo);

        KouwenbergLinker.reLinkTrajectories(ft.getTracks(0, 0), ft.trackspots[0][0], options);

        // C starts 3 slices after B ends, beyond the link range.
        assertEquals(2, ft.getNTracks(0, 0));
        assertEquals(1, b3.trackNo);
        assertEquals(1, b4.trackNo);
        assertEquals(3, c8.trackNo);
        assertSame(b3, ft.trackspots[0][0][a2.nextTrackSpotSliceIdx].get(a2.nextTrackSpotNo));
    }
}
