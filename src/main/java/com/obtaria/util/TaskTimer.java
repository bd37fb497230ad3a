package com.obtaria.util;

/**
 * This class is used to time a specific task.  The static methods in this class 
 * allow a task to run for at most a specified period of time. 
 */
public class TaskTimer
{
    /**
     * Run a task for the specified time.  After the specified time elapses, timeOutTask()
     * will return and the task will be stopped.  Note that there is no guarantee when
     * the task is actually stopped.
     * @return true if the task completed normally; false if the task was timed out
     */
    public static boolean timeOutTask(Runnable task_, long timeOutInterval_)
    {
        Thread timedThread = new Thread(task_);
        timedThread.start();
        boolean completed = false;
        try
        {
            // Waits up to the interval; per Thread.join, 0 means wait until the task ends.
            timedThread.join(timeOutInterval_);
            completed = !timedThread.isAlive();
        }
        catch(InterruptedException ie){}
        finally
        {
            // Also runs when the waiting thread is interrupted, which counts as not completed.
            if (!completed) timedThread.stop();
        }
        return completed;
    }

    private TaskTimer() {}
}
