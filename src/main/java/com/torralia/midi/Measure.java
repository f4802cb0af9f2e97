/*
 * Models one bar as an absolute tick window whose length follows from the time signature and the
 * resolution in ticks per quarter note, split into equal beat windows. Beat windows are stored
 * relative to the measure start, so lookup and snapping subtract the start tick before searching
 * and add it back after. Key and mode are C major until setKey is called.
 */
package com.torralia.midi;

public class Measure {
    private int _measureIdx;
    private TickWindow _tickWindow;
    private int _resolution;

    private int _key;
    private boolean _isMajor;
    private TimeSignatureMessage _timeSignature;

    private TickWindow _beatWindows[];
    private int _eightNotesCount;

    public Measure(int index, long startTick, int resolution, TimeSignatureMessage ts) {
        _measureIdx = index;
        _resolution = resolution;
        _timeSignature = ts;
        _key = 0;
        _isMajor = true;

        // Length in eighth notes with integer division: 4/4 gives 8, and both 3/4 and 6/8 give 6.
        _eightNotesCount = (ts.getNumerator() * 8) / ts.getDenominator();

        // Half the eighth count is the count of quarters, so 4/4 at resolution 480 starting at
        // 1920 ends at 1920 + 4 * 480 = 3840.
        _tickWindow = new TickWindow(startTick, startTick + (int)((_eightNotesCount / 2.0f) * resolution));

        setupBeats();
    }

    private void setupBeats() {
        int beatCount;

        // Compound meters (6, 9, 12, ...) group three units into one beat
        if (_timeSignature.getNumerator() == 3) {
            beatCount = 3;
        } else if (_timeSignature.getNumerator() %3 == 0) {
            beatCount = _timeSignature.getNumerator() / 3;
        } else {
            beatCount = _timeSignature.getNumerator();
        }

        // Integer division can leave ticks after the last beat window; getBeatAtTick returns -1
        // for those.
        long beatTickSize = _tickWindow.getTickLength()/beatCount;

        _beatWindows = new TickWindow[beatCount];

        for (int i = 0; i < _beatWindows.length; i++) {
            _beatWindows[i] = new TickWindow(i*beatTickSize, i*beatTickSize+beatTickSize-1);
        }
    }

    /**
     * Expects key signature data bytes: the signed sharps/flats count, then 0 for major.
     */
    public void setKey(byte[] data) {
        _key = data[0];
        _isMajor = (data[1] == 0);
    }

    public int getMeasureIndex() {
        return _measureIdx;
    }

    public TickWindow getMeasureWindow() {
        return _tickWindow;
    }

    public int getBeatCount() {
        return _beatWindows.length;
    }
    public int getKey() {
        return _key;
    }

    public int getResolution() {
        return _resolution;
    }
    
    public boolean isMajor() {
        return _isMajor;
    }
    public int getBeatAtTick(long tick) {

        tick = tick - _tickWindow.getStartTick();

        for (int i = 0; i < _beatWindows.length; i++) {
            if ((tick >= _beatWindows[i].getStartTick()) && (tick <= _beatWindows[i].getEndTick())) {
                return i;
            }
        }
        return -1;
    }

    public TickWindow[] getBeatWindows() {
        return _beatWindows;
    }

    public TickWindow[] getBeatWindows(int units) {
        if (units == 1)  {
            // Returns the measure's own array, so a caller changing it changes this measure.
            return _beatWindows;
        }

        // Splits each beat into units equal parts, e.g. 4 beats with 2 units gives 8 windows,
        // again relative to the measure start.
        long beatTickSize = _tickWindow.getTickLength()/(getBeatCount() * units);

        TickWindow[] tickWindows = new TickWindow[getBeatCount() * units];
        for (int i = 0; i < tickWindows.length; i++) {
            tickWindows[i] = new TickWindow(i*beatTickSize, i*beatTickSize+beatTickSize-1);
        }

        return tickWindows;
    }

    public long snapToBeatTick(long tick) {

        assert ((tick >= _tickWindow.getStartTick()) && (tick < _tickWindow.getEndTick())) :
            "Measure: "+getMeasureIndex()+"Tick: "+tick+"["+getMeasureWindow().getStartTick()+"-"+getMeasureWindow().getEndTick()+"]";

        // At 4/4, resolution 480 and start 1920, tick 2500 is 580 into the bar, inside beat 1, so
        // the result is 480 + 1920 = 2400.
        tick = tick - _tickWindow.getStartTick();
        for (int i = 0; i < _beatWindows.length; i++) {
            if ((tick >= _beatWindows[i].getStartTick()) && (tick <= _beatWindows[i].getEndTick())) {
                return _beatWindows[i].getStartTick() + _tickWindow.getStartTick();
            }
        }

        // A tick inside no beat window snaps to the measure's start tick.
        return _beatWindows[0].getStartTick() + _tickWindow.getStartTick();
    }

    @Override
    public String toString() {
        return (getMeasureIndex()+", "+_tickWindow.getStartTick()+", "+getKey()+", "+isMajor());
    }
}
