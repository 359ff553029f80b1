/*
 * Checks the event and caching logic of AbstractDynamicPropertyManager through an anonymous
 * subclass backed by a plain HashMap. Each test feeds WatchedUpdateResult objects to fireEvent. It
 * then checks the values returned by getCurrentValue and the strings that listeners append to a
 * shared event list.
 */
package com.github.velmeren.dynamicproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A manager over another store, as a subclass of AbstractDynamicPropertyManager would write one.
 */
public class AbstractDynamicPropertyManagerTest {

    private final Map<String, String> store = new HashMap<String, String>();

    /**
     * getDynamicValue reads from the map. The caching test shows that it is consulted only on the
     * first read of a key.
     */
    private final AbstractDynamicPropertyManager manager = new AbstractDynamicPropertyManager() {
        @Override
        protected String getDynamicValue(String propName) {
            return store.get(propName);
        }

        @Override
        public void updateValue(String propName, String propValue) {
            store.put(propName, propValue);
        }

        @Override
        public Map<String, Object> getAllProperties() {
            return new HashMap<String, Object>(store);
        }
    };

    /**
     * Listeners record entries such as "a updated 1" or "c deleted null", so a test can compare
     * the whole list as one string.
     */
    private final List<String> events = new ArrayList<String>();

    private void listen(final String propName) {
        manager.addChangeListener(propName, new DynamicPropertyChangeListener() {
            @Override
            public void onUpdate(String value) {
                events.add(propName + " updated " + value);
            }

            @Override
            public void onDelete(String value) {
                events.add(propName + " deleted " + value);
            }
        });
    }

    /**
     * Takes alternating keys and values. For example, ("b","old","c","gone") gives {b=old,
     * c=gone}, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(String... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void fullResultSetsValuesAndNotifies() {
        listen("a");
        manager.fireEvent(WatchedUpdateResult.createFull(map("a", "1")));
        assertEquals("1", manager.getCurrentValue("a"));
        assertEquals("[a updated 1]", events.toString());
    }

    @Test
    public void incrementalResultAddsChangesAndDeletes() {
        // Seeds b and c before the listeners exist, so only the incremental event below is
        // recorded.
        manager.fireEvent(WatchedUpdateResult.createFull(map("b", "old", "c", "gone")));
        listen("a");
        listen("b");
        listen("c");

        manager.fireEvent(WatchedUpdateResult.createIncremental(
                map("a", "new"), map("b", "{\"x\":1,\"y\":2}"), map("c", "gone")));

        assertEquals("new", manager.getCurrentValue("a"));
        assertEquals("{\"x\":1,\"y\":2}", manager.getCurrentValue("b"));
        assertNull(manager.getCurrentValue("c"));
        // The order in which the three listeners fire is not asserted, so the list is sorted
        // first.
        Collections.sort(events);
        // A delete hands listeners null, not the old value "gone".
        assertEquals("[a updated new, b updated {\"x\":1,\"y\":2}, c deleted null]", events.toString());
    }

    @Test
    public void listenerAddedWhileAnEventIsDeliveredGetsTheNextOne() {
        manager.addChangeListener("e", new DynamicPropertyChangeListener() {
            @Override
            public void onUpdate(String value) {
                listen("e");
            }

            @Override
            public void onDelete(String value) {
            }
        });
        manager.fireEvent(WatchedUpdateResult.createFull(map("e", "1")));
        // The listener added inside onUpdate missed the event that was being delivered, so nothing
        // is recorded yet.
        assertEquals("[]", events.toString());
        // Null added and changed maps are accepted, and only the delete of e is delivered.
        manager.fireEvent(WatchedUpdateResult.createIncremental(null, null, map("e", "1")));
        assertEquals("[e deleted null]", events.toString());
    }

    @Test
    public void currentValueIsReadFromTheStoreOnceThenCached() {
        store.put("d", "stored");
        assertEquals("stored", manager.getCurrentValue("d"));
        store.put("d", "changed in the store only");
        assertEquals("stored", manager.getCurrentValue("d"));
    }
}
