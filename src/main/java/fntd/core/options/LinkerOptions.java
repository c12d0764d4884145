package fntd.core.options;

import java.io.Serializable;

/**
 * Options of the linking of trackspots into tracks.
 */
public class LinkerOptions implements Serializable {

    /** Number of slices a link may reach ahead. */
    public int linkRange = 2;
    /** Largest lateral step between two linked trackspots [px]. */
    public double displacement = 5.0;
    /** Join tracks whose ends lie within reach of each other. */
    public boolean relink = true;
}
