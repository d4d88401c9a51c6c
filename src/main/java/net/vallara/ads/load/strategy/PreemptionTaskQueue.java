/*
 * A TaskDispatcher that reports the end of its work once per startWithTimeout call. The end comes
 * either from onTaskFinished seeing the queue empty or from the timeout cancelling every task;
 * notifyFinished stops the timer and clears the callback before calling it.
 */
package net.vallara.ads.load.strategy;

import net.vallara.ads.common.scheduling.Scheduler;
import net.vallara.ads.common.scheduling.Task;
import net.vallara.ads.common.scheduling.TaskDispatcher;

/**
 * Sequential 任务调度队列
 */
public class PreemptionTaskQueue extends TaskDispatcher {
    private Scheduler timer;

    public PreemptionTaskQueue(int concurrency) {
        super(concurrency, false);
    }

    private FinishCallback callback;

    private void notifyFinished() {
        if (timer != null) {
            timer.cancel();
        }
        if (callback != null) {
            // The callback is cleared before it runs, so a later task finish or timer cannot call
            // it a second time while it starts the next queue.
            FinishCallback cb = callback;
            callback = null;
            cb.onFinished();
        }
    }

    /**
     * A positive timeout arms a timer that cancels all tasks and finishes; zero cancels and
     * finishes at once; a negative value, as from start, sets no limit.
     */
    public void startWithTimeout(long timeout, FinishCallback cb) {
        callback = cb;
        if (timer != null) {
            timer.cancel();
        }

        // An empty queue finishes inside this call and is never resumed.
        if (countTasks() == 0) {
            notifyFinished();
        } else {
            if (timeout > 0) {
                timer = new Scheduler();
                timer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelAll();
                        notifyFinished();
                    }
                }, timeout);
            } else if (timeout == 0) {
                cancelAll();
                notifyFinished();
            }
            this.resume();
        }
    }

    public void start(FinishCallback cb) {
        startWithTimeout(-1, cb);
    }

    @Override
    public void onTaskFinished(Task task) {
        super.onTaskFinished(task);
        if (countTasks() == 0) {
            notifyFinished();
        }
    }

    public interface FinishCallback{
        void onFinished();
    }
}
