/* The Runnable the service's executor runs: kind 1 invokes its task. */
package unnamed;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final ServiceTask task;

    public TaskRunnable(int kind, ServiceTask task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        if (kind != 1) {
            Errors.noBranchMatched();
        }
        task.invoke();
    }
}
