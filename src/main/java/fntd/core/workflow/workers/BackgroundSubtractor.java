package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

/**
 * Runs on a SwingWorker thread and produces a net image plus the background that was subtracted
 * from it, each with the input's channel, slice and frame dimensions.
 */
public final class BackgroundSubtractor extends SwingWorker<Integer, FNTDworkerPublish>
{
  final private FNTDoptions fo;
  private ImagePlus pimg = null;
  private ImagePlus nimg;
  private ImagePlus bimg;

  public BackgroundSubtractor(final ImagePlus pimg, final FNTDoptions options) throws InterruptedException
  {
    this.pimg = pimg;
    fo = options;
  }

  public ImagePlus getProcessedImage()
  {
    return nimg;
  }

  public ImagePlus getBackgroundImage()
  {
    return bimg;
  }

  @Override
  protected void done()
  {
    try
    {
      this.get();
    } catch (InterruptedException | ExecutionException e)
    {
      e.printStackTrace(System.err);
    }
  }

  @Override
  protected void process(final List<FNTDworkerPublish> chunks)
  {
    // Runs on the event thread and re-sends each chunk as a "publish" property change; the old
    // value is null, so every chunk fires.
    chunks.stream().forEach(wp -> firePropertyChange("publish", null, wp));
  }

  @Override
  protected Integer doInBackground() throws Exception
  {
    FNTDoutput.startMessage("Subtracting background...");
    publish(new FNTDworkerPublish(32));
    setProgress(0);
    publish(new FNTDworkerPublish(1, "Subtracting background..."));
    // Only the exact string "Mosaic" estimates a background; any other setting yields an unchanged
    // copy and an all-zero background.
    if (fo.correctionOptions.correctionBackground.equals("Mosaic"))
    {
      final int nSlices   = pimg.getNSlices();
      final int nFrames   = pimg.getNFrames();
      final int nChannels = pimg.getNChannels();
      final ImageStack resIms = new ImageStack(pimg.getWidth(), pimg.getHeight());
      final ImageStack bkgIms = new ImageStack(pimg.getWidth(), pimg.getHeight());
      final int curS = pimg.getSlice();
      final int curF = pimg.getFrame();
      final int curC = pimg.getChannel();
      // One unit per plane, e.g. 2 channels x 3 frames x 5 slices gives 15 units and a latch of
      // 15.
      final int total = nSlices * nFrames * nChannels;
      double prog = 0;
      // leave one processor free, but always use at least one thread
      final ExecutorService exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
      final CountDownLatch latch = new CountDownLatch(total);
      final BackgroundSubtractorUnit runnables[] = new BackgroundSubtractorUnit[total];
      int rIndex = 0;
      for (int i = 0; i < nChannels; i = i + 1) // TODO test with
                                                // hyperstacks
      {
        for (int j = 0; j < nFrames; j = j + 1)
        {
          for (int k = 0; k < nSlices; k = k + 1)
          {
            // Each unit copies its own plane here, on this thread, before the pool starts, so
            // workers never read pimg at the same time.
            runnables[rIndex++] = new BackgroundSubtractorUnit(i, j, k, pimg, fo);
          }
        }
      }
      final FNTDoutput fp = new FNTDoutput();
      fp.startProgressThread(latch, total, this);
      for (final BackgroundSubtractorUnit r : runnables)
      {
        r.setLatch(latch);
        exec.execute(r);
      }
      // Blocks until every unit has counted down once; only then are the result arrays read.
      try
      {
        latch.await();
      }
      finally
      {
        exec.shutdown();
        fp.stopProgressThread();
      }
      for (int j = 0; j < nFrames; j = j + 1)
      {
        for (int k = 0; k < nSlices; k = k + 1)
        {
          for (int i = 0; i < nChannels; i = i + 1)
          {
            // The stack takes ImageJ's order (channel fastest, then slice, then frame), while the
            // units were created channel, frame, slice.
            rIndex = (i * nFrames + j) * nSlices + k;
            resIms.addSlice(runnables[rIndex].getResultingImage());
            bkgIms.addSlice(runnables[rIndex].getBackgroundImage());
          }
        }
      }
      // TODO: test if here hyperstack function works properly:
      bimg = new ImagePlus();
      // setStack needs the stack size to equal channels x slices x frames, which is total.
      bimg.setStack(bkgIms, pimg.getNChannels(), pimg.getNSlices(), pimg.getNFrames());
      bimg.setOpenAsHyperStack(true);
      nimg = new ImagePlus();
      nimg.setStack(resIms, pimg.getNChannels(), pimg.getNSlices(), pimg.getNFrames());
      nimg.setOpenAsHyperStack(true);
    } else // no background correction
    {
      // Duplicated so that the caller's image is not modified.
      nimg = pimg.duplicate();
      // create a dummy background
      ImageStack is = new ImageStack(pimg.getWidth(), pimg.getHeight());
      for(int i = 0; i < nimg.getNChannels() * nimg.getNSlices() * nimg.getNFrames(); i++)
      {
        FloatProcessor fp = new FloatProcessor(pimg.getWidth(), pimg.getHeight());
        fp.setValue(0.0);
        fp.fill();
        is.addSlice(fp);
      }
      // An empty title here; both titles are set after the branch.
      bimg = new ImagePlus("", is);
      bimg.setDimensions(nimg.getNChannels(), nimg.getNSlices(), nimg.getNFrames());
      bimg.setOpenAsHyperStack(true);
    }
    bimg.setTitle("Background - " + pimg.getTitle());
    nimg.setTitle("Processed net - " + pimg.getTitle());
    setProgress(100);
    FNTDoutput.finishMessage(true);
    publish(new FNTDworkerPublish(64));
    return FNTDworkerReturn.ALL_OK;
  }

  // TODO change method initialization to new transmit the required
  // information abut z, frame, channel, ...
  public class BackgroundSubtractorUnit implements Runnable
  {
    final private int channelNo;
    final private int frameNo;
    final private int sliceNo;
    private CountDownLatch latch;
    final private FNTDoptions fo;
    final private FloatProcessor vOrigImageProcessor;
    private FloatProcessor vImageProcessor;
    private FloatProcessor vBackgroundProcessor;
    private int mLength = 20;
    final private int mBins = 255;
    private int mStepSize = mLength / 2;
    private float mGaussBlurRadius = mStepSize;
    final private int mWidth, mHeight;
    private float mBinSize = 0;

    public BackgroundSubtractorUnit(final int channelNo, final int frameNo, final int sliceNo, final ImagePlus theImage, final FNTDoptions fo)
    {
      this.channelNo = channelNo;
      this.frameNo = frameNo;
      this.sliceNo = sliceNo;
      this.fo = fo;
      final Duplicator dp = new Duplicator();
      // Indices are 0-based here, but the Duplicator takes 1-based ranges, hence +1. The cast
      // needs a 32-bit input.
      vOrigImageProcessor = (FloatProcessor) dp.run(theImage, channelNo + 1, channelNo + 1, sliceNo + 1, sliceNo + 1, frameNo + 1, frameNo + 1).getProcessor();
      // A second copy, because this one is modified in place and the first must keep the original
      // values.
      vImageProcessor = (FloatProcessor) dp.run(theImage, channelNo + 1, channelNo + 1, sliceNo + 1, sliceNo + 1, frameNo + 1, frameNo + 1).getProcessor();
      mHeight = vOrigImageProcessor.getHeight();
      mWidth = vOrigImageProcessor.getWidth();
      // Overrides the field defaults. The window size must be at least 2, or mStepSize becomes 0
      // and the grid loops never advance. A value of 20 gives step 10 and blur radius 10.
      mLength = this.fo.correctionOptions.backgroundWindowSize;
      mStepSize = mLength / 2;
      mGaussBlurRadius = mStepSize;
    }

    public FloatProcessor getOriginalImage()
    {
      return vOrigImageProcessor;
    }

    public FloatProcessor getResultingImage()
    {
      return vImageProcessor;
    }

    public FloatProcessor getBackgroundImage()
    {
      return vBackgroundProcessor;
    }

    public void setLatch(final CountDownLatch latch)
    {
      this.latch = latch;
    }

    @Override
    public void run()
    {
      runFromBackgroundSubtractor2_();
      latch.countDown();
    }

    /** Estimates the background of the slice and subtracts it in place. **/
    public void runFromBackgroundSubtractor2_()
    {
      final int vWidth = vImageProcessor.getWidth();
      final int vHeight = vImageProcessor.getHeight();
      // calculate new values at those positions that are separated
      // by mStepSize
      vBackgroundProcessor = new FloatProcessor(vWidth, vHeight);
      vImageProcessor.resetMinAndMax();
      // Spreads the value range over 255 bin widths so that (max - min) / mBinSize lands on index
      // 255 of the 256-slot histogram; e.g. 0..510 gives width 2. A flat plane gives 0, which is
      // replaced so the division stays defined.
      mBinSize = (float) (vImageProcessor.getMax() - vImageProcessor.getMin()) / mBins;
      if (mBinSize == 0)
      {
        mBinSize = 1;
      }
      for (int vY = 0; vY < vHeight; vY = vY + mStepSize)
      {
        for (int vX = 0; vX < vWidth; vX = vX + mStepSize)
        {
          vBackgroundProcessor.setf(vX, vY, GetBackgroundIntensityAt(vX, vY, vImageProcessor));
        }
      }
      // the bottom row of the image
      for (int vX = 0; vX < vWidth; vX = vX + mStepSize)
      {
        // Adds anchors on the last row and column, so that interpolation has a right or bottom
        // neighbour when the size is not a multiple of the step.
        vBackgroundProcessor.setf(vX, mHeight - 1, GetBackgroundIntensityAt(vX, mHeight - 1, vImageProcessor));
      }
      // the rightmost column of the image
      for (int vY = 0; vY < mHeight; vY = vY + mStepSize)
      {
        vBackgroundProcessor.setf(mWidth - 1, vY, GetBackgroundIntensityAt(mWidth - 1, vY, vImageProcessor));
      }
      // the lower-right corner pixel
      vBackgroundProcessor.setf(mWidth - 1, mHeight - 1, GetBackgroundIntensityAt(mWidth - 1, mHeight - 1, vImageProcessor));

      // interpolate in x-direction first (from left to right)
      for (int vY = 0; vY < vHeight + mStepSize - 1; vY = vY + mStepSize) // just
                                                                          // to
                                                                          // make
                                                                          // sure
                                                                          // that
                                                                          // the
                                                                          // last
                                                                          // line
                                                                          // is
                                                                          // included
      {
        // in case the block size is not a multiple of image
        // height
        if (vY >= vHeight)
        {
          vY = vHeight - 1;
        }
        for (int vX = 0; vX < vWidth; vX++)
        {
          // check if this pixel already has a calculated
          // value
          final int vA = vX % mStepSize;
          if (vA != 0) // the pixel had no calculated value
          {
            // the next pixel index (to the right) that has
            // been calculated
            final int vRightPixelIndex = (vX - vA + mStepSize < vWidth) ? (vX - vA + mStepSize) : (vWidth - 1);
            // interpolate current pixel value between left and
            // right fixed pixels according to the relative
            // distances
            final float vShadedIntensity = (mStepSize - vA) / (float) mStepSize
                * vBackgroundProcessor.getPixelValue(vX - vA, vY) + vA / (float) mStepSize
                    * vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY);
            vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
          }
        }
      }
      // interpolate in y-direction in a second step (from top
      // to bottom)
      for (int vY = 0; vY < vHeight; vY++)
      {
        // check if this pixel already has a calculated value
        final int vB = vY % mStepSize;
        if (vB != 0) // the pixel had no calculated value
        {
          // the next pixel index (to the bottom) that has
          // been calculated
          final int vBottomPixelIndex = (vY - vB + mStepSize < vHeight) ? (vY - vB + mStepSize) : (vHeight - 1);
          // Only grid columns (plus the last column) are filled here; the remaining pixels are
          // left for the next pass.
          for (int vX = 0; vX < vWidth + mStepSize - 1; vX = vX + mStepSize)
          {
            // in case the block size is not a multiple
            // of image width
            if (vX >= mWidth)
            {
              vX = mWidth - 1;
            }
            // interpolate current pixel value between the
            // top and bottom fixed pixels according to the
            // relative distances
            final float vShadedIntensity = (mStepSize - vB) / (float) mStepSize * vBackgroundProcessor.getPixelValue(vX, vY - vB) + vB / (float) mStepSize
                * vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);
            vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
          }
        }
      }
      // the remaining pixels get the average of the interpolations
      // in x- and y-direction
      for (int vY = 0; vY < vHeight; vY++)
      {
        // check if this pixel already has a calculated value
        final int vB = vY % mStepSize;
        if (vB != 0) // the pixel had no calculated value
        {
          // the next pixel index (to the bottom) that has
          // been calculated
          final int vBottomPixelIndex = (vY - vB + mStepSize < vHeight) ? (vY - vB + mStepSize) : (vHeight - 1);
          for (int vX = 0; vX < vWidth; vX++)
          {
            // check if this pixel already has a calculated
            // value
            final int vA = vX % mStepSize;
            if (vA != 0) // the pixel had no calculated
            // value
            {
              // the next pixel index (to the right)
              // that has been calculated
              final int vRightPixelIndex = (vX - vA + mStepSize < vWidth) ? (vX - vA + mStepSize) : (vWidth - 1);
              // interpolate current pixel value between
              // left and right fixed pixels according to
              // the relative distances
              final float vShadedIntensityInX = (mStepSize - vA) / (float) mStepSize * vBackgroundProcessor.getPixelValue(vX - vA, vY) + vA / (float) mStepSize
                  * vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY);
              // interpolate current pixel value between
              // the top and bottom fixed pixels
              // according to the relative distances
              final float vShadedIntensityInY = (mStepSize - vB) / (float) mStepSize * vBackgroundProcessor.getPixelValue(vX, vY - vB) + vB / (float) mStepSize
                  * vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);
              vBackgroundProcessor.setf(vX, vY, (vShadedIntensityInX + vShadedIntensityInY) / 2);
            }
          }
        }
      }
      // finally, smooth the result with a gaussian kernel
      final float[] vKernel = GenerateGaussKernel(mGaussBlurRadius);
      // A separable blur: horizontal, then vertical. The kernel length 6r+1 is always odd, as a
      // centred kernel needs.
      vBackgroundProcessor.convolve(vKernel, vKernel.length, 1);
      vBackgroundProcessor.convolve(vKernel, 1, vKernel.length);
      // now subtract the generated background image
      // TODO: find a better solution for subtracting the
      // background (perhaps own processor/2-stack calculator!)
      final float vPixels[] = (float[]) vImageProcessor.getPixels();
      final float vBackgroundPixels[] = (float[]) vBackgroundProcessor.getPixels();
      for (int vI = 0; vI < vPixels.length; vI++)
      {
        vPixels[vI] -= vBackgroundPixels[vI];
      }
    }

    /** Private methods from here on. **/
    private float GetBackgroundIntensityAt(final int aX, final int aY, final ImageProcessor aImageProcessor)
    {
      // generate histogramm
      // build a slider around aX, aY
      final int[] vHistogramm = new int[256];
      // pointer on the maximum histogram entry (bin!)
      int vPointerOnMax = 0;
      final float vHistoStartIntensity = (float) aImageProcessor.getMin();
      // generate histogram
      for (int vSliderIndY = aY - mLength; vSliderIndY <= aY + mLength; vSliderIndY++)
      {
        for (int vSliderIndX = aX - mLength; vSliderIndX <= aX + mLength; vSliderIndX++)
        {
          // attention to borders: coordinates outside the image
          // are clamped to the nearest border pixel
          int vPX = vSliderIndX;
          int vPY = vSliderIndY;
          // Clamping repeats the border pixels, so windows near the edges over-count them.
          if (vSliderIndX < 0)
          {
            vPX = 0;
          }
          if (vSliderIndY < 0)
          {
            vPY = 0;
          }
          if (vSliderIndX >= mWidth)
          {
            vPX = mWidth - 1;
          }
          if (vSliderIndY >= mHeight)
          {
            vPY = mHeight - 1;
          }
          final float vV = aImageProcessor.getPixelValue(vPX, vPY);
          // generate historgram
          vHistogramm[(int) ((vV - vHistoStartIntensity) / mBinSize)]++;
          if (vPointerOnMax == 334)
          {
            System.out.println("Stop");
          }
          // update pointer to the maximum
          if (vHistogramm[(int) ((vV - vHistoStartIntensity) / mBinSize)] > vHistogramm[vPointerOnMax])
          {
            vPointerOnMax = (int) ((vV - vHistoStartIntensity) / mBinSize);
          }
        }
      }
      // return the maximum histogram intensity, synonymous
      // background
      // intensity
      return vPointerOnMax * mBinSize + vHistoStartIntensity;
    }

    /***
     * Method for generating a 1D Gauss kernel with standard deviation
     * aRadius, reaching 3 * aRadius to each side of the center.
     ***/
    private float[] GenerateGaussKernel(final float aRadius)
    {
      // Only the length uses the radius truncated to int; the weights use the exact value. The
      // centre weight is set after the loop because exp(0) is 1.
      final float[] vKernel = new float[3 * ((int) aRadius) * 2 + 1]; // radius
      // truncated
      // to
      // int
      final int vM = vKernel.length / 2;
      for (int vI = 0; vI < vM; vI++)
      {
        vKernel[vI] = (float) (1.0 / (2 * Math.PI * aRadius * aRadius) * Math.exp(-(float) ((vM - vI) * (vM - vI)) / (2.0f * aRadius * aRadius)));
        vKernel[vKernel.length - vI - 1] = vKernel[vI];
      }
      vKernel[vM] = (float) (1.0 / (2 * Math.PI * aRadius * aRadius));
      return vKernel;
    }
  }
}
