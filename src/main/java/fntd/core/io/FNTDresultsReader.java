package fntd.core.io;
// SKELETON - to be written
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;
import ij.ImagePlus;
import java.io.IOException;
public class FNTDresultsReader {
    public FNTDresultsReader(String path) throws IOException, ClassNotFoundException { }
    public String getSampleID() { return null; }
    public int getImageStatus() { return -1; }
    public ImagePlus getImage() { return null; }
    public FNTDoptions getOptions() { return null; }
    public TrackspotResults getTrackspotsRaw() { return null; }
    public TrackspotResults getTrackspots() { return null; }
    public TrackResults getTracks() { return null; }
    public FNTDworkflow getWorkflow() { return new FNTDworkflow(this); }
}
