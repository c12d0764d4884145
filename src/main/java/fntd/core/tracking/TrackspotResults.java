package fntd.core.tracking;

import Commons.ArrayCalc;
import Commons.ArrayCasting;
import Commons.ArrayIndexing;

import fntd.core.options.FNTDoptions;
import fntd.core.options.ProcessingOptions;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * This class contains a thin wrapper around results of the trackspot calculations. It contains 
 * a 2D array with all columns of the trackspots. The getter functions return subparts of the original
 * arrays.
 * 
 * It is also possible to 'filter' the results, which keeps only the available trackspots and,
 * for Gaussian amplitude methods, only those with a successful fit.
 */
public class TrackspotResults implements Serializable{
	
	/* Copied images
	 	column index 0..19	: general
	 	20..36			: FNTDtrackSpots.COLUMN_NAMES write_to_column indices
	 */
	public static final int IMAGE_IMG = 0;	 	/*< index of the original image */
	public static final int IMAGE_NIMG = 1;	 	/*< index of the normalized (processed) image */
	public static final int IMAGE_BIMG = 2;		/*< index of the background image */
	public static final int NO_IMAGES = 3;
	
	public final static String[] IMAGE_COLUMN_SUFFIX = {
			"total",
			"net",
			"bkg",
	};
	
	public final static int NCOLS_OFFSET_IMG = 20;
	public final static int NCOLS_OFFSET_NIMG = 37;
	public final static int NCOLS_OFFSET_BIMG = 54;

	
	/* Derived properties */
	public final static int NCOLS_OFFSET_DERIVED = 71;
	
	public final static int X_C = NCOLS_OFFSET_DERIVED; /*< X coordinate of center of spot */
	public final static int Y_C = X_C + 1; /*< Y coordinate of center of spot */
	public final static int AMPLITUDE = X_C + 2; /* 73 */
	public final static int AMPLITUDE_TOTAL = X_C + 3; /* 74 */
	public final static int AMPLITUDE_METHOD = X_C + 4; /* 75 */
	public final static int BACKGROUND = X_C + 5; /* 76 */
	public final static int WIDTH = X_C + 6; /*< Width of spot */ /* 77 */
	public final static int SPH_ABBERATION_CORR_FACTOR = X_C + 7; /*< Spherical aberration correction factor */ /* 78 */
	public final static int SPH_ABBERATION_LOWER_LIMIT = X_C + 8; /*< Processed image value for lower limit */ /* 79 */
	public final static int SPH_ABBERATION_UPPER_LIMIT = X_C + 9; /*< Processed image value for upper limit */ /* 80 */
	public final static int NCOLS_DERIVED = 10;
	public final static int NCOLS = NCOLS_OFFSET_DERIVED + NCOLS_DERIVED; /*< Number of columns in trackspot table */
	
	public final static String[] deriveColumnNames = {
						"x.center.px",
						"y.center.px",
						"amplitude",
						"amplitude.total",
						"amplitude.method",
						"background",
						"width",
						"sph.abb.corr.factor", /*< Spherical aberration correction factor */
						"lower.limit.sph.abb.corr",	/*< Processed image value for lower limit */
						"upper.limit.sph.abb.corr",	/*< Processed image value for upper limit */
						};
	
	/**
	 * Trackspot data are stored as a 2D array: double[column][row] (FIJI/python)
	 * 
	 * The dimensions are [NCOLS][ntrackspots]
	 */
	double[][] properties = null;
	
	/** Returns result table of the trackspots. Currently not that wellformatted, but can 
	 * be used for general display of the results
	 * 
	 * 
	 * @return the Fiji ResultsTable object
	 */
	public ResultsTable getResultsTable() {
		ResultsTable rt = new ResultsTable();

		// properties[0] gives the row count, so an empty table yields an empty ResultsTable.
		for(int rowNo=0; rowNo<properties[0].length; rowNo++) {
			rt.incrementCounter();
			for(int colNo=0; colNo<properties.length; colNo++) {
				switch(colNo){
					case FNTDtrackSpots.TRACK_NO:
						// Track number 0 means no track assigned.
						if(properties[colNo][rowNo] == FNTDtrackSpot.NO_TRACK_ASSIGNED)
							rt.addValue(getColumnName(colNo), "No track assigned");
						else
							rt.addValue(getColumnName(colNo), properties[colNo][rowNo]);
						break;
					case FNTDtrackSpots.BELOW_DIST:
						// The +1 shifts the stored values, starting at -1, onto the label array,
						// so -1 maps to label 0.
						String value = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_LABEL[(int) properties[colNo][rowNo]+1];
						rt.addValue(getColumnName(colNo), value);
						break;
					case FNTDtrackSpots.FILTERED_TRACK:
						value = FNTDtrackSpot.FILTERED_TRACK_DISTANCE_LABEL[(int) properties[colNo][rowNo]];
						rt.addValue(getColumnName(colNo), value);
						break;
					case FNTDtrackSpots.VALID_TRACK:
						// The column must hold 0 or 1; other values fall outside noYes.
						String[] noYes = {"No", "Yes"};
						rt.addValue(getColumnName(colNo), noYes[(int) properties[colNo][rowNo]]);
						break;
					default:
						rt.addValue(getColumnName(colNo), properties[colNo][rowNo]);
				}
			}
		}
		
		return rt;
	}
	
	/**	Copy constructor. If filter is true, only the available trackspots are kept and, for
	 * Gaussian amplitude methods, only those whose fit succeeded (amplitude != -1).
	 * 
	 * @param org		results to copy
	 * @param filter	whether to filter the trackspots
	 */
	public TrackspotResults(TrackspotResults org, boolean filter) {
		if(filter) {
			// The valid-track column holds the available flag as 0/1, which becomes the starting row mask.
			boolean[] validTrackIdx = ArrayCasting.arrayCastToBool(org.properties[FNTDtrackSpots.VALID_TRACK]);
			// Only row 0 is read to get the amplitude method, so the filter needs at least one row
			// and assumes one method for the whole table. Method IDs 2 and 3 are the Gaussian ones
			// here.
			if((org.getColumn(AMPLITUDE_METHOD)[0] == 2) || (org.getColumn(AMPLITUDE_METHOD)[0] == 3)) {
				boolean[] validGaussFit = new boolean[org.getNTrackSpots()];
				for(int i=0; i<validGaussFit.length; i++)
					validGaussFit[i] = org.properties[AMPLITUDE][i] != FNTDtrackSpots.GAUSS_FIT_FAILED;
				// The result is written back into validTrackIdx, so the mask is now available AND
				// fitted.
				ArrayCalc.andArrays(validTrackIdx, validGaussFit, validTrackIdx);
			}
			properties = ArrayIndexing.get2DSubArray(org.properties, validTrackIdx);
		}
		else {
			// This is a deep copy, so changes to this object never reach org.
			properties = new double[org.properties.length][org.properties[0].length];
			ArrayCalc.copy2DArray(org.properties, properties);
		}
	}
	
	/**	Constructor to calculate the trackspot properties and the assigned track properties. 
	 * The properties of the original image are always calculated, those of the processed and
	 * background images only if at least one image is given.
	 * 
	 * Blocks until the computation is finished or cancelled
	 * 
	 * @param ft		FNTDtrackSpots object
	 * @param fo		FNTD options
	 * @param img		original image
	 * @param nimg		normalized image
	 * @param bimg		background image (on the normalised image)
	 * @throws InterruptedException 
	 */
	public TrackspotResults(FNTDtrackSpots ft, FNTDoptions fo, ImagePlus img, ImagePlus nimg, ImagePlus bimg) throws InterruptedException {
		// Passing no image at all is the signal to fill only the general columns 0..19; the image
		// and derived columns then stay 0.
		boolean generalPropertiesOnly = img == null && nimg == null && bimg == null;
		boolean doGaussFits = fo.processingOptions.amplitudeMethod.startsWith("Gauss");
		
		/* Get the track properties */
		double[][][] trackSpotProperties = new double[NO_IMAGES][][];
		if(!generalPropertiesOnly) {
			FNTDoutput.startMessage("Computing trackspot properties...");
			FNTDoutput.message("\n...for original image", 0);
		}
		// The original image is always measured, because its table supplies the general columns
		// and the row count used below.
		trackSpotProperties[IMAGE_IMG] = ft.getProperties(fo, img, doGaussFits, true);
		
		if(!generalPropertiesOnly) {
			FNTDoutput.message("\n\n...for processed image", 0);
			trackSpotProperties[IMAGE_NIMG] = ft.getProperties(fo, nimg, doGaussFits, false);
			FNTDoutput.message("\n\n...for background image", 0);
			// The background image is measured without Gaussian fits, whatever the amplitude
			// method.
			trackSpotProperties[IMAGE_BIMG] = ft.getProperties(fo, bimg, false, false);
			FNTDoutput.finishMessage(false);
		}
		
		/* Initialise results object */
		properties = new double[TrackspotResults.NCOLS][trackSpotProperties[0][0].length];
		
		/* Copy image data to dedicated places depending on generalPropertiesOnly tag */
		copyImageProperties(trackSpotProperties, generalPropertiesOnly);
		
		// With general properties only there are no image columns to derive from, so the derived
		// block stays 0.
		if(generalPropertiesOnly)
			return;
		
		/* Compute derived properties from copied data */
		computeDerivedProperties(fo, trackSpotProperties);
	}
	
	/** Reads the trackspot results from a CSV file (first line holds the column names)
	 * and recomputes the derived properties.
	 * 
	 * @param filename
	 * @param options
	 */
	public TrackspotResults(String filename, FNTDoptions options) {
		File file = new File(filename);
		List<List<String>> rows = new ArrayList<List<String>>();
		Scanner inputStream;
		try {
			inputStream = new Scanner(file);
		
			// A plain comma split. This matches saveToCSV, whose ", " separators and trailing
			// spaces are trimmed by Double.parseDouble.
			while(inputStream.hasNext()){
				String row = inputStream.nextLine();
				String[] values = row.split(",");
				rows.add(Arrays.asList(values));
			}
			inputStream.close();
		}
		catch (FileNotFoundException e) {
			FNTDoutput.error("File not found: " + filename);
		}
		
		/* Get dimensions */
		int nRows = rows.size() - 1; /* Minus one for colnames */
		int nCols = rows.get(0).size();
		// A file with no data row, or a column count other than NCOLS (81), is rejected.
		if((nRows == 0) || (nCols != NCOLS)) {
			FNTDoutput.error(filename + " is not a valid trackspots result file!");
		}
		
		/* Store all properties */
		properties = new double[nCols][nRows];
		for(int i=0; i<nRows; i++) {
			List<String> row = rows.get(i+1); /* First line is colnames */
			for(int j=0; j<nCols; j++)
				properties[j][i] = Double.parseDouble(row.get(j));
		}
		
		/* Re-create track spot images */
		double[][][] trackSpotProperties = copyBackImageProperties();
		
		/* Compute derived properties from copies */
		computeDerivedProperties(options, trackSpotProperties);
	}
	
	/**
	 * |	Copies the general properties and, unless generalPropertiesOnly is true, 
	 * |	the image properties of the original, processed and background image to the table.
	 * 
	 * @param trackSpotProperties	the double[][][]returned by FNTDtrackspots.getProperties
	 * @param generalPropertiesOnly	whether to copy the general properties only
	 */
	private void copyImageProperties(double[][][] trackSpotProperties, boolean generalPropertiesOnly){
		
		/* General image properties are always copied */
		ArrayCalc.copy2DArrayByColumn(trackSpotProperties[IMAGE_IMG],				/* from image track spots (list 0) */
				0, 															/* first column */
				FNTDtrackSpots.NCOLS_GENERAL - 1,							/* last column */
				properties, 												/* to trackspot table */
				0); 														/* first column in table */
		
		if(generalPropertiesOnly)
			return;
		
		/* ... Image properties in image trackspot table */
		ArrayCalc.copy2DArrayByColumn(trackSpotProperties[IMAGE_IMG],				/* from image track spots (list 0) */
				FNTDtrackSpots.NCOLS_GENERAL,								/* first column of image properties */
				FNTDtrackSpots.NCOLS_TOTAL - 1,								/* last column of image properties */
				properties, 												/* to trackspots table */
				TrackspotResults.NCOLS_OFFSET_IMG); 						/* first column for image properties in table */
		
		/* ... Image properties in normalized image table */
		ArrayCalc.copy2DArrayByColumn(trackSpotProperties[IMAGE_NIMG],				/* from normalized track spots (list 1) */
				FNTDtrackSpots.NCOLS_GENERAL,								/* first column of image properties */
				FNTDtrackSpots.NCOLS_TOTAL - 1,								/* last column of image properties */
				properties,													/* to image trackspot table */
				TrackspotResults.NCOLS_OFFSET_NIMG); 						/* first column for image properties in table */
	
		/* ... Image properties of normalized background image in table */
		ArrayCalc.copy2DArrayByColumn(trackSpotProperties[IMAGE_BIMG],				/* from background image track spots (list 2) */
				FNTDtrackSpots.NCOLS_GENERAL,								/* first column of image properties */
				FNTDtrackSpots.NCOLS_TOTAL - 1,								/* last column of image properties */
				properties, 												/* to image trackspot table */
				TrackspotResults.NCOLS_OFFSET_BIMG); /* first column for image props */

	}
	
	/** |	Copies the image properties that are stored in the TrackspotResults table to a temporary 
	 * list which contains all columns of a FNTDtrackSpots object.
	 * 
	 * @return the properties per image (original, processed, background)
	 */
	private double[][][] copyBackImageProperties() {
		// 37 = 20 general + 17 image columns, the layout that FNTDtrackSpots.getProperties
		// returns.
		double[][][] trackSpotProperties = new double[NO_IMAGES][FNTDtrackSpots.NCOLS_TOTAL][properties[0].length];

		 /* General image properties */
		ArrayCalc.copy2DArrayByColumn(properties,				/* from trackspot table */
				0,											/* first column of general properties */
				FNTDtrackSpots.NCOLS_GENERAL - 1,			/* last column of general properties */
				trackSpotProperties[IMAGE_IMG], 			/* to image */
				0); 										/* first column */
		// Each of the three tables gets the same general columns, so each looks like a full
		// getProperties result.
		ArrayCalc.copy2DArrayByColumn(properties,				/* from trackspot table */
				0,											/* first column of general properties */
				FNTDtrackSpots.NCOLS_GENERAL - 1,			/* last column of general properties */
				trackSpotProperties[IMAGE_NIMG], 			/* to image */
				0); 										/* first column */
		ArrayCalc.copy2DArrayByColumn(properties,				/* from trackspot table */
				0,											/* first column of general properties */
				FNTDtrackSpots.NCOLS_GENERAL - 1,			/* last column of general properties */
				trackSpotProperties[IMAGE_BIMG], 			/* to image */
				0); 										/* first column */
		
		/* Image properties */
		ArrayCalc.copy2DArrayByColumn(
				properties,
				NCOLS_OFFSET_IMG, 							/* first column of original image properties */
				NCOLS_OFFSET_NIMG - 1,						/* last column */
				trackSpotProperties[IMAGE_IMG], 			/* to original image */
				FNTDtrackSpots.NCOLS_GENERAL);
		// Each table block is 17 columns wide, e.g. 37..53 goes back to 20..36 for the processed
		// image.
		ArrayCalc.copy2DArrayByColumn(
				properties,
				NCOLS_OFFSET_NIMG, 							/* first column of processed image properties */
				NCOLS_OFFSET_BIMG - 1,						/* last column */
				trackSpotProperties[IMAGE_NIMG], 			/* to processed image */
				FNTDtrackSpots.NCOLS_GENERAL);
		ArrayCalc.copy2DArrayByColumn(
				properties,
				NCOLS_OFFSET_BIMG, 							/* first column of background image properties */
				NCOLS_OFFSET_DERIVED - 1,					/* last column */
				trackSpotProperties[IMAGE_BIMG], 			/* to background image */
				FNTDtrackSpots.NCOLS_GENERAL);
		
		return trackSpotProperties;
	}
	
	/** |	Compute the derived (the column numbers >= NCOLS_OFFSET_DERIVED) properties for the 
	 *  trackspotResults, depending on the background correction and the amplitude method.
	 *  
	 *  The trackSpotProperties are the double[][][] returned by FNTDtrackspots.getProperties
	 *  for the original [0], processed [1] and background [2] image.
	 *  
	 * @param fo
	 * @param trackSpotProperties
	 */
	private void computeDerivedProperties(FNTDoptions fo, double[][][] trackSpotProperties) {
		// Derived columns are always recomputed from the per-image tables, never from existing
		// derived values.
		int nRows = trackSpotProperties[0][0].length;
		double[] wx = new double[nRows];
		double[] wy = new double[nRows];
		
		/* Step 1: Set X, Y, Amplitude, Background*/
		switch(fo.correctionOptions.correctionBackground.toLowerCase()) {
		
		// With no background correction everything comes from the original image. BACKGROUND is 0,
		// so AMPLITUDE equals AMPLITUDE_TOTAL.
		case "none":
				
				switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
				case "maximum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.MAX], properties[AMPLITUDE_TOTAL]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.X0], properties[X_C]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.Y0], properties[Y_C]);
					break;
				case "sum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.SUM], properties[AMPLITUDE_TOTAL]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.X0], properties[X_C]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.Y0], properties[Y_C]);
					break;
				// For the Gaussian methods the total is the fit value plus the fitted background
				// column, e.g. 120 + 30 = 150.
				case "gauss.amplitude": ArrayCalc.addArrays (trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_AMP], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_OFFSET], properties[AMPLITUDE_TOTAL]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
				break;
				case "gauss.volume": ArrayCalc.addArrays (trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOL], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOLOFF], properties[AMPLITUDE_TOTAL]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
				break;
				default: FNTDoutput.error("Please choose correct amplitude method.");
				}
				
				// This runs after the method switch, so AMPLITUDE copies whichever total was
				// chosen.
				ArrayCalc.copyArray(properties[AMPLITUDE_TOTAL], properties[AMPLITUDE]);
				Arrays.fill(properties[BACKGROUND], 0);
			
				
				switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
				case "maximum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WX], wx);
					break;
				case "sum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WX], wx);

					break;
				case "gauss.amplitude": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WX], wx);
				break;
				case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WX], wx);
				break;
				}
				
				switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
				case "maximum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WY], wy);
				
					break;
				case "sum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WY], wy);

					break;
				case "gauss.amplitude": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WY], wy);
				break;
				case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WY], wy);
				break;
				}
				
			break;
			
		// The mosaic case takes centres, widths and the corrected amplitude from the processed
		// image. Only the maximum and sum totals come from the original image.
		case "mosaic":
			/* Amplitude Total: aperture photometry */
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
			case "maximum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.MAX], properties[AMPLITUDE_TOTAL]);
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.X0], properties[X_C]);
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.Y0], properties[Y_C]);
				break;
			case "sum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.SUM], properties[AMPLITUDE_TOTAL]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.X0], properties[X_C]);
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.Y0], properties[Y_C]);
				break;
			case "gauss.amplitude": ArrayCalc.addArrays (trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_AMP], trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_OFFSET], properties[AMPLITUDE_TOTAL]);
			ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
			ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
			break;
			case "gauss.volume": ArrayCalc.addArrays (trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOL], trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOLOFF], properties[AMPLITUDE_TOTAL]);
			ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
			ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
			break;
			default: FNTDoutput.error("Please choose correct amplitude method.");
			}
			
			/* Amplitude: corrected for background */
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
			// AMPLITUDE here is the background-corrected value. For the Gaussian methods AMPLITUDE
			// + BACKGROUND = AMPLITUDE_TOTAL.
			case "maximum":	ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.MAX], properties[AMPLITUDE]);
				break;
			case "sum":	ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.SUM], properties[AMPLITUDE]);
				break;
			case "gauss.amplitude": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_AMP], properties[AMPLITUDE]);
				break;
			case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOL], properties[AMPLITUDE]);
				break;
			default: FNTDoutput.error("Please choose correct amplitude method.");
			}
			
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
			// For maximum and sum, the background is measured on the background image (list 2)
			// with the same statistic as the amplitude.
			case "maximum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_BIMG][FNTDtrackSpots.MAX], properties[BACKGROUND]);
				break;
			case "sum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_BIMG][FNTDtrackSpots.SUM], properties[BACKGROUND]);
				break;
			case "gauss.amplitude": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_OFFSET], properties[BACKGROUND]);
				break;
			case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOLOFF], properties[BACKGROUND]);
				break;
			default: FNTDoutput.error("Please choose correct amplitude method.");
			}
			
		switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
		case "maximum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WX], wx);
			break;
		case "sum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WX], wx);

			break;
		case "gauss.amplitude": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
			break;
		case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
		break;
		}
		
		switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
		case "maximum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WY], wy);
		
			break;
		case "sum": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WY], wy);

			break;
		case "gauss.amplitude": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
			break;
		case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
			break;
		}
		
			break;
		// Gaussian background correction accepts only the two Gaussian amplitude methods; any
		// other method reports an error.
		case "gauss":
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
			case "gauss.amplitude": ArrayCalc.addArrays (trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_AMP], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_OFFSET], properties[AMPLITUDE_TOTAL]);
			ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
			ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
			break;
			case "gauss.volume": ArrayCalc.addArrays (trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOL], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOLOFF], properties[AMPLITUDE_TOTAL]);
			ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
			ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
			break;
			default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
			}
			
			/* Amplitude: corrected for background */
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
			case "gauss.amplitude":	ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_AMP], properties[AMPLITUDE]);
				break;
			case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOL], properties[AMPLITUDE]);
				break;
			default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
			}
			
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
			case "gauss.amplitude": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_OFFSET], properties[BACKGROUND]);
				break;
			case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOLOFF], properties[BACKGROUND]);
				break;
			default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
			}
			
		switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
		// The widths in this case come from the fit on the processed image, while the amplitudes
		// come from the original image.
		case "gauss.amplitude": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
			break;
		case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
		break;
		default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
		}
		
		switch(fo.processingOptions.amplitudeMethod.toLowerCase()) {
		case "gauss.amplitude": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
			break;
		case "gauss.volume": ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
			break;
		default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
		}
		
			break;
		default: FNTDoutput.error("Please choose correct background method.");
		}
		
		/*Width*/
		switch(fo.processingOptions.widthMethod.toLowerCase()) {
		// Example: wx = 2 and wy = 4 give 3 for "average", 2 for "min", 2 for "x" and 4 for "y".
		case "average": ArrayCalc.avgArray(wx, wy, properties[WIDTH]);
			break;
		case "x"	:  ArrayCalc.copyArray(wx, properties[WIDTH]);
			break;
		case "y"	:  ArrayCalc.copyArray(wy, properties[WIDTH]);
			break;
		case "min"	: ArrayCalc.minArray(wx, wy, properties[WIDTH]);
			break;
		default: FNTDoutput.error("Please choose correct width method.");
		}
				
		/* Amplitude method based on string */
		Arrays.fill(properties[AMPLITUDE_METHOD], ProcessingOptions.getAmplitudeMethodID(fo.processingOptions.amplitudeMethod));
		
		/* Spherical aberration correction: default values */
		Arrays.fill(properties[SPH_ABBERATION_CORR_FACTOR], 1);
		// Factor 1 with both limits 0 is the neutral default until a spherical aberration
		// correction overwrites these columns.
		Arrays.fill(properties[SPH_ABBERATION_LOWER_LIMIT], 0);	/* no lower limit */
		Arrays.fill(properties[SPH_ABBERATION_UPPER_LIMIT], 0);
		
	
	}
	
	/**	Returns the names of the columns
	 * 
	 * @return String[] names of columns
	 */
	public String[] getColumnNames() {
		
		String[] colNames = new String[TrackspotResults.NCOLS];
		for(int i=0; i<TrackspotResults.NCOLS; i++)
			colNames[i] = getColumnName(i);
		
		return colNames;
	}
	/**	
	 * 
	 * @param colIndex column index of interest (0-based)
	 * @return column name, or "" if the index is out of range
	 */
	static public String getColumnName(int colIndex) {

		// NCOLS is 81: general 0..19, original 20..36, processed 37..53, background 54..70,
		// derived 71..80.
		if ((colIndex < 0) || (colIndex >= TrackspotResults.NCOLS)){
			return "";
		}
		else {
			if(colIndex < NCOLS_OFFSET_IMG) {
				return FNTDtrackSpots.COLUMN_NAMES[colIndex];
			}
			else if((colIndex >= NCOLS_OFFSET_IMG) && (colIndex < NCOLS_OFFSET_NIMG)){
				// Each image block maps back onto COLUMN_NAMES 20..36, e.g. column 40 gives
				// COLUMN_NAMES[23] + ".net".
				return FNTDtrackSpots.COLUMN_NAMES[colIndex - NCOLS_OFFSET_IMG + FNTDtrackSpots.NCOLS_GENERAL] + "." + TrackspotResults.IMAGE_COLUMN_SUFFIX[IMAGE_IMG];
			}
			else if((colIndex >= NCOLS_OFFSET_NIMG) && (colIndex < NCOLS_OFFSET_BIMG)) {
				return FNTDtrackSpots.COLUMN_NAMES[colIndex - NCOLS_OFFSET_NIMG + FNTDtrackSpots.NCOLS_GENERAL] + "." + TrackspotResults.IMAGE_COLUMN_SUFFIX[IMAGE_NIMG];
			}
			else if((colIndex >= NCOLS_OFFSET_BIMG) && (colIndex < NCOLS_OFFSET_DERIVED)) {
				return FNTDtrackSpots.COLUMN_NAMES[colIndex - NCOLS_OFFSET_BIMG + FNTDtrackSpots.NCOLS_GENERAL] + "." + TrackspotResults.IMAGE_COLUMN_SUFFIX[IMAGE_BIMG];
			}
			else if((colIndex >= NCOLS_OFFSET_DERIVED)) {
				return deriveColumnNames[colIndex - NCOLS_OFFSET_DERIVED];
			}
		}
		
		return "";
	}
	/**	Saves the calculated trackspots to file
	 * 
	 * @param filename filename
	 * @throws IOException
	 */
	public void saveToFile(String filename) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(filename);
		// Only the raw double[][] is serialized, not the TrackspotResults object.
		try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(properties);
		}
	}
	
	/**
	 * Saves as CSV file
	 * @param filename filename
	 * @throws IOException 
	 */
	public void saveToCSV(String filename) throws IOException {
		StringBuilder builder = new StringBuilder();

		/* Save column names to builder */
		String[] columnNames = getColumnNames();
		String colRow = "";
		for(int i=0; i<columnNames.length - 1; i++)
			colRow += columnNames[i] + ", ";
		colRow += columnNames[columnNames.length - 1] + "\n";
		builder.append(colRow);
		for(int j=0; j<properties[0].length; j++) {
			for(int i=0; i<properties.length; i++) {

				// Values are written as "v , v , ...", which the CSV constructor can read back.
				builder.append(properties[i][j] + " ");
				if(i < properties.length - 1)
					builder.append(", ");
			} 
			builder.append("\n");
		}
		
		/* Write to file */
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
            writer.write(builder.toString());
        }
	}
	
	/**	Returns the number of trackspots of the given channel and frame
	 * 
	 * @return
	 */
	public int getNTrackSpots(int channelIdx, int frameIdx) {
		// The channel/frame row count is measured on the channel column.
		return getColumnForChannelFrame(FNTDtrackSpots.CHANNEL_NO, channelIdx, frameIdx).length;
	}
	
	/**	Returns the first dimension (number of rows) of the result table
	 * 
	 * @return
	 */
	public int getNTrackSpots() {
		return properties[0].length;
	}
	
	/**	Returns the number of tracks in the table
	 * 
	 * @return
	 */
	public int getNTracks() {
		// Track numbers are counted as unique per channel and frame, so the same number used in
		// two frames counts twice.
		int nTracks = 0;
		for(int i=0; i<getNChannels(); i++) {
			for(int j=0; j<getNFrames(); j++) { 
				nTracks += getNTracks(i, j);
			}
		}
		
		return nTracks;
	}
	
	/**	Get the number of tracks in the table of frame and channel specified
	 * 
	 * @param channelIdx 0-based channel index
	 * @param frameIdx 0-based frame index
	 * @return number of tracks without counting 0s
	 */
	public int getNTracks(int channelIdx, int frameIdx) {
	
		return getUniqueTrackNos(channelIdx, frameIdx).length;

	}
	
	/**	Returns a vector with the tracks in the table
	 * 
	 * @return
	 */
	private int[] getTrackNos(int channelIdx, int frameIdx) {
		
		return ArrayCasting.arrayCastToInt(getColumnForChannelFrame(FNTDtrackSpots.TRACK_NO, channelIdx, frameIdx));
	}
	
	/**	Get unique trackNo of the trackNo vector
	 * 
	 * @param channelIdx 0-based channel index
	 * @param frameIdx 0-based frame index
	 * @return int[] 	trackNos  unique track numbers of table
	 */
	public int[] getUniqueTrackNos(int channelIdx, int frameIdx) {
		int[] trackNoColumn = getTrackNos(channelIdx, frameIdx);
		
		/* Add unique track numbers to Vector */
		ArrayList<Integer> trackNosVector = new ArrayList<Integer>();
		for(int i=0; i<trackNoColumn.length; i++) {
			int trackNo = trackNoColumn[i];
			// Track number 0 is excluded. The output keeps the order of first appearance, with no
			// duplicates.
			if(!trackNosVector.contains(trackNo) && (trackNo != 0))
				trackNosVector.add(trackNo);
		}
		int[] trackNos = new int[trackNosVector.size()];
		for(int i=0; i<trackNos.length; i++)
			trackNos[i] = trackNosVector.get(i);
		
		return trackNos;
		
	}
	/**
	 * @return the properties
	 */
	public double[][] getProperties() {
		// This returns the internal array, not a copy; writing into it changes this object.
		return properties;
	}

	
	/**	Returns the properties double[][] for the trackNo. 
	 * 
	 * Note that channelIdx & frameIdx need to be 0-based.
	 * 
	 * 
	 * @param channelIdx 0-based channel index
	 * @param frameIdx   0-based frame index
	 * @param trackNo	 trackNo nr
	 * 
	 * @return the rows of the table belonging to the track
	 */
	public double[][] getResultsForTrackNo(int channelIdx, int frameIdx, int trackNo) {
		// Channel and frame are stored 1-based in columns 0 and 1, hence the +1. The track number
		// is matched as given.
		int[] indices = ArrayIndexing.get3Indices(channelIdx + 1.0, properties[FNTDtrackSpots.CHANNEL_NO],  true, 
												 frameIdx + 1.0, properties[FNTDtrackSpots.FRAME_NO],    true, 
												 trackNo,  properties[FNTDtrackSpots.TRACK_NO],  true);
		
		return ArrayIndexing.get2DSubArray(properties, indices);
	}
	
	public int getNPixelsX() {
		// Image metadata is read from row 0 only, so these getters need at least one row and
		// assume all rows agree.
		return (int) properties[FNTDtrackSpots.N_PIXELS_X][0];
	}
	
	public int getNPixelsY() {
		return (int) properties[FNTDtrackSpots.N_PIXELS_Y][0];
	} 
	
	public int getNChannels() {
		return (int) properties[FNTDtrackSpots.N_CHANNELS][0];
	} 
	
	public int getNFrames() {
		return (int) properties[FNTDtrackSpots.N_FRAMES][0];
	} 
	
	public int getNSlices() {
		return (int) properties[FNTDtrackSpots.N_SLICES][0];
	} 
	
	public int getFirstSliceNo() {
		return (int) properties[FNTDtrackSpots.FIRST_SLICE_NO][0];
	}

	/** Returns the column defined by colIndex for the specific ChannelIdx, FrameIdx and SliceIdx
	 * 
	 * @param colIndex  column index of interest (0-based)
	 * @param channelIdx	0-based channel index
	 * @param frameIdx		0-based frame index
	 * @param sliceIdx  	0-based slice index
	 * @return
	 */
	public double[] getColumnForChannelFrameSlice(int colIndex, int channelIdx, int frameIdx, int sliceIdx) {
		// Columns 0, 1 and 2 hold 1-based channel, frame and slice numbers, so the 0-based
		// arguments are shifted by one.
		int[] indices = ArrayIndexing.get3Indices(channelIdx + 1, properties[FNTDtrackSpots.CHANNEL_NO], true, 
									 			  frameIdx   + 1, properties[FNTDtrackSpots.FRAME_NO],   true,
									 			  sliceIdx   + 1, properties[FNTDtrackSpots.SLICE_NO],   true);
		
		return ArrayIndexing.getSubArray (properties[colIndex], indices);

	}
	/** Returns the column defined by colIndex for the specific ChannelIdx and FrameIdx
	 * 
	 * @param colIndex  column index of interest (0-based)
	 * @param channelIdx	0-based channel index
	 * @param frameIdx		0-based frame index
	 * @return
	 */
	public double[] getColumnForChannelFrame(int colIndex, int channelIdx, int frameIdx) {
		int[] indices = ArrayIndexing.get2Indices(channelIdx + 1, properties[FNTDtrackSpots.CHANNEL_NO], true, 
									 			  frameIdx   + 1, properties[FNTDtrackSpots.FRAME_NO],   true);
		
		return ArrayIndexing.getSubArray (properties[colIndex], indices);

	}
	
	/** Returns the column defined by colIndex for the specific sliceIdx
	 * 
	 * @param colIndex  column index of interest (0-based)
	 * @param sliceIdx  	0-based slice index
	 * @return
	 */
	public double[] getColumnForSlice(int colIndex, int sliceIdx) {
		int[] indices = ArrayIndexing.getIndices(sliceIdx + 1, 
									 			  properties[FNTDtrackSpots.SLICE_NO],   true);
		
		return ArrayIndexing.getSubArray(properties[colIndex], indices);

	}
	
	public double[] getColumn(int colIndex) {
			return properties[colIndex];		
	}
	
	public boolean setColumn(int colIndex, double[] values) {
		
		// On a length mismatch the column is left unchanged and false is returned.
		if(values.length != properties[colIndex].length)
			return false;
		System.arraycopy(values, 0, properties[colIndex], 0, values.length);
		return true;

	}
	
	public boolean setColumn(int colIndex, double value) {
		Arrays.fill(properties[colIndex], value);
		return true;
	}
	
	public void setColumnForSlice(int colIndex, int sliceIdx, double[] values) {
		int[] indices = ArrayIndexing.getIndices(sliceIdx + 1, 
									 			  properties[FNTDtrackSpots.SLICE_NO],   true);
		// values must match the rows selected for this slice, in the same order.
		ArrayIndexing.setSubColumn(properties, colIndex, indices, values);
	}
}
