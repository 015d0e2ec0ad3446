/*
 * Exercises three map classes through the java.util.Map contract and through their own key rules.
 * SmallMap is grown past the size it was made with, then copied into a HashMap and compared with
 * it. IdentityHashMap, wrapped in a synchronized map, must keep two equal but distinct strings
 * apart, accept a null key and report the same size from every view after 100 more puts. An
 * anonymous DynamicHashMap overrides keyHash and keyEquals, so lookups, the overloads that take a
 * hash, and key-set removal all match keys case-insensitively.
 */
package com.obnefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GenericMapTest {

    @Test
    void smallMapWorksAsAMap() {
        Map map = new SmallMap(1);
        assertNull(map.put("a", "1"));
        // Adding a second key goes beyond the 1 given to the constructor.
        map.put("b", "2");
        assertEquals("1", map.put("a", "3"));
        assertEquals(2, map.size());
        assertEquals("2", map.remove("b"));
        // BeanContextLocal copies a grown SmallMap into a HashMap through putAll.
        Map copy = new HashMap(map);
        assertEquals(Collections.singletonMap("a", "3"), copy);
        // Equality is checked both ways: HashMap.equals against the SmallMap above, and
        // SmallMap.equals against the HashMap here.
        assertEquals(copy, map);
        // After clear the map must still accept and return new entries.
        map.clear();
        assertTrue(map.isEmpty());
        map.put("c", "4");
        assertEquals("4", map.get("c"));
    }

    @Test
    void identityHashMapMatchesKeysByReference() {
        Map map = Collections.synchronizedMap(new IdentityHashMap());
        String k1 = new String("k");
        String k2 = new String("k");
        map.put(k1, "one");
        map.put(k2, "two");
        map.put(null, "none");
        assertEquals(3, map.size());
        assertEquals("one", map.get(k1));
        assertEquals("two", map.get(k2));
        // A third string equal to both keys, but not the same object, finds nothing.
        assertNull(map.get("k"));
        assertEquals("none", map.remove(null));
        for (int i = 0; i < 100; i++)
            map.put(Integer.valueOf(1000 + i), "v" + i);
        // Two string keys plus 100 integer keys make 102, because the null key was removed.
        assertEquals(102, map.size());
        assertEquals(102, map.entrySet().size());
        assertEquals(102, map.keySet().size());
    }

    @Test
    void dynamicHashMapUsesTheSubclassKeyRules() {
        // Keys that match case-insensitively, as XidConnectionMap matches by global transaction.
        DynamicHashMap map = new DynamicHashMap() {
            protected int keyHash(Object key) {
                return ((String) key).toLowerCase().hashCode();
            }
            protected boolean keyEquals(Object k1, Object k2) {
                return ((String) k1).equalsIgnoreCase((String) k2);
            }
        };
        map.put("Tx1", "a");
        assertEquals("a", map.get("TX1"));
        // These overloads take a hash computed beforehand; the keyHash of a differently cased key
        // still finds the entry, replaces it and returns the old value.
        assertEquals("a", map.put(map.keyHash("tx1"), "tx1", "b"));
        assertEquals("b", map.get(map.keyHash("tX1"), "tX1"));
        assertEquals(1, map.size());
        assertTrue(map.containsKey("tx1"));
        Iterator it = map.keySet().iterator();
        it.next();
        // Removing through the key-set iterator must also remove the entry from the map.
        it.remove();
        assertFalse(map.containsKey("TX1"));
        assertTrue(map.isEmpty());
    }
}
