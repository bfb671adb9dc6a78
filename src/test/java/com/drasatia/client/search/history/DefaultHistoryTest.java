/*
 * Walks DefaultHistory back and forward while a ChangeListener records the current item after each
 * change. The test checks both the navigation and that every add, previous and next fires exactly
 * one event.
 */
package com.drasatia.client.search.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

/**
 * Search history, back and forward, with change events.
 */
public class DefaultHistoryTest {

	@Test
	public void backAndForwardTellListeners() {
		final DefaultHistory<String> history = new DefaultHistory<String>();
		final List<String> seen = new ArrayList<String>();
		history.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent pEvent) {
				seen.add(((History<?>) pEvent.getSource()).current().toString());
			}
		});

		history.add("a");
		history.add("b");
		history.add("c");
		assertEquals("b", history.previous());
		assertEquals("a", history.previous());
		assertFalse(history.hasPrevious());
		assertEquals("b", history.next());
		// adding drops what lay ahead
		history.add("d");
		assertFalse(history.hasNext());
		assertEquals(3, history.getSize());
		assertEquals("b", history.previous());

		// Eight events: three adds, two steps back, one forward, one add and one step back.
		assertEquals(Arrays.asList("a", "b", "c", "b", "a", "b", "d", "b"), seen);
		try {
			history.previous();
			history.previous();
			// From "b" the first step back reaches "a" and the second throws
			// IllegalStateException, which leaves "a" current.
			throw new AssertionError("went back past the first item");
		} catch (final IllegalStateException e) {
			assertEquals("a", history.current());
		}
	}
}
