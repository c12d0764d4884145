package fntd.core.options;

import java.io.Serializable;

/**
 * Options of the image and results corrections.
 */
public class CorrectionOptions implements Serializable {

    /** Background correction methods. */
    public static final String[] BACKGROUND_METHODS = {"None", "Mosaic", "Gauss"};

    /** One of BACKGROUND_METHODS. */
    public String correctionBackground = "Mosaic";
    /** Window size of the Mosaic background estimation [px], at least 2. */
    public int backgroundWindowSize = 20;
    public boolean correctSaturation = false;
    public boolean useAdjustedCountRate = false;

    /** Correct the loss of amplitude with depth. */
    public boolean correctSphericalAberration = false;
    /** First slice number (one-based) used for the spherical aberration correction. */
    public int sphAbbLowerSlice = 1;
    /** Last slice number (one-based) used for the spherical aberration correction. */
    public int sphAbbUpperSlice = 10;
    /** Correct the amplitude drop towards the edge of the field of view. */
    public boolean correctFOVnonUniformity = false;
    /** Correct the sensitivity differences between frames. */
    public boolean correctSensitivityFluctuation = false;
    /** Correct the amplitude of inclined tracks. */
    public boolean correctAngularDependency = false;
}
