package com.obtaria.util;

import java.io.Serializable;

/** 
 * A generic Timer thread object.  To use this object, the target object 
 * must implement Timed.
 * @see Timed
 */
public class Timer 
    extends Thread
    implements Serializable
{
    /** 
     * Create a Timer thread to call the tick() method of the given target once 
     * per every given time interval. 
     */
    public Timer(Timed target_, long timerInterval_) 
    {
        this.target_ = target_;
        interval_ = timerInterval_;
        // A daemon thread does not keep the JVM running.
        setDaemon(true);
    }
    
    public void run() 
    {
        while (isRunning) 
        {
            // Timed from the start of each sleep, so the period is the interval plus the time
            // tick() takes.
            long began = System.currentTimeMillis();
            // If the interval has not elapsed (which it will somewhat,
            // anyway, even when calling interrupt() breaks the sleep),
            // sleep again for what remains of the interval.
            for (long current = 0; current < interval_; 
                current = System.currentTimeMillis() - began) try 
            {
                Thread.sleep(interval_ - current);
			} catch (InterruptedException ie) {
				// An interrupt while still running resumes sleeping for the rest of the interval.
				if (!isRunning) {return;}
			}
            target_.tick(this);
        }
    }

    public void stopTimer() 
    {
        isRunning = false;
        // Interrupting wakes a sleeping timer so the stop takes effect at once; a tick() in
        // progress finishes first.
        interrupt();
    }

    protected Timed target_;
	// Set before the thread starts, so a stopTimer() that comes before run() holds.
	private volatile boolean isRunning = true;
    protected long interval_;
}
