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

    private TimeoutCallback callback;

    private void dispatchIfSequential() {
        if (timer != null) {
            timer.cancel();
        }
        if (callback != null) {
            TimeoutCallback cb = callback;
            callback = null;
            cb.onTimeout();
        }
    }

    public void startWithTimeout(long timeout, TimeoutCallback cb) {
        callback = cb;
        if (timer != null) {
            timer.cancel();
        }

        if (countTasks() == 0) {
            dispatchIfSequential();
        } else {
            if (timeout > 0) {
                timer = new Scheduler();
                timer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelAll();
                        dispatchIfSequential();
                    }
                }, timeout);
            } else if (timeout == 0) {
                cancelAll();
                dispatchIfSequential();
            }
            this.resume();
        }
    }

    public void start(TimeoutCallback cb) {
        startWithTimeout(-1, cb);
    }

    @Override
    public void onTaskFinished(Task task) {
        super.onTaskFinished(task);
        if (countTasks() == 0) {
            dispatchIfSequential();
        }
    }

    public interface TimeoutCallback{
        void onTimeout();
    }
}
