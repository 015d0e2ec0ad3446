package dk.allavan.pac;

/**
 * The dk.allavan.pac agent framework: one agent of the tree.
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
