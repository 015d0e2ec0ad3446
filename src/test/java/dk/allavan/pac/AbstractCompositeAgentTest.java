/*
 * Checks that init runs createChildren before initConnections, so wiring sees the child already
 * made, and that add sets the composite as parent.
 */
package dk.allavan.pac;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class AbstractCompositeAgentTest {

    static class Child extends AbstractAgent {
    }

    static class Composite extends AbstractCompositeAgent {
        Child child;
        Agent wired;

        protected void createChildren() {
            // The field is set inside add's argument so initConnections can read it.
            add(child = new Child());
        }

        protected void initConnections() {
            wired = child;
        }
    }

    @Test
    void initConnectionsSeesTheChildrenThatCreateChildrenMade() {
        Composite composite = new Composite();
        composite.init();
        assertSame(composite.child, composite.wired);
        assertSame(composite, composite.child.getParent());
    }
}
