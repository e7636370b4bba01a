/*
 * Declares a checked exception for the task package, with no fields or constructors of its own.
 */
package nextapp.sp.task;

public class TaskException extends Exception {
}
