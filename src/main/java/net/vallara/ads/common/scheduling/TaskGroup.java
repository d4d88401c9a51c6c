/*
 * Does the shared work behind one or more tasks. start runs onStart once, and only from INIT. The
 * subclass reports its result with onSuccess or onFailed, which post it to each member task
 * through a Scheduler, so tasks hear of it on a later handler turn. When its last task is removed,
 * the group cancels itself along with any pending post.
 */
package net.vallara.ads.common.scheduling;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.concurrent.ErrorInfo;

public abstract class TaskGroup {
    private final List<Task> tasks = new ArrayList<>();
    protected Scheduler scheduler;
    protected TaskState state = TaskState.INIT;
    /**
     * Set on success but not on failure.
     */
    protected boolean finished = false;


    protected abstract void onStart();

    protected TaskState getState() {
        return state;
    }

    protected void onProgress(float progress) {
        // Copied because a task may change this group's task list while handling progress.
        List<Task> tasks = new ArrayList<>(this.tasks);
        for (Task task : tasks) {
            task.onProgress(progress);
        }
    }

    protected void cancel() {
        state = TaskState.CANCELED;
        if (scheduler != null) {
            scheduler.cancel();
            scheduler = null;
        }

    }

    protected final void start() {
        if (state == TaskState.INIT) {
            state = TaskState.RUNNING;
            this.onStart();
        }
    }

    protected void onSuccess() {
        finished = true;
        state = TaskState.SUCCESS;
        // A result is posted only while no scheduler exists, so any later report is dropped until
        // cancel clears the scheduler.
        if (scheduler == null) {
            scheduler = new Scheduler();
            scheduler.post(new Runnable() {

                @Override
                public void run() {
                    // Each task's onSuccess releases it, which removes it from this list, so the
                    // loop runs over a copy.
                    List<Task> tasks = new ArrayList<>(TaskGroup.this.tasks);
                    for (Task task : tasks) {
                        task.onSuccess();
                    }
                }
            });
        }
    }

    protected void onFailed(final ErrorInfo errorInfo) {
        state = TaskState.FAILED;
        if (scheduler == null) {
            scheduler = new Scheduler();
            scheduler.post(new Runnable() {

                @Override
                public void run() {
                    List<Task> tasks = new ArrayList<>(TaskGroup.this.tasks);
                    for (Task task : tasks) {
                        task.onFailed(errorInfo);

                    }

                }
            });
        }
    }

    void addTask(Task task) {
        if (!this.tasks.contains(task)) {
            this.tasks.add(task);
        }
    }

    /**
     * Emptying the group cancels it, which stops a result post that is still pending.
     */
    void removeTask(Task task) {
        this.tasks.remove(task);
        if (this.tasks.isEmpty()) {
            cancel();
        }
    }
}
