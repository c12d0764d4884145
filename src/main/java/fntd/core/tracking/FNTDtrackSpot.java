package fntd.core.tracking;

import java.io.Serializable;

import mosaic.core.detection.Particle;

/**
 * A detected particle with its position in the stack, its track assignment and links to the
 * previous and next spot of that track.
 */
public class FNTDtrackSpot extends Particle implements Serializable{


    /**
     * Index in the detectedSpots array, also encodes the stack index
     */
    public int trackSpotIdx        = 0;
    /**
     * Index of the track this trackspot is assigned to
     */
    public int trackNo             = 0;

    public int channelIdx          = 0;
    public int sliceIdx            = 0;
    public int frameIdx            = 0;

    /**
     * Average of the link modules (the one at t+1 and the one at t) [pixels]
     */
    public float lxh               = 0;
    public float lyh               = 0;
    public float lzh               = 0;

    /**
     * Float.MAX_VALUE marks a spot whose link cost has not been computed yet.
     */
    public float cost              = Float.MAX_VALUE;

    /**
     * Index of the stack that contains the joint spot
     */
    public int prevTrackSpotSliceIdx = -1;
    /**
     * Index of the trackspot that this trackspot is linked to
     */
    public int prevTrackSpotNo       = -1;

    /**
     * Index of the stack that contains the joint spot
     */
    public int nextTrackSpotSliceIdx = -1;
    /**
     * Index of the trackspot that this trackspot is linked to
     */
    public int nextTrackSpotNo       = -1;


    /**
     * Takes one of the BELOW_CRITICAL_DISTANCE_* values; the label array is read at value+1, so -1
     * gives "Not set yet".
     */
    public int belowCriticalDistance = -1;
    /** Initial value - critical distance to nearby trackspots not set yet. */
    public static final int BELOW_CRITICAL_DISTANCE_NOT_SET = -1;
    /** No nearby tracks closer than critical distance. */
    public static final int BELOW_CRITICAL_DISTANCE_NO      = 0;
    /** Some nerby tracks found closer than critical distance.  */
    public static final int BELOW_CRITICAL_DISTANCE_YES     = 1;
    public static final String[] BELOW_CRITICAL_DISTANCE_LABEL = {"Not set yet", "No", "Yes"};

    /**
     * The YES values are single bits, so a track failing both limits holds 2|4 = 6, which the
     * label array at index 6 reads as "Filtered (both)". Empty labels fill unused indices.
     */
    public int filteredTrack           = 0;
    /** Initial value - information about filtering not set yet. */
    public static final int FILTERED_TRACK_NOT_SET                = 0;
    /** This track was okay and passess all criteria. */
    public static final int FILTERED_TRACK_NO                     = 1;
    /** Too many trackSpots for this track, filtered out. */
    public static final int FILTERED_TRACK_YES_MAX_TRACKSPOTS     = 2;
    /** To many slices for this track, it is probably some background noise,
     * filtered out */
    public static final int FILTERED_TRACK_YES_MAX_SLICES         = 4;
    /** Track is not applicable according ot other parameters. */
    public static final int FILTERED_TRACK_NOT_APPLICABLE         = 8;
    public static final String[] FILTERED_TRACK_DISTANCE_LABEL    = {"Not set yet", "Not filtered",
                                                                    "Filtered (trackspots)", "",
                                                                    "Filteres (slices)", "",
                                                                    "Filtered (both)", "",
                                                                    "Not applicable"};


    /**
     * Label that is used for trackSpots that are not assinged to any track.
     */
    public static final int NO_TRACK_ASSIGNED = 0;
    /**
     * Only index NO_TRACK_ASSIGNED (0) has a label; real track numbers start above it.
     */
    public static final String[] TRACK_NO_LABEL = {"No track assinged"};



    /**
     * Init based on the Particle.
     * @param p
     */
    public FNTDtrackSpot(Particle p)
    {
        // Copies the particle's shape data and starts with no track, critical distance not set and
        // filtering not set; every index is 0 until setIndex is called.
        this(0,0,0,0,NO_TRACK_ASSIGNED,BELOW_CRITICAL_DISTANCE_NOT_SET,FILTERED_TRACK_NOT_SET, p.iX, p.iY,
             p.lx, p.ly, p.m0, p.m1, p.m2, p.m3, p.m4,
             p.nonParticleDiscriminationScore);

        this.setFrame(p.getFrame());

    }

    /**
     * Double arguments are narrowed to float, so the stored values may lose precision.
     */
    public FNTDtrackSpot(int channelIdx, int frameIdx, int sliceIdx,
                         int trackSpotNo, int trackNo,
                         int belowCriticalDistance, int filteredTrack,
                         double x, double y, double lx, double ly,
                         double m0, double m1, double m2, double m3, double m4,
                         double nonParticleDiscriminationScore) {

        this.channelIdx   = channelIdx;
        this.frameIdx     = frameIdx;
        this.sliceIdx     = sliceIdx;
        this.trackSpotIdx = trackSpotNo;
        this.trackNo      = trackNo;

        this.belowCriticalDistance = belowCriticalDistance;
        this.filteredTrack         = filteredTrack;

        this.iX           = (float) x;
        this.iY           = (float) y;
        this.lx           = (float) lx;
        this.ly           = (float) ly;
        this.m0           = (float) m0;
        this.m1           = (float) m1;
        this.m2           = (float) m2;
        this.m3           = (float) m3;
        this.m4           = (float) m4;

        this.nonParticleDiscriminationScore = (float) nonParticleDiscriminationScore;


    }

    /**
     * Changes only the indices; links and track data are kept.
     */
    public void setIndex(int channelIdx, int frameIdx, int sliceIdx, int trackspotIdx){

        this.channelIdx  = channelIdx;
        this.frameIdx    = frameIdx;
        this.sliceIdx    = sliceIdx;
        this.trackSpotIdx = trackspotIdx;

    }

    /**
     * Go to default state, as if any tracking or filtering haven't started yet
     */
    public void toDefault(){
        // Link lengths lx, ly, lz are cleared too, so the spot must be linked again before
        // linkModule means anything.
        trackNo          = NO_TRACK_ASSIGNED;
        belowCriticalDistance = BELOW_CRITICAL_DISTANCE_NOT_SET;
        filteredTrack         = FNTDtrackSpot.FILTERED_TRACK_NOT_SET;
        cost                  = Float.MAX_VALUE;
        prevTrackSpotNo       = -1;
        prevTrackSpotSliceIdx = -1;
        nextTrackSpotNo       = -1;
        nextTrackSpotSliceIdx = -1;
        lxh                   = 0;
        lyh                   = 0;
        lzh                   = 0;
        lx                    = 0;
        ly                    = 0;
        lz                    = 0;

    }

    /**
     * Distance in x and y only; iZ is ignored.
     */
    public float distance(FNTDtrackSpot p)
    {
        return (float) Math.sqrt(distanceSq(p));
    }

    public float distanceSq(FNTDtrackSpot p)
    {
        return (float) (Math.pow(p.iX - iX, 2) + Math.pow(p.iY - iY, 2));
    }

    public float linkModule()
    {
        return (float) Math.sqrt(linkModuleSq());
    }

    public float linkModuleSq()
    {
        return lx * lx + ly * ly;
    }

    public float linkModuleH()
    {
        return (float) Math.sqrt(linkModuleHSq());
    }

    public float linkModuleHSq()
    {
        return lxh * lxh + lyh * lyh;
    }


    /**
     * Uses exact float equality on position and moments, so it only matches a particle the spot
     * was copied from, not one that was recomputed. Link data and indices are not compared.
     */
    public boolean match(Particle aParticle) {

        if (this.iX == aParticle.iX &&
            this.iY == aParticle.iY &&
            this.iZ == aParticle.iZ &&
            this.m0 == aParticle.m0 &&
            this.m1 == aParticle.m1 &&
            this.m2 == aParticle.m2 &&
            this.m3 == aParticle.m3 &&
            this.m4 == aParticle.m4 ) {

            return true;
        }

        return false;

    }

    public boolean isInValidTrack(){

        // A spot counts only when its track passed filtering and it belongs to a real track, not
        // NO_TRACK_ASSIGNED.
        if((filteredTrack == FILTERED_TRACK_NO) && (trackNo != NO_TRACK_ASSIGNED)) return true;
        return false;

    }


}
