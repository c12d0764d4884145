/*
 * Holds detected spots in a grid of lists indexed by channel, frame and slice, built from particle
 * detections, from a stored results table or by copying another instance. Building from detections
 * also marks spots that lie closer than a critical distance to another spot in the same slice.
 * findFilteredTracks groups each channel and frame's spots by track number and flags spots whose
 * track spans too few slices or spots. getProperties runs one PropertiesUnit per slice on a thread
 * pool and waits on a shared latch. Each unit fills a column-major table with identity fields, ROI
 * intensity statistics, intensity moments and an optional 2D Gaussian fit, and the tables are then
 * joined in channel, frame, slice order.
 */
package fntd.core.tracking;

import Commons.ArrayCalc;
import Commons.ArrayCasting;
import Commons.Fitting.Gauss1D.Gauss1Dfit;
import Commons.Fitting.Gauss2D.TwoDGaussian;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

public final class FNTDtrackSpots {

	/**
	 * Indexed [channel][frame][slice]; each cell lists that slice's spots in detection order. The
	 * getters read the sizes from the first channel and frame, so every channel must have the same
	 * frame count and every frame the same slice count.
	 */
	public ArrayList<FNTDtrackSpot> trackspots[][][];

	/**
	 * Row indices into the property table built by PropertiesUnit, matched by position with
	 * COLUMN_NAMES; the *_NO columns hold 1-based numbers.
	 */
	public static final int CHANNEL_NO = 0;
	public static final int FRAME_NO = 1;
	public static final int SLICE_NO = 2;
	public static final int TRACK_NO = 3;
	public static final int TRACKSPOT_NO = 4;
	public static final int BELOW_DIST = 5;
	public static final int FILTERED_TRACK = 6;
	public static final int VALID_TRACK = 7;
	public static final int X = 8;
	public static final int Y = 9;
	public static final int AREA = 10;


	public static final int M0 = 11;
	public static final int M2 = 12;
	public static final int NP = 13;

	public static final int N_PIXELS_X = 14;
	public static final int N_PIXELS_Y = 15;
	public static final int N_CHANNELS = 16;
	public static final int N_FRAMES = 17;
	public static final int N_SLICES = 18;
	public static final int FIRST_SLICE_NO = 19;
	public static final int NCOLS_GENERAL = 20;

	/**
	 * SUM shares index 20 with NCOLS_GENERAL; the intensity, moment and Gaussian columns run from
	 * 20 to 36, which fills the NCOLS_TOTAL rows.
	 */
	public static final int SUM = 20;
	public static final int MAX = 21;
	public static final int CENTER = 22;
	public static final int MIN = 23;
	public static final int X0 = 24;
	public static final int Y0 = 25;
	public static final int WX = 26;
	public static final int WY = 27;
	public static final int COVXY = 28;

	public static final int GAUSS_VOL = 29;
	public static final int GAUSS_X0 = 30;
	public static final int GAUSS_Y0 = 31;
	public static final int GAUSS_WX = 32;
	public static final int GAUSS_WY = 33;
	public static final int GAUSS_OFFSET = 34;
	public static final int GAUSS_AMP = 35;
	public static final int GAUSS_VOLOFF = 36;

	public static final int NCOLS_TOTAL = 37;

	public static final int NCOLS_IMAGE_RELATED = 17;
	public static final String[] COLUMN_NAMES = {
		"channel.no",
		"frame.no",
		"slice.no",
		"track.no",
		"trackspot.no",
		"below.crit.dist",
		"track.filtered",
		"valid.track",
		"x.px",
		"y.px",
		"area",
		"m0",
		"m2",
		"np",
		"n.pixel.x",
		"n.pixel.y",
		"n.channels",
		"n.frames",
		"n.slices",
		"first.slice.no",
		"sum",
		"max",
		"center",
		"min",
		"x0",
		"y0",
		"wx",
		"wy",
		"covxy",
	        "Gauss.vol",
	        "Gauss.x0",
	        "Gauss.y0",
	        "Gauss.wx",
	        "Gauss.wy",
	        "Gauss.offset",
	        "Gauss.amp",
	        "Gauss.voloff"
	};
	/**
	 * Written into all six fitted parameters when the least-squares fit throws.
	 */
	public static final double GAUSS_FIT_FAILED = -1;

	public FNTDtrackSpots() {
		this.trackspots = null;
	}

	@SuppressWarnings("unchecked")
	public FNTDtrackSpots(FNTDtrackSpots ft) {
		// Creates new lists holding the same FNTDtrackSpot objects, so changing a spot through
		// either instance changes it for both.
		this.trackspots = new ArrayList[ft.getNChannels()][ft.getNFrames()][ft.getNSlices()];

		for (int channelIdx = 0; channelIdx < ft.getNChannels(); channelIdx++)
			for (int frameIdx = 0; frameIdx < ft.getNFrames(); frameIdx++)
				for (int sliceIdx = 0; sliceIdx < ft.getNSlices(); sliceIdx++) {
					this.trackspots[channelIdx][frameIdx][sliceIdx] = new ArrayList<FNTDtrackSpot>();
					for (int l = 0; l < ft.trackspots[channelIdx][frameIdx][sliceIdx].size(); l++)
						this.trackspots[channelIdx][frameIdx][sliceIdx].add(ft.trackspots[channelIdx][frameIdx][sliceIdx].get(l));
				}
	}

	@SuppressWarnings("unchecked")
	public FNTDtrackSpots(MyFrame[][][] myFrames, FNTDoptions options) {

		// Sizes come from the first channel and first frame, so myFrames must be rectangular and
		// have at least one channel and frame.
		int nChannels = myFrames.length;
		int nFrames = myFrames[0].length;
		int nSlices = myFrames[0][0].length;

		this.trackspots = new ArrayList[nChannels][nFrames][nSlices];

		for (int channelIdx = 0; channelIdx < nChannels; channelIdx++)
			for (int frameIdx = 0; frameIdx < nFrames; frameIdx++)
				for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
					this.trackspots[channelIdx][frameIdx][sliceIdx] = new ArrayList<FNTDtrackSpot>();

					// Spot indices restart at 0 in each slice and follow the order of
					// getParticles.
					int trackspotIdx = 0;
					for (Particle p : myFrames[channelIdx][frameIdx][sliceIdx].getParticles()) {
						this.trackspots[channelIdx][frameIdx][sliceIdx].add(new FNTDtrackSpot(p));
						int lastIdx = this.trackspots[channelIdx][frameIdx][sliceIdx].size() - 1;
						this.trackspots[channelIdx][frameIdx][sliceIdx].get(lastIdx).setIndex(channelIdx, frameIdx, sliceIdx, trackspotIdx++);
					}

					// Runs per slice right after that slice is filled, so every spot from
					// detections gets a YES or NO critical-distance flag.
					findBelowCriticalDistance(channelIdx, frameIdx, sliceIdx, options.processingOptions.criticalDistance);
				}
	}

	@SuppressWarnings("unchecked")
	public FNTDtrackSpots(TrackspotResults ts) {
		int nChannels = ts.getNChannels();
		int nFrames = ts.getNFrames();
		int nSlices = ts.getNSlices();

		this.trackspots = new ArrayList[nChannels][nFrames][nSlices];

		for (int channelIdx = 0; channelIdx < nChannels; channelIdx++)
			for (int frameIdx = 0; frameIdx < nFrames; frameIdx++)
				for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
					this.trackspots[channelIdx][frameIdx][sliceIdx] = new ArrayList<FNTDtrackSpot>();

					// The table stores 1-based channel, frame, slice and spot numbers, and the -1
					// in the loop below turns them back into 0-based indices; trackNo is kept
					// unchanged.
					int channelNo[] = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(CHANNEL_NO, channelIdx, frameIdx, sliceIdx));
					int frameNo[] = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(FRAME_NO, channelIdx, frameIdx, sliceIdx));
					int sliceNo[] = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(SLICE_NO, channelIdx, frameIdx, sliceIdx));
					int trackSpotNo[] = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TRACKSPOT_NO, channelIdx, frameIdx, sliceIdx));
					int trackNo[] = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TRACK_NO, channelIdx, frameIdx, sliceIdx));
					int belowCriticalDistance[] = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(BELOW_DIST, channelIdx, frameIdx, sliceIdx));
					int filteredTrack[] = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(FILTERED_TRACK, channelIdx, frameIdx, sliceIdx));
					double x[] = ts.getColumnForChannelFrameSlice(X, channelIdx, frameIdx, sliceIdx);
					double y[] = ts.getColumnForChannelFrameSlice(Y, channelIdx, frameIdx, sliceIdx);
					double m0[] = ts.getColumnForChannelFrameSlice(M0, channelIdx, frameIdx, sliceIdx);
					double m2[] = ts.getColumnForChannelFrameSlice(M2, channelIdx, frameIdx, sliceIdx);
					double np[] = ts.getColumnForChannelFrameSlice(NP, channelIdx, frameIdx, sliceIdx);

					// ly, m1, m3 and m4 refer to this same array, so every spot rebuilt from a
					// table gets zero for those five values.
					double lx[] = new double[x.length];
					double ly[] = lx;
					double m1[] = lx;
					double m3[] = lx;
					double m4[] = lx;

					for (int l = 0; l < trackSpotNo.length; l++)
						this.trackspots[channelIdx][frameIdx][sliceIdx].add(new FNTDtrackSpot(channelNo[l] - 1, frameNo[l] - 1,
						        sliceNo[l] - 1, trackSpotNo[l] - 1, trackNo[l], belowCriticalDistance[l], filteredTrack[l],
						        x[l], y[l], lx[l], ly[l], m0[l], m1[l], m2[l], m3[l], m4[l], np[l]));
				}

	}

	/**
	 * Needs the track numbers already set on the spots; each spot's filteredTrack is then changed
	 * in place for every channel and frame.
	 */
	public void findFilteredTracks(FNTDoptions options) {
		for (int channelIdx = 0; channelIdx < this.getNChannels(); channelIdx++)
			for (int frameIdx = 0; frameIdx < this.getNFrames(); frameIdx++) {
				findFilteredTracks(channelIdx, frameIdx, options.processingOptions.minNoTrackspots,
				        options.processingOptions.minNoSlices);
			}
	}

	/**
	 * Compares every pair once (j < i), so the cost grows with the square of the spot count. With
	 * minDistance 2 the threshold is 4, and two spots 1.5 apart (squared 2.25) are both flagged. A
	 * slice with a single spot never enters the loop and gets NO.
	 */
	private void findBelowCriticalDistance(int channelIdx, int frameIdx, int sliceIdx, double minDistance) {

		if (arrayInitilized() && memberInitilized(channelIdx, frameIdx, sliceIdx) && withinBounds(channelIdx, frameIdx, sliceIdx)) {

			ArrayList<FNTDtrackSpot> p = this.trackspots[channelIdx][frameIdx][sliceIdx];
			boolean res[] = new boolean[p.size()];

			// Comparing squared distances avoids a square root per pair.
			double minDistanceSq = minDistance * minDistance;
			for (int i = 1; i < p.size(); i++) {
				FNTDtrackSpot pp = p.get(i);
				for (int j = 0; j < i; j++) {
					boolean below = pp.distanceSq(p.get(j)) < minDistanceSq;
					// The OR lets one close neighbour flag a spot for good, whatever order later
					// pairs come in.
					res[j] = res[j] || below;
					res[i] = res[i] || below;
				}
			}

			for (int i = 0; i < p.size(); i++) {
				if (res[i])
					this.trackspots[channelIdx][frameIdx][sliceIdx].get(i).belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES;
				else
					this.trackspots[channelIdx][frameIdx][sliceIdx].get(i).belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO;
			}
		}
	}

	/**
	 * tracks and trackNos come from two separate toTracks calls that walk the spots in the same
	 * order, so a track number's position in trackNos is also its position in tracks.
	 */
	private void findFilteredTracks(int channelIdx, int frameIdx, int minNoTrackspots, int minNoSlices) {

		ArrayList<FNTDtrack> tracks = this.getTracks(channelIdx, frameIdx);
		ArrayList<Integer> trackNos = this.getTrackNos(channelIdx, frameIdx);

		for (int sliceIdx = 0; sliceIdx < this.getNSlices(); sliceIdx++) {
			ArrayList<FNTDtrackSpot> curTrackspots = this.getTrackSpots(channelIdx, frameIdx, sliceIdx);
			for (FNTDtrackSpot trackSpot : curTrackspots) {
				if (trackSpot.trackNo > 0) {
					int trackIdx = trackNos.indexOf(trackSpot.trackNo);
					int noSlices = tracks.get(trackIdx).getNoSlices();
					int noTrackspots = tracks.get(trackIdx).getNoTrackspots();

					// The penalties add up and rely on filteredTrack's earlier value. A track that
					// fails both minimums gains 6, and one that passes both has the value replaced
					// by FILTERED_TRACK_NO.
					if (noSlices < minNoSlices)
						trackSpot.filteredTrack += 2;
					if (noTrackspots < minNoTrackspots)
						trackSpot.filteredTrack += 4;

					if (noTrackspots >= minNoTrackspots && noSlices >= minNoSlices)
						trackSpot.filteredTrack = FNTDtrackSpot.FILTERED_TRACK_NO;

				} else {
					// Spots with track number 0 or below belong to no track.
					trackSpot.filteredTrack = FNTDtrackSpot.FILTERED_TRACK_NOT_APPLICABLE;
				}
			}
		}
	}

	// Helper functions

	private boolean arrayInitilized() {
		return this.trackspots != null;
	}

	/**
	 * Checks bounds first so that an out-of-range index returns false instead of throwing.
	 */
	private boolean memberInitilized(int channelIdx, int frameIdx, int sliceIdx) {
		if (this.withinBounds(channelIdx, frameIdx, sliceIdx))
			return this.trackspots[channelIdx][frameIdx][sliceIdx] != null;
		return false;
	}

	private boolean withinBounds(int channelIdx, int frameIdx, int sliceIdx) {
		int nSlices = this.getNSlices();
		int nFrames = this.getNFrames();
		int nChannels = this.getNChannels();

		return sliceIdx >= 0 && sliceIdx < nSlices &&
		        frameIdx >= 0 && frameIdx < nFrames &&
		        channelIdx >= 0 && channelIdx < nChannels;
	}

	// Access

	public int getNTrackSpots() {
		int totalNumberOfTrackSpots = 0;

		if (this.arrayInitilized())
			for (int channelIdx = 0; channelIdx < this.getNChannels(); channelIdx++)
				for (int frameIdx = 0; frameIdx < this.getNFrames(); frameIdx++)
					totalNumberOfTrackSpots += this.getNTrackSpots(channelIdx, frameIdx);

		return totalNumberOfTrackSpots;
	}

	/**
	 * Passes slice 0 to withinBounds only to check the channel and frame, then adds up the list
	 * sizes of every slice.
	 */
	public int getNTrackSpots(int channelIdx, int frameIdx) {
		int numberOfTrackSpots = 0;

		if (this.arrayInitilized() && withinBounds(channelIdx, frameIdx, 0))
			for (int sliceIdx = 0; sliceIdx < this.getNSlices(); sliceIdx++)
				numberOfTrackSpots += this.getNTrackSpots(channelIdx, frameIdx, sliceIdx);

		return numberOfTrackSpots;
	}

	public int getNTrackSpots(int channelIdx, int frameIdx, int sliceIdx) {
		int numberOfTrackSpots = 0;

		if (this.arrayInitilized() && withinBounds(channelIdx, frameIdx, sliceIdx))
			numberOfTrackSpots += this.trackspots[channelIdx][frameIdx][sliceIdx].size();

		return numberOfTrackSpots;
	}

	/**
	 * Returns 0 before any array is set. Once set, it reads trackspots[0][0], which needs at least
	 * one channel and one frame.
	 */
	public int getNSlices() {
		if (this.arrayInitilized())
			return this.trackspots[0][0].length;
		return 0;
	}

	public int getNFrames() {
		if (this.arrayInitilized())
			return this.trackspots[0].length;
		else
			return 0;
	}

	public int getNChannels() {
		if (this.arrayInitilized())
			return this.trackspots.length;
		else
			return 0;
	}

	/**
	 * Returns null, not an empty list, for an unset array or an out-of-range index.
	 */
	private ArrayList<FNTDtrackSpot> getTrackSpots(int channelIdx, int frameIdx, int sliceIdx) {
		if (this.arrayInitilized() && this.withinBounds(channelIdx, frameIdx, sliceIdx))
			return this.trackspots[channelIdx][frameIdx][sliceIdx];
		else
			return null;
	}

	/**
	 * Pairs each track with its number, at the same position in both lists, so callers can find a
	 * track by number with indexOf.
	 */
	private class TrackReturnValues {

		ArrayList<FNTDtrack> tracks;
		ArrayList<Integer> trackNos;

		TrackReturnValues() {
			this.tracks = new ArrayList<FNTDtrack>();
			this.trackNos = new ArrayList<Integer>();
		}
	}

	/**
	 * Walks every slice of one channel and frame, and the order in which track numbers first
	 * appear sets the list order. Each matching spot is added to its track, so a track collects
	 * spots across slices. Spots with track number 0 or below are skipped.
	 */
	private TrackReturnValues toTracks(int channelIdx, int frameIdx) {
		TrackReturnValues trv = new TrackReturnValues();

		for (int sliceIdx = 0; sliceIdx < this.getNSlices(); sliceIdx++) {
			for (FNTDtrackSpot p : this.trackspots[channelIdx][frameIdx][sliceIdx]) {
				if (p.trackNo > 0) {
					if (!trv.trackNos.contains(p.trackNo)) {
						trv.trackNos.add(p.trackNo);
						trv.tracks.add(new FNTDtrack(p.trackNo));
					}
					// indexOf uses Integer equality, so the autoboxed trackNo finds the entry
					// added above.
					trv.tracks.get(trv.trackNos.indexOf(p.trackNo)).addParticle(p);
				}
			}
		}
		return trv;
	}

	/**
	 * Rebuilds the tracks from the spots on each call. Later changes to the spots are not seen by
	 * tracks returned earlier.
	 */
	public ArrayList<FNTDtrack> getTracks(int channelIdx, int frameIdx) {

		TrackReturnValues trv = this.toTracks(channelIdx, frameIdx);
		return trv.tracks;
	}

	public int getNTracks() {
		int totalNumberOfTracks = 0;

		if (this.arrayInitilized())
			for (int channelIdx = 0; channelIdx < this.getNChannels(); channelIdx++)
				for (int frameIdx = 0; frameIdx < this.getNFrames(); frameIdx++)
					totalNumberOfTracks += this.getNTracks(channelIdx, frameIdx);

		return totalNumberOfTracks;
	}

	public int getNTracks(int channelIdx, int frameIdx) {

		TrackReturnValues trv = this.toTracks(channelIdx, frameIdx);
		return trv.tracks.size();
	}

	public ArrayList<Integer> getTrackNos(int channelIdx, int frameIdx) {
		TrackReturnValues trv = this.toTracks(channelIdx, frameIdx);
		return trv.trackNos;
	}

	/**
	 * Returns raw ArrayLists with the same channel, frame and slice shape as trackspots, or null
	 * when nothing is set.
	 */
	public ArrayList[][][] toROIs(double radius) {
		if (!this.arrayInitilized())
			return null;
		else {
			int nSlices = this.getNSlices();
			int nFrames = this.getNFrames();
			int nChannels = this.getNChannels();
			ArrayList[][][] rois = new ArrayList[nChannels][nFrames][nSlices];
			for (int channelIdx = 0; channelIdx < nChannels; channelIdx++)
				for (int frameIdx = 0; frameIdx < nFrames; frameIdx++)
					for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++)
						rois[channelIdx][frameIdx][sliceIdx] = this.toROIs(channelIdx, frameIdx, sliceIdx, radius);
			return rois;
		}
	}

	/**
	 * Gives exactly one ROI per spot, in spot order, so PropertiesUnit can match ROI l with spot
	 * l. With radius 3, a spot at (10,20) gets a 6×6 oval whose corner is at (7,17).
	 */
	public ArrayList<Roi> toROIs(int channelIdx, int frameIdx, int sliceIdx, double radius) {
		ArrayList<Roi> rois = new ArrayList<Roi>();

		if (this.arrayInitilized() && this.withinBounds(channelIdx, frameIdx, sliceIdx)) {
			ArrayList<FNTDtrackSpot> pp = this.getTrackSpots(channelIdx, frameIdx, sliceIdx);

			for (int n = 0; n < pp.size(); n++) {

				FNTDtrackSpot p = pp.get(n);

				double x = p.iX;
				double y = p.iY;

				// The list needs the dummy so that indices stay aligned. A spot with either
				// coordinate exactly 0 counts as having no position.
				if (x != 0 && y != 0)
					rois.add(new OvalRoi(x - radius, y - radius, 2.0D * radius, 2.0D * radius));
				else
					// Dummy ROI for trackspots without a position.
					rois.add(new OvalRoi(0, 0, 0, 0));

			}
		}

		return rois;
	}

	/**
	 * Computes the property table for one channel, frame and slice. It must get a latch through
	 * setLatch before run, and its result is read after the latch reaches zero.
	 */
	public class PropertiesUnit implements Runnable {

		private final int channelIdx;
		private final int frameIdx;
		private final int sliceIdx;
		private final FNTDtrackSpots ft;
		private final FNTDoptions fo;
		private ImageProcessor ip = null;
		private final boolean doGaussFits;
		private final boolean gaussWithOffset;
		private CountDownLatch latch;
		/**
		 * Column-major: the first index is a property constant and the second is the spot's index
		 * within the slice.
		 */
		double curProperties[][] = null;

		public PropertiesUnit(int orgChannelIdx, int orgFrameIdx, int orgSliceIdx,
		        ImageProcessor orgIp, FNTDtrackSpots orgFt, FNTDoptions orgFo,
		        boolean orgDoGaussFits, boolean orgGaussWithOffset) {

			this.channelIdx = orgChannelIdx;
			this.frameIdx = orgFrameIdx;
			this.sliceIdx = orgSliceIdx;
			// Keeps a private duplicate because the caller moves the image's position for the next
			// slice and each unit sets its own ROI.
			if (orgIp != null)
				this.ip = orgIp.duplicate();
			this.ft = orgFt;
			this.fo = orgFo;
			this.doGaussFits = orgDoGaussFits;
			this.gaussWithOffset = orgGaussWithOffset;
			// Sized when the unit is created from the spot count at that moment; run must see the
			// same number of spots.
			this.curProperties = new double[NCOLS_TOTAL][getNTrackSpots(channelIdx, frameIdx, sliceIdx)];
		}

		public double[][] getResultingProperties() {
			return this.curProperties;
		}

		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}

		public void run() {
			try {

				// Set FNTDtrackSpot properties

				int trackIdx = 0;
				ArrayList<FNTDtrackSpot> pp = getTrackSpots(channelIdx, frameIdx, sliceIdx);
				for (int l = 0; l < pp.size(); l++) {
					FNTDtrackSpot p = pp.get(l);
					// Stored 1-based, matching the stored table that the TrackspotResults
					// constructor reads back.
					this.curProperties[CHANNEL_NO][trackIdx] = p.channelIdx + 1;
					this.curProperties[FRAME_NO][trackIdx] = p.frameIdx + 1;
					this.curProperties[SLICE_NO][trackIdx] = p.sliceIdx + 1;
					this.curProperties[TRACK_NO][trackIdx] = p.trackNo;
					this.curProperties[TRACKSPOT_NO][trackIdx] = p.trackSpotIdx + 1;
					this.curProperties[BELOW_DIST][trackIdx] = p.belowCriticalDistance;
					this.curProperties[FILTERED_TRACK][trackIdx] = p.filteredTrack;
					this.curProperties[VALID_TRACK][trackIdx] = (p.isInValidTrack()) ? 1.0 : 0.0;
					this.curProperties[X][trackIdx] = p.iX;
					this.curProperties[Y][trackIdx] = p.iY;
					this.curProperties[M0][trackIdx] = p.m0;
					this.curProperties[M2][trackIdx] = p.m2;
					this.curProperties[NP][trackIdx] = p.nonParticleDiscriminationScore;
					this.curProperties[N_CHANNELS][trackIdx] = getNChannels();
					this.curProperties[N_FRAMES][trackIdx] = getNFrames();
					this.curProperties[N_SLICES][trackIdx] = getNSlices();
					// Records 2 when the first slice is removed in processing, otherwise 1.
					this.curProperties[FIRST_SLICE_NO][trackIdx] = (fo.processingOptions.removeFirstSlice) ? 2.0 : 1.0;
					trackIdx++;
				}

				// Set intensity statistics

				if (ip != null) {

					trackIdx = 0;

					// Builds one ROI per spot, so trackIdx here and in the loop above refer to the
					// same spot.
					ArrayList<Roi> rois = toROIs(channelIdx, frameIdx, sliceIdx, fo.processingOptions.evaluationRadius);

					int nFits = 0;
					int nFitFails = 0;

					if (!rois.isEmpty())
						for (int l = 0; l < rois.size(); l++) {

							Roi roi = rois.get(l);
							ip.setRoi(roi);

							// These store the width and height of the whole image processor, not
							// of the ROI.
							this.curProperties[N_PIXELS_X][trackIdx] = ip.getWidth();
							this.curProperties[N_PIXELS_Y][trackIdx] = ip.getHeight();

							ImageStatistics imageStatistics = ip.getStatistics();

							// ImageStatistics gives the mean over the ROI, which is multiplied by
							// the area below to give the intensity sum.
							this.curProperties[SUM][trackIdx] = imageStatistics.mean;
							this.curProperties[MAX][trackIdx] = imageStatistics.max;
							this.curProperties[MIN][trackIdx] = imageStatistics.min;

							Rectangle r = roi.getBounds();
							// Samples the pixel at the rounded centre of the ROI's bounding box.
							int[] center = {(int) Math.round(r.getCenterX()), (int) Math.round(r.getCenterY())};
							this.curProperties[CENTER][trackIdx] = ip.getPixelValue(center[0], center[1]);

							this.curProperties[AREA][trackIdx] = imageStatistics.area;

							this.curProperties[SUM][trackIdx] *= this.curProperties[AREA][trackIdx];

							// Compute intensity center,  weighted standard deviations and covariance paramaters

							ImageProcessor mask = roi.getMask();

							ArrayList<Double> xFitList = new ArrayList<Double>();
							ArrayList<Double> yFitList = new ArrayList<Double>();
							ArrayList<Double> valueFitList = new ArrayList<Double>();

							double M00 = 0.0;
							double M10 = 0.0;
							double M01 = 0.0;
							double m11 = 0.0;
							double m20 = 0.0;
							double m02 = 0.0;

							// Keeps only pixels inside the ROI mask and inside the image, so ROIs
							// that cross the image edge use only their pixels within the image.
							for (int m = 0; m < r.height; m++)
								for (int n = 0; n < r.width; n++)
									if (mask.getPixel(m, n) != 0)
										if (m + r.x >= 0 && m + r.x < ip.getWidth() && n + r.y >= 0 && n + r.y < ip.getHeight()) {
											xFitList.add((double) (m + r.x));
											yFitList.add((double) (n + r.y));
											valueFitList.add((double) ip.getPixelValue(m + r.x, n + r.y));
											int idx = valueFitList.size() - 1;
											M00 += valueFitList.get(idx);
											M10 += xFitList.get(idx) * valueFitList.get(idx);
											M01 += yFitList.get(idx) * valueFitList.get(idx);
										}

							// Turns the sums into the intensity-weighted centroid. Two pixels at
							// x=1 (value 1) and x=3 (value 3) give M00=4 and M10=(1+9)/4=2.5. If
							// every value is zero, this is 0/0 and the result is NaN.
							M10 /= M00;
							M01 /= M00;

							this.curProperties[X0][trackIdx] = M10;
							this.curProperties[Y0][trackIdx] = M01;

							// Central second moments about the centroid. For the example above,
							// m20=(2.25·1+0.25·3)/4=0.75, so WX=√0.75≈0.87.
							for (int m = 0; m < xFitList.size(); m++) {
								m11 += (xFitList.get(m) - M10) * (yFitList.get(m) - M01) * valueFitList.get(m);
								m20 += (xFitList.get(m) - M10) * (xFitList.get(m) - M10) * valueFitList.get(m);
								m02 += (yFitList.get(m) - M01) * (yFitList.get(m) - M01) * valueFitList.get(m);
							}

							m20 /= M00;
							m02 /= M00;
							m11 /= M00;

							this.curProperties[WX][trackIdx] = Math.sqrt(m20);
							this.curProperties[WY][trackIdx] = Math.sqrt(m02);
							// The covariance itself, negative where y falls as x rises.
							this.curProperties[COVXY][trackIdx] = m11;

							// Six points match the six unknowns (amplitude, x0, y0, two widths and
							// offset).
							if (xFitList.size() >= 6 && doGaussFits) { // At least more equations than variables are necessary to fit a 2D Gaussian.
								boolean gauss1D = false;

								if (gauss1D) {
									Gauss1Dfit gauss1Dfit = new Gauss1Dfit(xFitList, yFitList, this.curProperties[X0][trackIdx],
									        this.curProperties[Y0][trackIdx], valueFitList,
									        this.gaussWithOffset);

									double sigma_approx = Math.sqrt(this.curProperties[WX][trackIdx] * this.curProperties[WY][trackIdx]);
									double amp_approx = this.curProperties[MAX][trackIdx];
									gauss1Dfit.doFit(amp_approx, sigma_approx, 0);

									this.curProperties[GAUSS_VOL][trackIdx] = gauss1Dfit.vol;
									this.curProperties[GAUSS_X0][trackIdx] = gauss1Dfit.x0;
									this.curProperties[GAUSS_Y0][trackIdx] = gauss1Dfit.y0;
									this.curProperties[GAUSS_WX][trackIdx] = gauss1Dfit.sigmaX;
									this.curProperties[GAUSS_WY][trackIdx] = gauss1Dfit.sigmaY;
									this.curProperties[GAUSS_OFFSET][trackIdx] = gauss1Dfit.offset;
									this.curProperties[GAUSS_AMP][trackIdx] = gauss1Dfit.amp;
									this.curProperties[GAUSS_VOLOFF][trackIdx] = this.curProperties[GAUSS_OFFSET][trackIdx] * this.curProperties[AREA][trackIdx];
								} else {
									// Starts from the moment estimates above (peak value,
									// centroid, weighted widths, zero offset) and collects the
									// ROI's pixels into plain arrays for the fit.
									RealVector bestParam = null;

									double[] x = new double[xFitList.size()];
									double[] y = new double[yFitList.size()];
									double[] value = new double[valueFitList.size()];

									for (int i = 0; i < x.length; i++) {
										x[i] = xFitList.get(i);
										y[i] = yFitList.get(i);
										value[i] = valueFitList.get(i);
									}

									int[] optimParam = {1000, 1000};

									double[] initParams = new double[6];
									initParams[0] = this.curProperties[MAX][trackIdx]; // Amplitude
									initParams[1] = this.curProperties[X0][trackIdx]; // x0
									initParams[2] = this.curProperties[Y0][trackIdx]; // y0
									initParams[3] = this.curProperties[WX][trackIdx]; // sigmaX
									initParams[4] = this.curProperties[WY][trackIdx]; // sigmaY
									initParams[5] = 0.0; // offset

									TwoDGaussian tdg = new TwoDGaussian(x, y, value, initParams, optimParam, this.gaussWithOffset);

									try {

										// Only MaxCountExceededException and ConvergenceException
										// are caught here; any other exception leaves run through
										// the finally block.
										LeastSquaresOptimizer.Optimum opt = tdg.doFit();

										bestParam = opt.getPoint();
									} catch (MaxCountExceededException | ConvergenceException e) {
										// On failure all six parameters become GAUSS_FIT_FAILED,
										// and the derived columns below are still computed from
										// them.
										bestParam = new ArrayRealVector(6);

										bestParam.setEntry(0, GAUSS_FIT_FAILED);
										bestParam.setEntry(1, GAUSS_FIT_FAILED);
										bestParam.setEntry(2, GAUSS_FIT_FAILED);
										bestParam.setEntry(3, GAUSS_FIT_FAILED);
										bestParam.setEntry(4, GAUSS_FIT_FAILED);
										bestParam.setEntry(5, GAUSS_FIT_FAILED);
									}

									// Entry 0 is stored as the volume, and the amplitude is
									// derived as vol/(2π·wx·wy). With vol=100, wx=2 and wy=1 this
									// gives 100/(4π)≈7.96. After a failed fit, the widths become
									// |−1|=1 and the amplitude is −1/(2π)≈−0.159.
									this.curProperties[GAUSS_VOL][trackIdx] = bestParam.getEntry(0);
									this.curProperties[GAUSS_X0][trackIdx] = bestParam.getEntry(1);
									this.curProperties[GAUSS_Y0][trackIdx] = bestParam.getEntry(2);
									// The absolute value is taken because the fit may return
									// negative widths, and the amplitude below divides by these
									// widths.
									this.curProperties[GAUSS_WX][trackIdx] = Math.abs(bestParam.getEntry(3));
									this.curProperties[GAUSS_WY][trackIdx] = Math.abs(bestParam.getEntry(4));
									this.curProperties[GAUSS_OFFSET][trackIdx] = bestParam.getEntry(5);
									// AMP is renormalized!
									this.curProperties[GAUSS_AMP][trackIdx] = this.curProperties[GAUSS_VOL][trackIdx] / (2.0 * Math.PI
									        * this.curProperties[GAUSS_WX][trackIdx] * this.curProperties[GAUSS_WY][trackIdx]);
									// Offset times ROI area, the offset's share of the integrated
									// intensity.
									this.curProperties[GAUSS_VOLOFF][trackIdx] = this.curProperties[GAUSS_OFFSET][trackIdx] * this.curProperties[AREA][trackIdx];
								}
							} else { // no Gauss fit requested or too few points
								// Zeros mean no fit was run. A failed fit instead writes the −1
								// values.
								this.curProperties[GAUSS_VOL][trackIdx] = 0.0;
								this.curProperties[GAUSS_X0][trackIdx] = 0.0;
								this.curProperties[GAUSS_Y0][trackIdx] = 0.0;
								this.curProperties[GAUSS_WX][trackIdx] = 0.0;
								this.curProperties[GAUSS_WY][trackIdx] = 0.0;
								this.curProperties[GAUSS_OFFSET][trackIdx] = 0.0;
								this.curProperties[GAUSS_AMP][trackIdx] = 0.0;
								this.curProperties[GAUSS_VOLOFF][trackIdx] = 0.0;
							}

							trackIdx++;
						}

					// Both counters start at 0 and are never changed in this method.
					if (nFits > 0) {
						if (nFitFails > 0)
							FNTDoutput.warning("Warning: " + nFitFails + " out of " + nFits + " Gaussian fit failed for frame.");
					}

				}

				FNTDoutput.message("Properties done for (C " + (this.channelIdx + 1) + " | F " + (this.frameIdx + 1) + " | S " + (this.sliceIdx + 1) + ").",
				        2);
			} finally {
				// Every unit must reach this countDown exactly once, also when it throws, because
				// getProperties waits for the latch to reach zero before it reads any result.
				this.latch.countDown();
			}
		}

	}

	/**
	 * Returns a table with NCOLS_TOTAL rows and one column per spot across all slices, or null
	 * when nothing is set. It blocks until every unit has finished, so the current thread can be
	 * interrupted while it waits.
	 */
	public double[][] getProperties(FNTDoptions options, ImagePlus img, boolean doGaussFits, boolean gaussWithOffset) throws InterruptedException {

		double properties[][] = null;

		if (this.arrayInitilized()) {

			int nFrames = this.getNFrames();
			int nChannels = this.getNChannels();
			int nSlices = this.getNSlices();
			int totalSlices = nFrames * nChannels * nSlices;
			// One entry per unit, in channel, frame, slice order; the merge below depends on that
			// order.
			double[][][] allResultingProperties = new double[nFrames * nChannels * nSlices][][];

			boolean parallel = true;

			if (parallel) {
				// Leaves one core free where possible. On a single-core machine the max keeps the
				// pool at one thread.
				ExecutorService exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

				// Counts one per slice unit, and each unit's run counts it down once in its
				// finally block.
				CountDownLatch latch = new CountDownLatch(totalSlices);
				PropertiesUnit[] runnables = new PropertiesUnit[totalSlices];
				int r_index = 0;
				for (int channelIdx = 0; channelIdx < nChannels; channelIdx++)
					for (int frameIdx = 0; frameIdx < nFrames; frameIdx++)
						for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
							ImageProcessor ip = null;
							if (img != null) {
								// ImagePlus.setPosition takes channel, slice, frame, unlike the
								// channel, frame, slice order of the loops. Units are created on
								// this thread only, because the position is shared image state.
								img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
								ip = img.getProcessor();
							}
							runnables[r_index++] = new PropertiesUnit(channelIdx, frameIdx, sliceIdx, ip, this, options, doGaussFits, gaussWithOffset);
						}

				FNTDoutput fp = new FNTDoutput();
				// The progress thread watches the same latch to report how many units are done.
				fp.startProgressThread(latch, totalSlices);

				for (PropertiesUnit r : runnables) {
					r.setLatch(latch);
					exec.execute(r);
				}

				// Waiting here ensures every curProperties array is complete before it is read
				// below.
				latch.await();
				exec.shutdown();
				fp.stopProgressThread();

				// The loops repeat the order used at creation, so runnables[r_index] lines up with
				// allResultingProperties[r_index].
				r_index = 0;
				for (int i = 0; i < nChannels; i++)
					for (int j = 0; j < nFrames; j++)
						for (int k = 0; k < nSlices; k++)
							allResultingProperties[r_index] = runnables[r_index++].getResultingProperties();
			} else {
				int r_index = 0;
				for (int channelIdx = 0; channelIdx < nChannels; channelIdx++)
					for (int frameIdx = 0; frameIdx < nFrames; frameIdx++)
						for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
							// Runs one unit at a time and waits on a latch of one before the next.
							Executor exec = Executors.newSingleThreadExecutor();
							ImageProcessor ip = null;
							if (img != null) {
								img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
								ip = img.getProcessor();
							}
							PropertiesUnit runnable = new PropertiesUnit(channelIdx, frameIdx, sliceIdx, ip, this, options, doGaussFits,
							        gaussWithOffset);

							CountDownLatch latch = new CountDownLatch(1);
							runnable.setLatch(latch);

							exec.execute(runnable);
							latch.await();

							allResultingProperties[r_index++] = runnable.getResultingProperties();
						}
			}

			int[] arrayLengths = new int[allResultingProperties.length];
			int totalLength = 0;
			for (int i = 0; i < allResultingProperties.length; i++) {
				// Row 0's length is that slice's spot count, and the code expects every row to
				// have the same length.
				arrayLengths[i] = allResultingProperties[i][0].length;
				totalLength += arrayLengths[i];
			}
			// Rows are taken from the first unit, NCOLS_TOTAL in every case. For two slices with 3
			// and 5 spots the result is 37×8, and the second slice starts at column 3.
			properties = new double[allResultingProperties[0].length][totalLength];
			int arrayIdx = 0;
			for (int i = 0; i < allResultingProperties.length; i++) {
				// Copies the block of columns for each slice to the next free column offset, in
				// channel, frame, slice order.
				ArrayCalc.copy2DArrayByRow(allResultingProperties[i], 0, arrayLengths[i], properties, arrayIdx);
				arrayIdx += arrayLengths[i];
			}
		}

		return properties;
	}

}
