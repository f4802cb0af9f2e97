package com.torralia.midi;

/**
 * A selected section of a sequence, from its start tick to its stop tick. The two ticks are
 * ordered, so a selection made from right to left gives the same range.
 */
public final class SequenceRange {

	private final long _startTick;
	private final long _stopTick;

	public SequenceRange(long startTick, long stopTick) {
		// Ticks are ordered and negatives raised to 0, e.g. (50, 20) gives 20..50 and (-5, 10)
		// gives 0..10.
		_startTick = Math.max(0, Math.min(startTick, stopTick));
		_stopTick = Math.max(0, Math.max(startTick, stopTick));
	}

	public long getStartTick() {
		return _startTick;
	}

	public long getStopTick() {
		return _stopTick;
	}
}
