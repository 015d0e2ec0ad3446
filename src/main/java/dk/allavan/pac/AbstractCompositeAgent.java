package dk.allavan.pac;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The dk.allavan.pac agent framework: one agent of the tree.
 * An agent with child agents: createChildren adds them during init, after the presentation is
 * made and before initConnections, and each child is then initialised. start starts the children
 * (if getStartChildren) between beforeStart and doStart; stop and destroy reach the children first.
 */
public abstract class AbstractCompositeAgent extends AbstractAgent {

    private List children = new ArrayList();

    public boolean add(Object o) {
        if (o instanceof AbstractAgent) {
            ((AbstractAgent) o).setParent(this);
        }
        return children.add(o);
    }

    public boolean remove(Object o) {
        return children.remove(o);
    }

    void initChildren() {
        createChildren();
        for (Iterator i = children.iterator(); i.hasNext();) {
            Object child = i.next();
            if (child instanceof AbstractAgent) {
                ((AbstractAgent) child).init();
            }
        }
    }

    protected void createChildren() {
    }

    protected boolean getStartChildren() {
        return true;
    }

    public void start() {
        init();
        beforeStart();
        if (getStartChildren()) {
            for (Iterator i = children.iterator(); i.hasNext();) {
                ((Agent) i.next()).start();
            }
        }
        doStart();
        afterStart();
    }

    public void stop() {
        for (Iterator i = children.iterator(); i.hasNext();) {
            ((Agent) i.next()).stop();
        }
        super.stop();
    }

    public void destroy() {
        for (Iterator i = children.iterator(); i.hasNext();) {
            Object child = i.next();
            if (child instanceof AbstractAgent) {
                ((AbstractAgent) child).destroy();
            }
        }
        super.destroy();
    }
}
