/*
 * Turns raw trackspot results into corrected track results on a background SwingWorker, reporting
 * progress between steps. The raw spots are first enriched with properties from the images, then
 * filtered and corrected for spherical aberration. The corrected spots are then grouped into track
 * results. These pass through FOV non-uniformity, sensitivity fluctuation and angular dependency
 * correction, in that order, each step taking the previous step's output. The getters return null
 * or partial results until doInBackground has finished.
 */
package fntd.core.workflow.workers;

import fntd.core.corrections.AngularDependencyCorrector;
import fntd.core.corrections.FOVnonUniformityCorrector;
import fntd.core.corrections.SensitivityFluctuationCorrector;
import fntd.core.corrections.SphericalAbberationCorrector;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class TrackEvaluator
    extends SwingWorker<Integer, FNTDworkerPublish> {

    final FNTDoptions options;
    final ImagePlus img;
    final ImagePlus bimg;
    final ImagePlus nimg;
    /**
     * Replaced during doInBackground by the property-enriched version, which getdfTrackspotsRaw
     * then returns.
     */
    TrackspotResults dfTrackspotsRaw;
    TrackspotResults dfTrackspots;
    TrackResults dfTracks;

    public TrackEvaluator(
        TrackspotResults dfTrackspotsRaw,
        FNTDoptions options,
        ImagePlus img,
        ImagePlus bimg,
        ImagePlus nimg) {

        this.dfTrackspotsRaw = dfTrackspotsRaw;
        this.options = options;
        this.img = img;
        this.bimg = bimg;
        this.nimg = nimg;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException ex) {
            ex.printStackTrace(System.err);
        }
    }

    @Override
    protected void process(List<FNTDworkerPublish> chunks) {
        chunks.stream().forEach((wp) -> {
            firePropertyChange("publish", null, wp);
        });
    }

    @Override
    protected Integer doInBackground()
        throws Exception {

        publish(
            new FNTDworkerPublish(32));
        setProgress(0);

        publish(
            new FNTDworkerPublish(1, "Getting trackspot properties..."));
        // Built from the raw results as passed to the constructor, before they are replaced below.
        FNTDtrackSpots ft = new FNTDtrackSpots(dfTrackspotsRaw);
        setProgress(5);

        // Combines the spot data with the options, the main image and the two other images to form
        // the enriched raw set.
        dfTrackspotsRaw = new TrackspotResults(ft, options, img, nimg, bimg);

        publish(
            new FNTDworkerPublish(1, "Filter trackspots..."));
        setProgress(50);
        // A separate filtered set. dfTrackspotsRaw keeps the unfiltered enriched data.
        dfTrackspots = new TrackspotResults(dfTrackspotsRaw, true);

        publish(
            new FNTDworkerPublish(1, "Spherical abberation correction..."));
        setProgress(55);
        SphericalAbberationCorrector sac =
            new SphericalAbberationCorrector(dfTrackspots, options);
        dfTrackspots = sac.getCorrectedResults();

        publish(
            new FNTDworkerPublish(1, "Get track properties..."));
        setProgress(60);
        // Tracks are built from the aberration-corrected spots, not the raw ones.
        dfTracks = new TrackResults(dfTrackspots, options);

        publish(
            new FNTDworkerPublish(1, "Apply track corrections..."));
        setProgress(85);
        // Each corrector wraps the current dfTracks and replaces it with its output. Reordering
        // these calls changes which corrections see which values.
        FOVnonUniformityCorrector fnc =
            new FOVnonUniformityCorrector(dfTracks, options);
        dfTracks = fnc.getCorrectedResults();

        SensitivityFluctuationCorrector sfc =
            new SensitivityFluctuationCorrector(dfTracks, options);
        dfTracks = sfc.getCorrectedResults();

        AngularDependencyCorrector adc =
            new AngularDependencyCorrector(dfTracks, options);
        dfTracks = adc.getCorrectedResults();

        setProgress(100);
        FNTDoutput.finishMessage(false);
        return FNTDworkerReturn.ALL_OK;
    }

    public TrackspotResults getdfTrackspotsRaw() {
        return dfTrackspotsRaw;
    }

    public TrackspotResults getdfTrackspots() {
        return dfTrackspots;
    }

    public TrackResults getdfTracks() {
        return dfTracks;
    }
}
