package com.obtaria.util;

/**
 * A simple implementation of the Verbosity interface.  The default corresponds to 
 * Verbosity.NORMAL.  This initial default can be reset using setDefaultVerbosity() however.
 */
public class Verbose
    implements Verbosity
{
    /**
     * Create a new Verbose object using Verbosity.NORMAL.
     */
    public Verbose()
    {
        // defaultLevel_ is already NORMAL from its initializer when this body runs.
        setVerbosity(defaultLevel_);
    }
    
    /**
     * Create a new Verbose object using the given verbosity level.
     */
    public Verbose(int verbosity_)
    {
        setVerbosity(verbosity_);
    }

    public int getVerbosity()
    {
        return currentLevel_;
    }
    
    public int getDefaultVerbosity()
    {
        return defaultLevel_;
    }

    public void setVerbosity(int verbosity_)
    {
        // Out-of-range values are ignored and the level is left unchanged. Verbose(7) therefore
        // keeps currentLevel_ at 0, which is SILENT.
        if (verbosity_ < MIN_VERBOSITY || verbosity_ > MAX_VERBOSITY) return;
        currentLevel_ = verbosity_;
    }

    /**
     * Reset the default verbosity level for this object.
     */
    public void setDefaultVerbosity(int verbosity_)
    {
        // Out-of-range values are ignored and the default is left unchanged.
        if (verbosity_ < MIN_VERBOSITY || verbosity_ > MAX_VERBOSITY) return;
        defaultLevel_ = verbosity_;
    }

    /**
     * For debugging purposes.
     */
    public String toString()
    {
        String retString = "invalid";
        // Names the current level, not the default.
        switch(getVerbosity())
        {
            case VERBOSE:
                retString = "VERBOSE";
                break;
            case NORMAL:
                retString = "NORMAL";
                break;
            case TERSE:
                retString = "TERSE";
                break;
            case SILENT:
                retString = "SILENT";
                break;
            default:
                retString = Integer.toString(getVerbosity());
                break;
        }
        return retString;
    }
    
    /**
     * The default verbosity level used for this object.
     */
    protected int defaultLevel_ = Verbosity.NORMAL; 
    
    /**
     * The current verbosity level used for this object.
     */
    protected int currentLevel_;
    
}
