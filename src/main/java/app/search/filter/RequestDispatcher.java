/*
 * Runs search tasks on one background thread and delivers finished results to the listener, which
 * `dispatch` treats as an `AppState`. `enqueue` adds a task (or a clone) to `queue` under
 * `worker.lock` and wakes the thread. Each pass of the thread moves one ready task from `queue` to
 * `active` and executes it, marks tasks with a blocking duplicate as pending, then dispatches at
 * most one finished active task. The `queue`, `blocked` and `active` lists are shared under
 * `worker.lock`. Each task's `finished` and `result` are read and cleared under that task's own
 * monitor.
 */
package app.search.filter;

import java.util.ArrayList;

import app.AppState;

public class RequestDispatcher {
    public interface DispatchListener {
    }

    /**
     * The worker starts here, so tasks enqueued right after construction are picked up. `listener`
     * is assigned before `start()`, so the thread sees it.
     */
    public RequestDispatcher(DispatchListener listener) {
        this.listener = listener;

        worker.start();

        return;
    }

    public final DispatchListener listener;
    /**
     * Field initializers run before the constructor body, so `worker` already exists when the
     * constructor calls `start()`.
     */
    public final DispatchThread worker = new DispatchThread();

    public class DispatchThread extends Thread {

        public DispatchThread() {
            super();
            setName(DispatchThread.class.getName());
            setPriority(NORM_PRIORITY);
        }

        /**
         * Guards `quit`, `queue`, `blocked` and `active`; every read or change of these goes
         * through this monitor.
         */
        public final Object lock = new Object();
        /**
         * Read and reset to false on each pass of `run`; when it is true the loop exits.
         */
        public boolean quit = false;
        public ArrayList<SearchTask> queue = new ArrayList<SearchTask>();
        /**
         * Tasks against which others are checked with `isDuplicate`; the list is emptied at the
         * end of every pass.
         */
        public ArrayList<SearchTask> blocked = new ArrayList<SearchTask>();
        /**
         * Tasks taken from `queue` that have not yet been dispatched or cancelled. While this list
         * is non-empty the worker does not wait.
         */
        public ArrayList<SearchTask> active = new ArrayList<SearchTask>();

        /**
         * Called from `dispatch`, which can run on the worker thread or on another thread.
         */
        public void removeActive(SearchTask task) {
            synchronized (lock) {
                active.remove(task);
            }

            return;
        }

        /**
         * Returns true if any blocked task counts as a duplicate of `task`. `run` calls this while
         * already holding `lock`; Java monitors are reentrant, so the nested lock is fine.
         */
        public boolean hasBlocker(SearchTask task) {
            synchronized(lock) {
                for(SearchTask blockingTask : blocked) {
                    if(blockingTask.isDuplicate(task)) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public void run() {
            SearchTask executing = null;
            boolean shouldQuit = false;

            while(true) {
                synchronized (lock) {
                    // The thread waits only when all three lists are empty and no quit is
                    // requested. Otherwise it loops without waiting, so it keeps polling active
                    // tasks until they finish.
                    if ((queue.size() == 0) && (blocked.size() == 0) && (active.size() == 0) && (!quit)) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    //  Get the next non-pending task from the queue, if it is not already running
                    //  * If a pending task is met first, remove it and stop looking
                    executing = null;

                    // The scan takes the first task that is neither pending nor running. For
                    // example, with `queue` [A running, B ready], A is skipped and B at index 1 is
                    // taken. A pending task found first is removed and the pass executes nothing.
                    // Because each removal is followed by `break`, the shifted indices never
                    // matter.
                    int idx = 0;
                    for(int size = queue.size(); idx < size; idx++) {
                        executing = queue.get(idx);
                        if(!executing.isPending()) {
                            if(!executing.isRunning()) {
                                // The task leaves `queue` and joins `active` only once, even if
                                // the same object was enqueued twice.
                                queue.remove(idx);
                                if(!active.contains(executing)) {
                                    active.add(executing);
                                }

                                break;
                            }
                        }
                        else {
                            queue.remove(idx);
                            active.remove(executing);

                            executing = null;
                            break;
                        }

                        //  Not a valid task, so move on
                        executing = null;
                    }

                    //  Also determine if we should quit
                    shouldQuit = quit;
                    // The request is consumed here, so one quit ends exactly one loop.
                    quit = false;
                }

                if(shouldQuit) {
                    break;
                }

                if(executing != null) {
                    //  If the task is finished, then signal that it is complete
                    //  * Otherwise runs the search
                    boolean finished;
                    // `finished` is read under the task's own monitor, the same one `dispatch`
                    // holds when clearing it.
                    synchronized (executing) {
                        finished = executing.finished;
                    }

                    // A task that is already finished is delivered without running again.
                    // Otherwise `execute()` runs here, on the worker thread, before the
                    // bookkeeping below.
                    if(finished) {
                        dispatch(executing);
                    }
                    else {
                        executing.execute();
                    }
                }

                ArrayList<SearchTask> completed = null;

                //  Mark blocked tasks as pending
                //  * Pick the first finished active task to dispatch
                synchronized (lock) {
                    // If a blocking duplicate exists after execution, the task is marked pending
                    // and dropped from `active`, so its result is never dispatched.
                    if((executing != null) && (hasBlocker(executing))) {
                        executing.setPending(true);
                        active.remove(executing);
                    }

                    // Blocked active tasks are marked pending. Only the first finished, unblocked
                    // task is collected, so at most one dispatch happens per pass. Any others wait
                    // for later passes, which still run because `active` is non-empty.
                    for(SearchTask task : active) {
                        //  Blocked, don't clear
                        if(hasBlocker(task)) {
                            task.setPending(true);

                            continue;
                        }

                        if(completed == null) {
                            boolean finished;
                            synchronized (task) {
                                finished = task.finished;
                            }

                            if(finished) {
                                completed = new ArrayList<SearchTask>();
                                completed.add(task);
                            }
                        }
                    }

                    //  Clear the blocker list
                    blocked.clear();
                }

                //  Dispatch completed tasks
                if(completed != null) {
                    // Dispatching happens after `lock` is released, so the listener callback never
                    // runs while holding `worker.lock`.
                    for(SearchTask task : completed) {
                        dispatch(task);
                    }
                }
            }

            return;
        }

    }

    /**
     * A pending task is only removed from `active`. Otherwise, matching state is copied into
     * `state.locationSearch`, the result goes to `handleSearchResult`, and the task is reset only
     * if that call returns true.
     */
    public void dispatch(SearchTask task) {
        if(task.isPending()) {
            //  Cancel this task
            worker.removeActive(task);

            return;
        }

        DispatchListener _listener;
        synchronized(this) {
            _listener = listener;
        }

        //  Notify listener if applicable
        if(_listener != null) {
            boolean handled = false;
            // The listener must be an `AppState`, or this cast throws `ClassCastException`.
            AppState state = (AppState) _listener;

            //  Update the in-memory search
            synchronized(state) {
                // `handled` becomes true whenever `locationSearch` exists, even when the task is
                // not its duplicate. In that case nothing is copied, but the result is still
                // offered.
                if(state.locationSearch != null) {

                    //  Copy the state of a matching task into the in-memory search
                    if(state.locationSearch.isDuplicate(task)) {
                        state.locationSearch.retain = task.retain;

                        if(task instanceof LocationSearch) {
                            // Only `LocationSearch` tasks carry `coords`; both elements and the
                            // `hasCoords` flag are copied into the in-memory search.
                            state.locationSearch.coords[0] = ((LocationSearch) task).coords[0];
                            state.locationSearch.coords[1] = ((LocationSearch) task).coords[1];

                            state.locationSearch.hasCoords = ((LocationSearch) task).hasCoords;
                        }
                    }

                    handled = true;
                }
            }

            Object result;
            int resultCode = task.resultCode;
            if(handled) {
                //  If the completion message is handled, then we get to remove the task
                synchronized (task) {
                    // The worker and finish() may both dispatch a task: once one has delivered
                    // and cleared it, the other must not deliver an empty result.
                    if (!task.finished) return;
                    // The result is read in the same locked block that confirms `finished`, so a
                    // result cleared by the other caller is never delivered.
                    result = task.result;
                }

                // If `handleSearchResult` returns false, the task stays finished and in `active`,
                // and the worker offers it again on a later pass.
                handled = state.handleSearchResult(resultCode, result);
                if(handled) {
                    synchronized (task) {
                        task.result = null;
                        task.finished = false;
                    }

                    //  Remove the task
                    worker.removeActive(task);
                }
            }
        }

        return;
    }

    /**
     * With `useOriginal` false, a clone is queued so the caller's object is not shared. If
     * `clone()` throws, nothing is queued, but the worker is still woken.
     */
    public void enqueue(SearchTask task, boolean useOriginal) {
        synchronized(worker.lock) {
            if(useOriginal) {
                worker.queue.add(task);
            }
            else {
                try {
                    worker.queue.add((SearchTask)task.clone());
                }
                catch(Exception e) {
                }
            }

            // Wakes the worker from `lock.wait()` in `run`.
            worker.lock.notifyAll();
        }

        return;
    }
}
