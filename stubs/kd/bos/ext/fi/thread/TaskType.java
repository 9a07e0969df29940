/*
 * Stand-in for the platform's task types.
 */
package kd.bos.ext.fi.thread;

public enum TaskType {
    ER_LOG_TASK
}
