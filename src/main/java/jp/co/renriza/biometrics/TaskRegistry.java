/*
 * Keeps one process-wide list of NetworkRequest objects, created lazily through the nested holder
 * class. register and unregister add and remove entries under the instance lock. findRunningTask
 * drops entries whose state is not RUNNING and returns one running match. stopAll cancels a
 * snapshot of the list outside the lock, so registration can go on while it waits.
 */
package jp.co.renriza.biometrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TaskRegistry {
    private TaskRegistry() {
    }

    public static TaskRegistry getInstance() {
        return Holder.instance;
    }

    private List<NetworkRequest> tasks = Collections.synchronizedList(new ArrayList<NetworkRequest>());

    public synchronized <T extends NetworkRequest> T findRunningTask(Class<T> taskClass) {
        T foundTask = null;
        // The pruned copy is built separately and swapped in at the end, because removing from
        // tasks while iterating it would throw ConcurrentModificationException.
        List<NetworkRequest> newTaskList = Collections.synchronizedList(new ArrayList<NetworkRequest>(tasks));
        for (NetworkRequest registeredTask : tasks) {

            if (registeredTask.getState() != NetworkRequest.State.RUNNING) {
                newTaskList.remove(registeredTask);
                continue;
            }

            // Matches the exact runtime class, not subclasses; when several running tasks match,
            // each earlier one is cancelled and the last in list order is returned.
            if (registeredTask.getClass().equals(taskClass)) {
                if (foundTask != null) {
                    foundTask.setCancelled(true);
                }
                foundTask = (T) registeredTask;
            }
        }
        tasks = newTaskList;
        return foundTask;
    }

    /**
     * Blocks the caller one second after signalling cancellation, then drops every task it cancelled.
     */
    public void stopAll() {
        List<NetworkRequest> cancelled;
        synchronized (this) {
            cancelled = new ArrayList<NetworkRequest>(tasks);
        }
        for (NetworkRequest registeredTask : cancelled) {
            registeredTask.setCancelled(true);
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            tasks.removeAll(cancelled);
        }
    }

    public synchronized void register(NetworkRequest async) {
        tasks.add(async);
    }

    public synchronized void unregister(NetworkRequest async) {
        tasks.remove(async);
    }

    private static final class Holder {
        private static final TaskRegistry instance = new TaskRegistry();
    }
}
