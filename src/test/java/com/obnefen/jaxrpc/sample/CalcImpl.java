/*
 * Computes every Calc result locally with no shared state, returning new objects from move and
 * twice and the argument itself from echo and values.
 */
package com.obnefen.jaxrpc.sample;

/**
 * The endpoint class behind Calc.
 */
public class CalcImpl implements Calc {

    public int add(int a, int b) { return a + b; }

    public String echo(String s) { return s; }

    public Point move(Point p, int dx) {
        Point moved = new Point();
        moved.setX(p.getX() + dx);
        moved.setLabel(p.getLabel());
        return moved;
    }

    /**
     * Each element is doubled into a new array, for example {1, 2} gives {2, 4}; int overflow
     * wraps.
     */
    public int[] twice(int[] v) {
        int[] r = new int[v.length];
        for (int i = 0; i < v.length; i++) r[i] = 2 * v[i];
        return r;
    }

    public Values values(Values v) { return v; }

    /**
     * Throws an unchecked IllegalArgumentException carrying the message, not a RemoteException.
     */
    public void fail(String message) { throw new IllegalArgumentException(message); }
}
