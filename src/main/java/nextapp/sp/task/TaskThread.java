/*
 * Runs an optional callback on a minimum-priority thread and tracks it in TaskRegistry while it
 * runs. Each thread receives a sequential id at construction; run records the start time,
 * registers, runs the work, and always unregisters afterwards, even when the work throws.
 */
package nextapp.sp.task;

public class TaskThread extends Thread {
    /**
     * Ids start at 0 and grow by one per constructed thread.
     */
    private static volatile long nextId = 0L;
    
    private final Runnable callback;
    private boolean running = false;
    private boolean finished = false;
    private final long id;
    private final String name;
    private final Class taskClass;
    private long startTime;
    
    /**
     * Answers false on any thread that is not a TaskThread; otherwise returns that thread's
     * running flag.
     */
    public static boolean isCurrentThreadTask() {
        Thread t = Thread.currentThread();
        if (t instanceof TaskThread) {
            return ((TaskThread) t).isRunning();
        }
        return false;
    }

    public TaskThread(Class taskClass, String name) {
        this(taskClass, name, null); 
    }
    
    /**
     * Constructs a TaskThread.
     * @param callback The operation to run, or null.
     */
    public TaskThread(Class taskClass, String name, Runnable callback) {
        this.callback = callback;
        this.name = name;
        this.taskClass = taskClass;
        
        // Task threads have low priority.
        setPriority(MIN_PRIORITY);
        
        
        synchronized(TaskThread.class) {
            // Incrementing under the class lock means two threads constructed at once never
            // receive the same id.
            this.id = nextId++;
        }
    }
    
    long getTaskId() {
        return id;
    }
    
    public String getTaskName() {
        return name;
    }
    
    public Class getTaskClass() {
        return taskClass;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    /**
     * A null callback makes this a no-op; subclasses may override it to supply the work instead.
     */
    protected void runCallback() {
        if (callback != null) {
            callback.run();
        }
    }
    
    @Override
    public final void run() {
        try {
            // Set before register, because TaskInfo copies the start time at the moment the thread
            // is registered.
            startTime = System.currentTimeMillis();
            TaskRegistry.register(this);
            runCallback();
        } finally {
            // The finally block also runs when runCallback throws, so the registry never keeps an
            // entry for a finished thread.
            finished = true;
            TaskRegistry.unregister(this);
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Task Thread: ");
        sb.append(id);
        sb.append('/');
        // Example output: "Task Thread: 3/null/sync" when no task class was given.
        sb.append(this.taskClass == null ? null : this.taskClass.getName());
        sb.append('/');
        sb.append(this.name);
        return sb.toString();
    }
}
