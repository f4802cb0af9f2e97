package com.torralia.event;

/** **********************************************
 * Wrapper class to create a volume event to be
 * passed as a method parameter.
 *
 */
public class VolumeEvent {
    /**
     * Volume level and the tick it applies at; toString shows only the level.
     */
    private int  _level;
    private long _tick;

    public VolumeEvent(int level, long tick) {
        _level = level;
        _tick = tick;
    }

    public int getLevel() {
        return _level;
    }

    public long getTick() {
        return _tick;
    }

    @Override
    public String toString() {
        return ("Level "+getLevel());
    }
}
