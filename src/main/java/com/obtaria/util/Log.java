package com.obtaria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A simple class for general verbose logging.
 */
public class Log
    implements Verbosity
{
    /**
     * Test this class.  Only System.out is used as a log target in this test.
     * @see Verbosity
     */
    public static void main(String args[])
    {
        Log outLog = new Log();
        outLog.testLog();
    }

    /**
     * Create a Log using the given File.  The file will be 
     * closed by close().  If VERBOSE is set, then the resulting 
     * Log will be enabled.
     * @see <a href=#setLogging(boolean)>setLogging()</a>
     * @see java.io.OutputStream
     */
    public Log(File file_)
    {
        // The file is not opened here; newLogOutput opens it only when logging is enabled.
        origLogTarget_ = file_;
        initializeLogState();
    }

    /**
     * Create a Log using the given filename.  A FileOutputStream 
     * will be constructed using this name that will be closed by close().  
     * If VERBOSE is set, then the resulting Log will be enabled. 
     * @see <a href=#setLogging(boolean)>setLogging()</a>
     * @see java.io.OutputStream
     */
    public Log(String fileName_)
    {
        origLogTarget_ = fileName_;
        initializeLogState();
    }

    /**
     * Create a Log using the given OutputStream.  A PrintWriter, with autoflush enabled, 
     * will be constructed using this OutputStream but it will not be closed when done.  
     * If VERBOSE is set, then the resulting Log will be enabled.
     * @see <a href=#setLogging(boolean)>setLogging()</a>
     * @see java.io.OutputStream
     */
    public Log(OutputStream out_)
    {
        // close() skips closing when the target is a PrintWriter, so the caller's stream stays
        // open.
        PrintWriter pw = new PrintWriter(out_, true);
        origLogTarget_ = pw;
        initializeLogState();
    }

    /**
     * Create a Log using System.err.  If VERBOSE is set, then the resulting Log will be 
     * enabled. 
     * @see <a href=#setLogging(boolean)>setLogging()</a>
     */
    public Log()
    {
        this(System.err);
    }

    /**
     * Indicate whether the log encountered an error during I/O.  
     * Unlike other similar methods, this one also calls flush() prior 
     * to checking for a problem, so this may incur certain overhead.  
     * @see #close()
     * @see #setLogging(boolean)
     * @see java.io.PrintWriter#checkError()
     */
    public boolean checkError()
    {
        flush();    // So new problems are detected
        // trouble_ records a failure to open a file; the writer's own error flag covers write
        // failures.
        return trouble_ | (logOutput_ != null && logOutput_.checkError());
    }

    /**
     * Get the last IOException thrown during log I/O.
     */
    public IOException getException()
    {
        return lastException_;
    }

    /**
     * If true, logging is occurring.
     * @return Whether the log is on or off.
     * @see #setLogging(boolean)
     */
    public boolean getLogging()
    {
        return logging_;
    }

    /**
     * Get the log output, or null if logging is off.
     */
	public PrintWriter getLogOutput()
	{
		return (logging_) ? logOutput_ : null;
	}

    /**
     * Get the current default verbosity setting associated with this log 
     * object.
     * <p>Normally the default is NORMAL.
     * @see #setDefaultVerbosity(int)
     */
    public int getDefaultVerbosity()
    {
        return logVerbosity_.getDefaultVerbosity();
    }
    
    /**
     * Get the current verbosity setting associated with this log object.  
     * This is the "actual" setting, as opposed to the default.  It is 
     * NORMAL unless set differently.
     * @see #setVerbosity(int)
     * @see #setDefaultVerbosity(int)
     */
    public int getVerbosity()
    {
        return logVerbosity_.getVerbosity();
    }
    
    /**
     * Turn logging off and close the log output, unless the log was 
     * given as an OutputStream.
     * @see #setLogging(boolean)
     */
    public void close()
    {
        // Logging goes off first, so later print calls return before touching the cleared writer.
        setLogging(false);
        // A repeated close() returns at the null check. A later setLogging(true) reopens a file
        // target; a File is truncated, a file name appended to.
        if ((origLogTarget_ instanceof PrintWriter) || logOutput_ == null) return;
        logOutput_.close();
        logOutput_ = null;
    }

    /**
     * Enable or disable logging.  If the current log output is not yet initialized but 
     * logging is enabled here, the log output is created from the original log target.  
     * Logging stays off if no log output could be created.
     * @param selection_ True to begin logging to the declared output destination, 
     * false to stop logging.
     * @see #getLogging()
     * @see #close()
     * @see #getLogOutput()
     */
    public void setLogging(boolean selection_)
    {
        // The output is created lazily. If opening fails, logOutput_ stays null and logging stays
        // off.
        if (selection_ && logOutput_ == null) logOutput_ = newLogOutput();
        // Invariant: logging_ is true only while logOutput_ is non-null, which the print methods
        // rely on.
        logging_ = (selection_ && logOutput_ != null); 
    }

    /**
     * Set a new verbosity level for this log object.
     * @param verbosity_ the new level.  This must be one of the static values defined in 
     * {@link Verbosity}.
     * @see com.obtaria.util.Verbosity
     * @see #getDefaultVerbosity()
     * @see #setDefaultVerbosity(int)
     * @see #getVerbosity()
     */
    public void setVerbosity(int verbosity_)
    {
        logVerbosity_.setVerbosity(verbosity_);
    }
    
    /**
     * Set a new default verbosity level for this log object.  Note that if logging has 
     * already occurred, then the default verbosity level may already have been used.
     * @param verbosity_ the new level.  This must be one of the static values defined in 
     * {@link Verbosity}.
     * @see com.obtaria.util.Verbosity
     */
    public void setDefaultVerbosity(int verbosity_)
    {
        logVerbosity_.setDefaultVerbosity(verbosity_);
    }

    /**
     * Print a "Enter" message.
     */
    public void enter(String methodName_)
    {
        enter(methodName_, getDefaultVerbosity());
    }

    /**
     * Print an "Enter" message at the given level.
     * @see #enter(String)
     * @see <a href=#getDefaultVerbosity()>getDefaultVerbosity()</a>
     * @see <a href=#setVerbosity(int)>setVerbosity()</a>
     */
    public void enter(String methodName_, int verbosityLevel_)
    {
        println(methodName_ + ":Enter", verbosityLevel_);
    }

    /**
     * Print an "Exit" message.
     */
    public void exit(String methodName_)
    {
        exit(methodName_, getDefaultVerbosity());
    }

    /**
     * Print an "Exit" message.
     * @see #enter(java.lang.String, int)
     * @see <a href=#getDefaultVerbosity()>getDefaultVerbosity()</a>
     */
    public void exit(String methodName_, int verbosityLevel_)
    {
        println(methodName_ + ":Exit", verbosityLevel_);
    }

    /**
     * Print a message at the default verbosity level.
     * @see #println(java.lang.String, int)
     * @see <a href=#getDefaultVerbosity()>getDefaultVerbosity()</a>
     * @see <a href=#setVerbosity(int)>setVerbosity()</a>
     */
    public void print(String message_)
    {
        print(message_, getDefaultVerbosity());
    }

    /**
     * Print a message at the level specified.
     */
    public void print(String string_, int verbosityLevel_)
    {
        if (!logging_) return;
        // Higher numbers are more verbose. A message prints only if its level is at most the
        // current one: at NORMAL (2), TERSE (1) prints and VERBOSE (3) does not.
        if (verbosityLevel_ > getVerbosity()) return;
        logOutput_.print(string_);
    }

    /**
     * Print a newline at the default verbosity level.
     */
    public void println()
    {
        println(getDefaultVerbosity());
    }

    /**
     * Print a newline at the given level, if current (not default) verbosity is 
     * greater than or equal to the given level.
     */
    public void println(int verbosityLevel_)
    {
        if (!logging_) return;
        if (verbosityLevel_ > getVerbosity()) return;
        logOutput_.println();
    }

    /**
     * Print a message at the default verbosity level.
     */
    public void println(String string_)
    {
        println(string_, getDefaultVerbosity());
    }

    /**
     * Print a message at the given level, if current (not default) verbosity is 
     * greater than or equal to the given level.
     */
    public void println(String string_, int verbosityLevel_) 
    {
        if (!logging_) return;
        if (verbosityLevel_ > getVerbosity()) return;
        logOutput_.println(string_);
    }
    
    /**
     * Insure all data is output to the target.
     * @see #checkError()
     */
    public void flush()
    {
        // logging_ implies a non-null writer, so no null check is needed.
        if (logging_) logOutput_.flush();
    }
    
    /**
     * Initialize all the state of this Log.  Sets the initial verbosity to NORMAL.
     * Logging is enabled only if the VERBOSE system property is set; if it holds 
     * an integer, that becomes the verbosity.
     * @see <a href=#setVerbosity(int)>setVerbosity()</a>
     */
    protected void initializeLogState()
    {
        trouble_ = false;
        // Must come before setLogging and setVerbosity below, which use this object.
        logVerbosity_ = new Verbose(NORMAL);
        String logging = System.getProperty("VERBOSE");
        // Any value of the property turns logging on. A non-numeric value keeps NORMAL; an
        // out-of-range number is ignored by Verbose. Example: VERBOSE=3 logs everything.
        if (logging == null) {setLogging(false);return;}
        setLogging(true);
        try {
            setVerbosity(Integer.parseInt(logging));
            return;
        } catch(Exception ex) {
            return;
        }
    }

    /**
     * Return the log output target corresponding to the original log target 
     * object.
     */
    protected PrintWriter newLogOutput()
    {
        if (logOutput_ != null) return logOutput_;
        // A null target yields null, so logging stays off.
        if (origLogTarget_ == null) return logOutput_;
        PrintWriter newOutput = null;
        if (origLogTarget_ instanceof File) {
            File file = (File)origLogTarget_;
            try {
                // FileOutputStream truncates an existing file.
                FileOutputStream fos = new FileOutputStream(file);
                newOutput = new PrintWriter(fos, true);
            } catch(IOException io) {
                // The failure is recorded, not thrown; the caller gets null, and checkError and
                // getException report it.
                lastException_ = io;
                trouble_ = true;
            }
        } else if (origLogTarget_ instanceof String) {
            String fileName = (String)origLogTarget_;
            try {
                // Appended to: callers delete a file they want fresh, and the manager's and
                // sessions' logs may share one file.
                FileOutputStream fos = new FileOutputStream(fileName, true);
                newOutput = new PrintWriter(fos, true);
            } catch(IOException io) {
                lastException_ = io;
                trouble_ = true;
            }
        } else if (origLogTarget_ instanceof PrintWriter) {
            newOutput = (PrintWriter)origLogTarget_;
        }
        return newOutput;
    }

    /**
     * Finalize this object.  This may not be called reliably by the Java system but it 
     * is here just in case.
     */
    protected void finalize()
        throws Throwable
    {
        close();
        super.finalize();
    }

    /**
     * Test routine for this class.
     */
    protected boolean testLog()
    {
        // Builds its own Log over System.out; it logs only if the VERBOSE property is set.
        Log outLog = new Log(System.out);
        System.out.println("Logging\t= [" + outLog.getLogging() + "]");
        System.out.println("Verbosity\t= [" + outLog.getVerbosity() + "]");
        System.out.println("Default verbosity\t= [" + outLog.getDefaultVerbosity() + "]");
        System.out.println();
        // SILENT is the lowest level, so enter and exit print whenever logging is on.
        outLog.enter("outLog test", SILENT);
        System.out.println("System.out-Print Default level message");
        outLog.println("\tVerbosity >= default");
        System.out.println("System.out-Print TERSE level message");
        outLog.println("\tVerbosity >= TERSE", TERSE);
        System.out.println("System.out-Print NORMAL level message");
        outLog.println("\tVerbosity >= NORMAL", NORMAL);
        System.out.println("System.out-Print VERBOSE level message");
        outLog.println("\tVerbosity >= VERBOSE", VERBOSE);
        outLog.exit("outLog test", SILENT);
        return false;
    }
    protected Verbose logVerbosity_;
    protected PrintWriter logOutput_;
    protected boolean trouble_;
    protected boolean logging_;
    protected IOException lastException_;
    
    protected Object origLogTarget_;
}
