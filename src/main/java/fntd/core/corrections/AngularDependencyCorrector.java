package fntd.core.corrections;
// SKELETON - to be written
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;
public class AngularDependencyCorrector {
    public AngularDependencyCorrector(TrackResults results, FNTDoptions options) { }
    public TrackResults getCorrectedResults() { return null; }
}
