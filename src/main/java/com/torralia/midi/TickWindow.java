/*
 * Holds a start and end tick. getTickLength computes end minus start on each call, and since
 * nothing checks their order it can be negative, as toString's "[10-4 (-6)]" shows.
 */
package com.torralia.midi;

public class TickWindow {

	private long _startTick;
	private long _endTick;

	public TickWindow(long startTick, long endTick) {
		_startTick = startTick;
		_endTick   = endTick;
	}
	
	public long getStartTick() {
		return _startTick;
	}
	public void setStartTick(long startTick) {
		_startTick = startTick;
	}
	public long getEndTick() {
		return _endTick;
	}
	public void setEndTick(long endTick) {
		_endTick = endTick;
	}
	public long getTickLength() {
		return _endTick - _startTick;
	}

	@Override
	public String toString() {
		return "[" + getStartTick() + "-" + getEndTick() + " (" + getTickLength() + ")]";
	}
}
