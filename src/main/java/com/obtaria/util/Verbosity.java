package com.obtaria.util;

/**
 * Interface defining verbosity levels, minimum, and maximum values.  The verbosity levels are 
 * SILENT, TERSE, NORMAL, and VERBOSE, in various levels of verbosity, from the quietest to the most verbose.
 */
public interface Verbosity
{
    /**
     * The quietest ever, guaranteed to be the lowest defined verbosity level.
     */
    public final static int MIN_VERBOSITY = 0,      // Set this to lowest level
                            SILENT = 0,
                            TERSE = 1,
                            NORMAL = 2,
                            VERBOSE = 3,
/**
 *  The most verbose ever, guaranteed to be the highest defined verbosity level.
 */
                            MAX_VERBOSITY = 3;      // Set this to highest level

    /**
     * Get the current verbosity level.
     * @see #getDefaultVerbosity
     */
    public int getVerbosity(); 

    /**
     * Get the default verbosity level.
     * @see #getVerbosity
     * @see #setDefaultVerbosity
     */
    public int getDefaultVerbosity();
    
    /** 
     * Set the current verbosity level.
     * @see #getDefaultVerbosity
     */
    public void setVerbosity(int verbosity_);    
    
    /**
     * Set the default verbosity level.
     * @see #setVerbosity
     */
    public void setDefaultVerbosity(int verbosity_);
}
