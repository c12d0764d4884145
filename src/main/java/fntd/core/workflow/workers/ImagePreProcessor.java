/*
 * Prepares an input image on a Swing background thread for the later workflow steps. The
 * constructor stores a duplicate, doInBackground converts it to 32-bit gray and may drop its first
 * slice, and getProcessedImage returns the result. Published chunks are passed on to listeners as
 * "publish" property changes. Read the result only after the worker finishes, because the slice
 * removal replaces img during the run.
 */
package fntd.core.workflow.workers;

import fntd.core.misc.FirstSliceRemover;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;

import ij.ImagePlus;
import ij.process.ImageConverter;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImagePreProcessor extends SwingWorker<Integer, FNTDworkerPublish>
{
  ImagePlus img;
  final FNTDoptions options;

  public ImagePreProcessor(final ImagePlus img, final FNTDoptions options)
  {
    // Working on a copy leaves the caller's image untouched by the conversion and slice removal.
    this.img = img.duplicate();
    this.options = options;
  }

  @Override
  protected void process(final List<FNTDworkerPublish> chunks)
  {
    chunks.stream().forEach(wp -> firePropertyChange("publish", null, wp));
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

  private static void failIfInterrupted() throws InterruptedException
  {
    if (Thread.currentThread().isInterrupted())
      throw new InterruptedException("Interrupted while searching files");
  }

  @Override
  protected Integer doInBackground() throws Exception
  {
    publish(new FNTDworkerPublish(64));
    setProgress(0);
    // BackgroundSubtractorUnit casts every slice to FloatProcessor, so its input must be GRAY32.
    if (img.getType() != ImagePlus.GRAY32)
    {
      publish(new FNTDworkerPublish(1, "Convert image to 32bit gray scale"));
      FNTDoutput.message("Convert image to 32bit gray scale", 1);
      final ImageConverter ic = new ImageConverter(img);
      ic.convertToGray32();
    }
    if (options.processingOptions.removeFirstSlice)
    {
      FNTDoutput.message("Remove first slice", 1);
      // The field takes whatever image the remover returns.
      img = FirstSliceRemover.remove(img);
    }
    // These two options only log an error; the image is not changed.
    if (options.correctionOptions.correctSaturation)
    {
      FNTDoutput.error("Saturation correction not yet implemented.");
    }
    if (options.correctionOptions.useAdjustedCountRate)
    {
      FNTDoutput.error("Adjusted countrate not yet implemented.");
    }
    FNTDoutput.finishMessage(false);
    return FNTDworkerReturn.ALL_OK;
  }

  public ImagePlus getProcessedImage()
  {
    return img;
  }
}
