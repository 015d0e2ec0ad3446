/*
 * Generates a subclass of an abstract CMP-style bean with StubClass.make and checks that calls to
 * the intercepted methods go to State.invoke with the handler name given for each. Concrete
 * methods such as twice keep their own code. The methods array and the handler array are given in
 * the same order, so getCount is paired with "getCount", and so on. The State::new supplier gives
 * each stub instance its own State, which getStubHandler returns.
 */
package com.obnefen.util.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StubClassTest {

    /** A CMP 2 style bean: abstract accessors the container implements. */
    public abstract static class Bean {
        public abstract int getCount();
        public abstract void setCount(int count);
        public abstract String getName();
        public int twice() { return 2 * getCount(); }
    }

    /** Plays CMPState: keeps the fields, and invoke gets the handler of the method called. */
    public static class State {
        final Map fields = new HashMap();
        public Object invoke(Object self, String handler, Object[] args) {
            if (handler.startsWith("set")) {
                // The handler name without its get or set prefix is the field key, so setCount
                // stores under Count.
                fields.put(handler.substring(3), args[0]);
                return null;
            }
            // A field that was never set gives null, and the test expects getCount on a new bean
            // to return 0.
            return fields.get(handler.substring(3));
        }
    }

    @Test
    void interceptedMethodsGoToTheHandlerOfTheInstance() throws Exception {
        // setCount is described by its name and parameter types rather than a reflected Method, so
        // both ways of building a MethodRef are used.
        MethodRef setCount = new MethodRef();
        setCount.setName("setCount");
        setCount.setParameterTypes(new Class[] {int.class});
        MethodRef[] methods = {
            new MethodRef(Bean.class.getMethod("getCount")), setCount,
            new MethodRef(Bean.class.getMethod("getName"))};
        Method invoke = State.class.getMethod("invoke", Object.class, String.class, Object[].class);

        Class c = StubClass.make(getClass().getClassLoader(), Bean.class, new Class[0], methods,
            new Method[0], new Object[] {"getCount", "setCount", "getName"}, invoke,
            "com.obnefen.util.stub.cmp", State::new);

        // The generated class keeps the bean's binary name, placed under the package given to
        // make.
        assertEquals("com.obnefen.util.stub.cmp.StubClassTest$Bean", c.getName());
        Bean bean = (Bean) c.getDeclaredConstructor().newInstance();
        State state = (State) StubClass.getStubHandler((Stub) bean);
        assertEquals(0, bean.getCount());
        bean.setCount(21);
        assertEquals(Integer.valueOf(21), state.fields.get("Count"));
        // twice is not intercepted; it calls the stubbed getCount, which now reads 21.
        assertEquals(42, bean.twice());
        state.fields.put("Name", "n");
        assertEquals("n", bean.getName());
        Bean other = (Bean) c.getDeclaredConstructor().newInstance();
        // The second instance has its own State, so the Name put into the first one is not visible
        // here.
        assertSame(null, other.getName());
    }
}
