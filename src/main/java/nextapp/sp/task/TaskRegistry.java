/*
 * Keeps a class-wide map from task id to a snapshot of each running TaskThread's id, name, start
 * time and task class. TaskThread.run registers the thread before its work and unregisters it in a
 * finally block, and every map access locks on the class.
 */
package nextapp.sp.task;

import java.util.HashMap;
import java.util.Map;

public final class TaskRegistry {
    
    /**
     * Copies the thread's values once at registration, so a later change to the thread's start
     * time is not reflected here.
     */
    public static class TaskInfo {
        private final long taskId;
        private final String name;
        private final long startTime;
        private final Class taskClass;
        
        private TaskInfo(TaskThread thread) {
            super();
            taskId = thread.getTaskId();
            name = thread.getTaskName();
            startTime = thread.getStartTime();
            taskClass = thread.getTaskClass();
        }
        
    }
    
    private static final Map<Long,TaskInfo> tasks = new HashMap<Long,TaskInfo>();
    
    static void register(TaskThread thread) {
        synchronized(TaskRegistry.class) {
            // Drops any earlier entry for the same id before storing a fresh snapshot; both steps
            // run under one lock.
            unregister(thread);
            long id = thread.getTaskId();
            TaskInfo info = new TaskInfo(thread);
            tasks.put(id, info);
        }
    }
    
    static void unregister(TaskThread thread) {
        synchronized(TaskRegistry.class) {
            long id = thread.getTaskId();
            tasks.remove(id);
        }
    }
}
