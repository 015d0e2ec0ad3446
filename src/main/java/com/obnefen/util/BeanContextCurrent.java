package com.obnefen.util;

import java.beans.beancontext.BeanContext;

public final class BeanContextCurrent {

        private BeanContextCurrent() {
        }

        /**
         * Each thread holds its own linked stack of Activation frames; the top frame is the
         * ThreadLocal value.
         */
        private static ThreadLocal stack = new ThreadLocal ();

        /** A single frame on the stack. */
        private static class Activation {
                Activation previous;
                BeanContext context;
                Activation (Activation prev, BeanContext ctx) {
                        previous = prev;
                        context = ctx;
                }
        }

        /**
         * Returns the bean context in the current frame, or null if the
         * stack is empty.
         * @see java.beans.beancontext.BeanContextChild
         */
        public static BeanContext get() throws IllegalStateException {

                // Returns null for an empty stack rather than throwing.
                Activation act = (Activation)stack.get ();
                if (act == null) {

                        return null;

                } else {

                        return act.context;
                }
        }

        /**
         * Sets the BeanContext in the new frame. If you in the new frame want
         * to use/extend the current BeanContext use BeanContextCurrent.get().
         */
        public static void push (BeanContext ctx) throws NullPointerException {

                // A null context is pushed like any other, after which get returns null while the
                // stack is not empty.
                Activation prev = (Activation)stack.get ();
                Activation act = new Activation (prev, ctx);
                stack.set (act);
        }

        /**
         * Dismisses the top bean context frame.
         */
        public static void pop () throws IllegalStateException {

                // Each push must be matched by a pop on the same thread, since every thread sees
                // only its own stack.
                Activation prev = (Activation)stack.get ();
                if (prev == null) {

                        throw new IllegalStateException ("Empty BeanContext stack");

                } else {

                        BeanContext context = prev.context;
                        stack.set (prev.previous);
                }
        }
}
