/*
 * Checks that SequenceRange sorts its two ticks into start and stop, and raises a negative start
 * to tick 0.
 */
package com.torralia.midi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SequenceRangeTest {

	@Test
	public void aRightToLeftSelectionGivesTheSameRange() {
		SequenceRange leftToRight = new SequenceRange(480, 1440);
		// Reversed arguments, 1440 then 480, must still give start 480 and stop 1440.
		SequenceRange rightToLeft = new SequenceRange(1440, 480);
		// a shift-click before any press starts at -1
		SequenceRange beforePress = new SequenceRange(-1, 960);

		assertEquals(480, rightToLeft.getStartTick());
		assertEquals(1440, rightToLeft.getStopTick());
		assertEquals(leftToRight.getStartTick(), rightToLeft.getStartTick());
		assertEquals(0, beforePress.getStartTick());
		assertEquals(960, beforePress.getStopTick());
	}
}
