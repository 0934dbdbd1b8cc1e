/* A piece of work that gives a value. */
package unnamed;

public interface ServiceTask {
    Object invoke();
}
