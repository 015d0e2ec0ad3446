package com.obnefen.jaxrpc.sample;

/**
 * A bean with a property of its own type.
 */
public class Node {
    private Node next;

    public Node getNext() { return next; }
    public void setNext(Node next) { this.next = next; }
}
