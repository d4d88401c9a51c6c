/*
 * A Task is one caller's interest in a TaskGroup, which does the real work, and several tasks can
 * share one group. Starting a task starts its group. The group reports success or failure back to
 * each task, which notifies its callback and then releases itself. Release detaches the task from
 * its group and its dispatcher so the dispatcher can fill the freed slot.
 */
package net.vallara.ads.common.scheduling;

import net.vallara.ads.common.concurrent.ErrorInfo;

public abstract class Task {
    protected TaskGroup group;
    protected TaskState state = TaskState.INIT;

    protected Task(TaskGroup group) {
        this.group = group;
        this.group.addTask(this);
    }

    /**
     * Returning true lets the dispatcher merge this task into the group of a queued task; the base
     * class never merges.
     */
    public boolean isReplaceableBy(Task task) {
        return false;
    }

    protected TaskGroup getGroup() {
        return group;
    }

    public void start() {
        if (state == TaskState.INIT) {
            state = TaskState.RUNNING;
            this.group.start();
        }
    }

    public void cancel() {
        state = TaskState.CANCELED;
        release();
    }

    /**
     * The callback is cleared first so no later result reaches it. Removing the last task from a
     * group cancels that group.
     */
    private void release() {
        callback = null;
        this.group.removeTask(this);
        if (dispatcher != null) {
            dispatcher.onTaskFinished(this);
        }
        if (scheduler != null) {
            scheduler.cancel();
        }
    }

    protected void onProgress(float progress) {
    }

    protected void onSuccess() {
        state = TaskState.SUCCESS;
        if (callback != null) {
            callback.onSuccess();
        }
        release();
    }

    protected void onFailed(ErrorInfo errorInfo) {
        state = TaskState.FAILED;
        if (callback != null) {
            callback.onFailed(errorInfo);
        }
        release();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    private Object tag;
    private TaskCallback callback;
    TaskDispatcher dispatcher;
    private Scheduler scheduler;


    public TaskDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * The task copies the new group's state, so a task that joins a running group is not started a
     * second time by start.
     */
    void setGroup(TaskGroup group) {
        this.group.removeTask(this);
        this.group = group;
        this.state = this.group.getState();
        this.group.addTask(this);
    }
}
