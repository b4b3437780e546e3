/*
 * Defines the lifecycle every search follows. start validates and either sends getError to the
 * callback or resets the task and hands it to the RequestDispatcher, which later calls execute.
 * enqueue shares the dispatcher worker's lock, queue and active list, and flags active duplicates
 * as pending. finish stores the result, sets finished and returns the task to the dispatcher,
 * keeping retain only when the task is pending.
 */
package app.search.filter;

import java.util.Objects;

/**
 * An abstract class for a traditional search task
 */
public abstract class SearchTask implements Cloneable 
{
    public static interface Callback 
    {
        public void onStart();
        public void onError(String error);
    }

    public static interface Filter 
    {
        public boolean onSearchResult(Object object);
    }

    /**
     * isDuplicate compares tasks by this id alone.
     */
    public final int taskId;
    public final RequestDispatcher scheduler;

    /**
     * Holds the requestCode passed to start; -1 until start is called.
     */
    public int resultCode = -1;
    public Callback callback = null;
    public boolean running = false;
    public boolean pending = false;
    /**
     * finish clears it unless the task is pending; LocationSearch.setLocationText sets it when the
     * text changes.
     */
    public boolean retain = true;
    public boolean cardLockEnabled = true;
    public Object result = null;
    public boolean finished = false;

    public SearchTask(int taskId, RequestDispatcher scheduler) {
        this.taskId = taskId;
        this.scheduler = scheduler;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(this.getClass().toString() + " must implement clone()!");
    }

    /**
     * An invalid task never enqueues; the callback receives getError() instead. The card-lock flag
     * and request code are stored first, so they apply either way.
     */
    public void start(boolean cardLockEnabled, Callback callback, int requestCode) {
        this.cardLockEnabled = cardLockEnabled;
        this.resultCode = requestCode;
        this.callback = callback;
        if (isValid()) {
            if (this.callback != null) this.callback.onStart();
            // reset and enqueue happen under the task lock, so subclass state is reset before
            // another thread holding that lock can see the task queued.
            synchronized (this) {
                this.running = false;
                reset();
                this.scheduler.enqueue(this, false);
            }
        } else {
            if (this.callback != null) this.callback.onError(getError());
        }
    }

    public abstract String getTitle();
    public abstract String getError();
    public synchronized boolean isRunning() { return this.running; }
    public abstract boolean isValid();
    /**
     * Tasks with different settings but one taskId still count as duplicates.
     */
    public boolean isDuplicate(SearchTask other) { return other != null && this.taskId == other.taskId; }

    public void enqueue() {
        RequestDispatcher.DispatchThread dispatcher = this.scheduler.worker;
        // Throws NullPointerException when the dispatcher has no worker.
        Objects.requireNonNull(dispatcher);
        synchronized (dispatcher.lock) {
            // Mark matching tasks that are already active as pending
            for (SearchTask task : dispatcher.active) {
                // An active task with the same id is flagged pending, so its finish keeps retain
                // true.
                if (task.isDuplicate(this)) task.setPending(true);
            }
            dispatcher.queue.add(this);
            // Wakes any thread waiting on the dispatcher lock.
            dispatcher.lock.notifyAll();
        }
    }

    public boolean isPending() {
        boolean pending;
        synchronized (this) {
            pending = this.pending;
        }
        // The worker's hasBlocker check is made outside this task's lock, so the two reads are not
        // one atomic step.
        return pending || this.scheduler.worker.hasBlocker(this);
    }

    public final void finish(Object result) {
        // Runs before the result is stored; a pending task keeps retain true.
        if (!isPending()) this.retain = false;
        synchronized (this) {
            this.result = result;
            this.finished = true;
        }
        // Called outside the task lock, after finished is already true.
        scheduler.dispatch(this);
    }

    public abstract void execute();
    public abstract void reset();
    public synchronized void setPending(boolean pending) { this.pending = pending; }
    public synchronized void setRunning(boolean running) { this.running = running; }
}
