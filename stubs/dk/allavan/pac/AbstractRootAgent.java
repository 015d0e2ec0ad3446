/* Stand-in for the dk.allavan.pac agent/Swing-form framework, which no registry serves: only what the domain wizard uses. */
package dk.allavan.pac;

/**
 * Stand-in for the dk.allavan.pac agent framework, which no registry serves (see Agent).
 * The top agent of an application: run() starts it and returns when it has been destroyed.
 */
public abstract class AbstractRootAgent extends AbstractCompositeAgent {

    private boolean destroyed;

    public void run() {
        start();
        synchronized (this) {
            while (!destroyed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void destroy() {
        synchronized (this) {
            destroyed = true;
            notifyAll();
        }
        super.destroy();
    }
}
