package com.obtaria.util;

import java.io.Serializable;

/** 
 * This interface is implemented by those classes that are to be the target 
 * of a Timer thread.
 * <p>Example:<pre>
 * public void startTimer()
 * {
 *     timer = new Timer(this, timerInterval);
 *     timer.start();
 * }
 *
 * public void stopTimer()
 * {
 *     timer.stopTimer();
 *     timer = null;
 * } </pre>
 * @see Timer
 */
public interface Timed
    extends Serializable
{
    /**
     * This method is called by the associated Timer thread once every 
     * interval given to it.
     */
    public void tick(Timer timer_);   
}
