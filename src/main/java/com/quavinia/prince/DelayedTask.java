/*
 * Polls on the thread that runs it, every 200 ms, until a named feature becomes available, a
 * timeout passes or cancel is called, then posts a FeatureStateEvent with the outcome unless
 * cancelled.
 */
package com.quavinia.prince;

import com.quavinia.prince.events.FeatureStateEvent;

import org.greenrobot.eventbus.EventBus;

public class DelayedTask implements Runnable
{
    private String featureName;
    private long timeoutMillis;
    /**
     * Volatile, so a cancel from another thread is seen by the polling loop.
     */
    private volatile boolean cancelled;

    public DelayedTask(String featureName, long timeoutMillis)
    {
        this.featureName = featureName;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void run()
    {
        long begin = System.currentTimeMillis();
        boolean result;
        // The sleep follows every check, even a successful one, and interrupts do not end the
        // loop; with a 1000 ms timeout, a feature that never appears is checked about five times
        // before enabled=false is posted.
        do
        {
            result = isFeatureReady();
            try
            {
                Thread.sleep(200);
            }
            catch(InterruptedException e)
            {
            }
        } while(!result && System.currentTimeMillis() - begin < timeoutMillis && !cancelled);

        if(cancelled)
            return;

        FeatureStateEvent event = new FeatureStateEvent();
        event.feature = featureName;
        event.enabled = result;
        EventBus.getDefault().post(event);
    }

    public void cancel()
    {
        cancelled = true;
    }

    private boolean isFeatureReady()
    {
        // String.valueOf turns a null name into "null", so the switch does not throw; unknown
        // names report false and wait out the full timeout.
        switch(String.valueOf(featureName))
        {
            case "floating_window":
                return OverlayHelper.canDrawOverlays();
        }
        return false;
    }
}
