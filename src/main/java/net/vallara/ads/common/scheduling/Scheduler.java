/*
 * Makes a Handler post cancellable. The caller's runnable is wrapped in one that checks a cancel
 * flag before running and, when repeating, re-posts itself after the interval. The public post
 * methods schedule a single run with no repeat. cancel removes the pending wrapper and clears it.
 */
package net.vallara.ads.common.scheduling;

import android.os.Handler;

public class Scheduler {

    private boolean repeating;
    private Runnable runnable;
    private Handler handler;
    private long interval;
    private long delay;
    /**
     * Set by cancel and checked by the wrapper, so a wrapper the handler has already dequeued
     * still skips the work.
     */
    private boolean cancelled;

    /**
     * 调度事件
     *
     * @param runnable 需要调度执行的runnable
     * @param handler  执行使用的handler
     * @param interval repeat时的间隔
     * @param delay    延时的时间
     */
    private void schedule(long delay, int interval, boolean repeating, Handler handler, final Runnable runnable) {
        this.interval = interval;
        this.delay = delay;
        this.repeating = repeating;
        this.handler = handler;
        cancelled = false;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Both checks are needed because cancel clears the runnable field as well as
                // setting the flag.
                if (!cancelled && Scheduler.this.runnable != null) {
                    runnable.run();
                    if (Scheduler.this.repeating) {
                        Scheduler.this.handler.postDelayed(Scheduler.this.runnable, Scheduler.this.interval);
                    }
                }
            }
        };

        this.handler.postDelayed(this.runnable, this.delay);

    }

    public void cancel() {
        cancelled = true;
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        runnable = null;

    }

    public void post(Runnable runnable) {
        // new Handler() binds to the calling thread's Looper, so post and postDelayed need a
        // thread that has one.
        schedule(0, 0, false, new Handler(), runnable);
    }

    public void postWithHandler(Runnable runnable, Handler handler, long delay) {
        schedule(delay, 0, false, handler, runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        schedule(delay, 0, false, new Handler(), runnable);
    }

}
