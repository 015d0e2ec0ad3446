/*
 * Checks that PriorityQueue dequeues the least element under its comparator first and keeps equal
 * elements in the order they were enqueued. It also checks that push puts an element ahead of all
 * the others.
 */
package com.obnefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PriorityQueueTest {

    @Test
    void leastFirstAndEqualOnesInArrivalOrder() {
        // JMSDispatcher orders deliveries by ack id; equal ids must keep their order.
        Queue q = new PriorityQueue((a, b) -> ((String) a).charAt(0) - ((String) b).charAt(0));
        q.enqueue("2a");
        q.enqueue("1a");
        q.enqueue("2b");
        q.enqueue("1b");
        q.push("9");
        assertEquals(5, q.size());
        // Although "9" orders after every other element by its first character, push put it at the
        // front.
        assertEquals("9", q.dequeue());
        assertEquals("1a", q.dequeue());
        assertEquals("1b", q.dequeue());
        assertEquals("2a", q.dequeue());
        assertEquals("2b", q.dequeue());
    }
}
