/*
 * Stand-in for the platform's task pool: runs the task at once on the calling thread, whose
 * context is the one handed in.
 */
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;

public class ThreadService {

    public static void execute(Runnable task, TaskType taskType, RequestContext context) {
        task.run();
    }
}
