/*
 * Queues tasks and runs them up to a concurrency limit. Tasks are kept in buckets, which are lists
 * of tasks that share one group: workList holds running buckets and waitList holds queued ones.
 * addTask first tries to merge a task into a bucket whose first task can replace it, and otherwise
 * opens a new waiting bucket. dispatch moves buckets from the front of the wait list to the work
 * list and starts their tasks. A finished task leaves its bucket, empty buckets are dropped, and a
 * dispatch is posted to fill the freed slots.
 */
package net.vallara.ads.common.scheduling;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.concurrent.AdLog;

/**
 * <pre>
 * This class is not thread safe
 *
 *</pre>
 */
public class TaskDispatcher {
    /**
     * When false, addTask only queues, and work starts on resume or after some task finishes.
     */
    private boolean sequential;
    private boolean paused;
    /**
     * Counts buckets, not tasks: a bucket of three merged tasks fills one slot.
     */
    private int maxConcurrent;
    private List<List<Task>> workList;
    private List<List<Task>> waitList;
    private Scheduler scheduler;

    public TaskDispatcher() {
        this(10);
    }

    public TaskDispatcher(int maxConcurrent) {
        this(maxConcurrent, true);
    }

    public TaskDispatcher(int maxConcurrent, boolean sequential) {
        this.maxConcurrent = maxConcurrent;
        workList = new ArrayList<>(maxConcurrent);
        waitList = new ArrayList<>();
        this.sequential = sequential;
    }

    private void dispatchIfSequential() {
        if (sequential) {
            dispatch();
        }
    }

    /**
     * Removes the task from the first bucket that holds it and drops that bucket if it is now
     * empty, so the list sizes in dispatch count only live buckets.
     */
    private boolean removeFromLists(Task task, List<List<Task>> listOfLists) {
        boolean found = false;
        List<Task> toBeRemoved = null;
        for (List<Task> list : listOfLists) {
            if (list.contains(task)) {
                found = true;
                list.remove(task);
                toBeRemoved = list;
                break;
            }
        }

        if (found && toBeRemoved.isEmpty()) {
            listOfLists.remove(toBeRemoved);
        }

        return found;
    }

    /**
     * Returns the index of the bucket the task joined, or -1 if no bucket's first task can replace
     * it. Joining also moves the task onto that bucket's group.
     */
    private int insertIntoList(Task task, List<List<Task>> listOfLists) {

        int index = -1;

        for (int i = 0; i < listOfLists.size(); i++) {
            List<Task> list = listOfLists.get(i);
            if (!list.isEmpty()) {
                Task firstTask = list.get(0);
                if (task.isReplaceableBy(firstTask)) {
                    task.setGroup(firstTask.getGroup());
                    list.add(task);
                    return i;
                }
            }

        }

        return index;

    }

    /**
     * Matches with equals on each task's tag, and a null tag never matches.
     */
    public List<Task> getTasksByTag(Object tag) {
        List<Task> result = new ArrayList<>();
        for (List<Task> list : workList) {
            for (Task task : list) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    result.add(task);
                }
            }
        }

        for (List<Task> list : waitList) {
            for (Task task : list) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    result.add(task);
                }
            }
        }

        return result;
    }

    public void addTask(Task task) {
        addTask(task, false);
    }

    public void addTask(Task task, boolean highPriority) {

        if (task == null) {
            return;
        } else {
            task.dispatcher = this;
        }

        // A task merged into a running bucket skips the dispatch below because its group is
        // already running.
        int index = insertIntoList(task, workList);

        if (index < 0) {
            index = insertIntoList(task, waitList);
            if (index < 0) {
                index = waitList.size();
                List<Task> list = new ArrayList<>();
                list.add(task);
                waitList.add(list);
            }
            // Example: with three waiting buckets, a new high-priority bucket at index 3 is moved
            // to index 0 and is dispatched next.
            if (highPriority && index != 0) {
                List<Task> list = waitList.remove(index);
                waitList.add(0, list);
            }

            AdLog.debug("Wait List:" + waitList.size() + "  Work List:" + workList.size());
            dispatchIfSequential();
        }
    }


    /**
     * Resume the dispatcher and start all waiting tasks if there are free slots in the running list.
     */
    public void resume() {
        this.paused = false;
        dispatch();
    }

    public void cancelByTag(Object tag) {
        List<Task> tasksByTag = getTasksByTag(tag);
        for (Task task : tasksByTag) {
            task.cancel();
        }
    }

    /**
     * Call this method to notify dispatcher some task is finished.
     * <pre>
     * Usually you don't need to call this method explicitly unless you use a fully customized subclass of Task
     *
     * If the task providing group to the task calls task.onSuccess() or task.onFailed(), this method is automatically called.
     *</pre>
     *
     * @param task The task which has been just finished
     */
    public void onTaskFinished(Task task) {

        // The running buckets are searched first, then the waiting ones.
        if (!removeFromLists(task, workList)) {
            removeFromLists(task, waitList);
        }

        if (workList.isEmpty() && waitList.isEmpty()) {
            AdLog.debug("Task dispatcher becomes empty.");

        }
        // Only one pending dispatch is kept, so a burst of finishes leads to a single dispatch.
        if (scheduler != null) {
            scheduler.cancel();
        }
        // Posting defers the dispatch until the finishing task's release has returned. It needs a
        // thread with a Looper.
        scheduler = new Scheduler();
        scheduler.post(new Runnable() {

            @Override
            public void run() {
                dispatch();
            }
        });
    }

    protected void dispatch() {
        if (!paused) {
            // Example: with maxConcurrent 2, one running bucket and three waiting, one bucket
            // moves over and two stay waiting.
            while (workList.size() < maxConcurrent && waitList.size() > 0) {
                List<Task> list = waitList.get(0);
                waitList.remove(0);
                workList.add(list);
                // Iterates over a copy so the bucket can change while its tasks start.
                List<Task> tempList = new ArrayList<>(list);
                for (Task task : tempList) {
                    task.start();
                    AdLog.debug("Start task:" + task);
                }
            }
            AdLog.debug("Wait List:" + waitList.size() + "  Work List:" + workList.size());
        }
    }

    /**
     * Drops the waiting buckets without cancelling or notifying their tasks.
     */
    public void clearWaiting() {
        waitList.clear();
    }

    /**
     * Each cancel runs release, which calls onTaskFinished and removes the task from its bucket
     * and any emptied bucket from waitList; those removals are what end both loops. Running
     * buckets are left as they are.
     */
    public void cancelAll() {
        while (!waitList.isEmpty()) {
            List<Task> list = waitList.get(0);
            while (!list.isEmpty()) {
                Task task = list.get(0);
                task.cancel();
            }
        }
    }

    public int countTasks() {
        int result = 0;
        for (List<Task> list : workList) {
            result += list.size();
        }
        for (List<Task> list : waitList) {
            result += list.size();
        }
        return result;
    }

    public List<Task> getWaitingTasks() {
        List<Task> list = new ArrayList<>();
        for (List<Task> tasks : waitList) {
            list.addAll(tasks);
        }
        return list;
    }
}
