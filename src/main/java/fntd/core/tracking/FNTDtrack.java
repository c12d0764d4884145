package fntd.core.tracking;
// SKELETON - to be written
public class FNTDtrack {
    public FNTDtrack(int trackNo) { }
    public void addParticle(FNTDtrackSpot p) { }
    public int getNoTrackspots() { return 0; }
    public int getNoSlices() { return 0; }
}
