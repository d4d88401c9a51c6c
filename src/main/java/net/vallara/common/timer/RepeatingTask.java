/*
 * Runs a Runnable on an Android Handler after a delay and supports cancellation. The posted
 * wrapper checks a cancel flag before each run and, while repeating, posts itself again after the
 * period.
 */
package net.vallara.common.timer;

import android.os.Handler;

public class RepeatingTask
{
    private long delay;
    private long period;
    private boolean repeating;
    private boolean cancelled;
    private Handler handler;
    private Runnable task;

    private void schedule(final int delay, final int period, final boolean repeating, final Handler handler, final Runnable runnable)
    {
        this.period = period;
        this.delay = delay;
        this.repeating = repeating;
        this.handler = handler;
        cancelled = false;

        task = new Runnable()
        {
            @Override
            public void run()
            {
                // cancel sets the flag and clears task, so a wrapper that still runs after
                // removeCallbacks skips the runnable.
                if (cancelled || task == null)
                {
                    return;
                }

                runnable.run();

                // Re-post itself while repeating.
                if (RepeatingTask.this.repeating)
                {
                    RepeatingTask.this.handler.postDelayed(task, RepeatingTask.this.period);
                }
            }
        };

        handler.postDelayed(task, delay);

    }

    public void cancel()
    {
        cancelled = true;
        if (handler != null)
        {
            handler.removeCallbacks(task);
        }
        task = null;
    }

    public void start(Runnable runnable, int delay)
    {
        // new Handler() binds to the calling thread's Looper, so start needs a thread that has
        // one, and period 0 with repeating false makes it a single delayed run.
        schedule(delay, 0, false, new Handler(), runnable);
    }
}
