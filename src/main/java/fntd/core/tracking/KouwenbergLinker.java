package fntd.core.tracking;
// SKELETON - to be written
import fntd.core.options.LinkerOptions;
import java.util.ArrayList;
public class KouwenbergLinker {
    public void linkParticles(ArrayList<FNTDtrackSpot>[] slices, LinkerOptions options) { }
    public static void reLinkTrajectories(ArrayList<FNTDtrack> tracks, ArrayList<FNTDtrackSpot>[] slices, LinkerOptions options) { }
}
