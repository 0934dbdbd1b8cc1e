/* Runs its task once, on first use, and keeps the result, null included. */
package unnamed;

public final class LazyValue {
    private static final Object UNSET = new Object();
    private ServiceTask task;
    private volatile Object value = UNSET;

    public LazyValue(ServiceTask task) {
        this.task = task;
    }

    public Object getValue() {
        Object result = value;
        if (result != UNSET) {
            return result;
        }
        synchronized (this) {
            if (value == UNSET) {
                value = task.invoke();
                task = null;
            }
            return value;
        }
    }
}
