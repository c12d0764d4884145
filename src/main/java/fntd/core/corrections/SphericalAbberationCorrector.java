package fntd.core.corrections;
// SKELETON - to be written
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackspotResults;
public class SphericalAbberationCorrector {
    public SphericalAbberationCorrector(TrackspotResults results, FNTDoptions options) { }
    public TrackspotResults getCorrectedResults() { return null; }
}
