/*
 * A runnable that schedules itself from its constructor. On the main thread it is posted to the
 * main looper with the delay; otherwise a new thread sleeps for the delay and then calls execute.
 * Exceptions from the sleep or from execute are swallowed.
 */
package com.obnomex.util;

import android.os.Handler;
import android.os.Looper;

public abstract class DelayedTask implements Runnable {
    protected final int delayMillis;
    protected final boolean runOnMainThread;

    public abstract void execute ();

    public final void run (){
        if (!this.runOnMainThread){
            try{
                Thread.sleep(this.delayMillis);
            }catch (Throwable t){
            }
        }

        try{
            execute();
        }catch (Throwable t){
        }
    }
    /**
     * Scheduling happens here, so on a background thread execute can start before a subclass
     * constructor has finished assigning its fields.
     */
    public DelayedTask(int delayMillis, boolean runOnMainThread){
        this.delayMillis = delayMillis;
        this.runOnMainThread = runOnMainThread;

        if (this.runOnMainThread){
            new Handler(Looper.getMainLooper())
                    .postDelayed(this, delayMillis);
        }else{
            new Thread(this).start();
        }
    }

}
