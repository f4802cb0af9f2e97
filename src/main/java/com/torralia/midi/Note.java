package com.torralia.midi;

import javax.sound.midi.MidiEvent;

/**
 *
 * An object that encapsulates all the attributes of a Note,
 * from note number to duration.
 */
public class Note {

    private int _number;
    private int _velocity;
    private boolean _isSelected = false;

    private MidiEvent _noteOnEvent;
    private MidiEvent _noteOffEvent;
    private TickWindow _tickWdw;

    // -------------------------------------------------
    // This constructor to be used when the end tick
    // is not known yet. The end tick is set after
    // creating the note object.
    // -------------------------------------------------
    public Note(int number, int velocity, long startTick) {
        _number = number;
        _velocity = velocity;
        // An end tick of -1 marks a note whose end is not known yet. Call setEndTick before using
        // getDuration or atTick.
        _tickWdw = new TickWindow(startTick, -1);
    }

    // -------------------------------------------------
    // This constructor to be used when reading a file
    // or any time you have the start tick and the
    // end tick
    // -------------------------------------------------
    public Note(int number, int velocity, long startTick, long endTick) {
        _number = number;
        _velocity = velocity;
        _tickWdw = new TickWindow(startTick, endTick);
    }

    public int getNumber() {
        return _number;
    }

    public boolean setNumber(int number) {
        // The number is stored even when it is out of range. The false return is the only signal.
        _number = number;

        if ((_number < 0) || (_number > 127)) {
             return false;
        } else {
            return true;
        }
    }

    public int getNoteType() {
        // Pitch class from 0 for C to 11 for B. For example 61 % 12 = 1, which is C#.
        return _number%12;
    }

    public String getNoteName() {
        return ShortMessageUtils.getNoteName(_number);
    }

    public int getVelocity() {
        return _velocity;
    }

    public void setVelocity(int vel) {
        _velocity = vel;
    }

    public boolean isBlack() {
        // Semitones above C: C#, D#, F#, G#, A#
        switch(getNoteType()) {
            case 1:
            case 3:
            case 6:
            case 8:
            case 10:
                return true;
        }
        return false;
    }

    public void setStartTick(long tick) {
        _tickWdw.setStartTick(tick);
    }

    public long getStartTick() {
        return _tickWdw.getStartTick();
    }

    public void setEndTick(long tick) {
        _tickWdw.setEndTick(tick);
    }

    public long getEndTick() {
        return _tickWdw.getEndTick();
    }

    public void moveNote(long offset) {
        // The move is ignored if the start would fall below tick 0. Both ends shift together, so
        // the duration is kept.
        if ((getStartTick()+offset) >= 0) {
            setStartTick(getStartTick()+offset);
            setEndTick(getEndTick()+offset);
        }
    }

    public void stretchNote(long offset) {
        long newEnd = getEndTick()+offset;
        // Refused when the end would reach or pass the start, so the end always stays after the
        // start.
        if (newEnd > getStartTick()) {
            setEndTick(newEnd);
        }
    }

    public boolean atTick(long tick) {
        // Both ends are inclusive.
        if ((tick >= getStartTick()) && (tick <= getEndTick())) {
            return true;
        } else {
            return false;
        }
    }

    public void setNoteOnEvent(MidiEvent event) {
        _noteOnEvent = event;
    }

    public MidiEvent getNoteOnEvent() {
        return _noteOnEvent;
    }

    public void setNoteOffEvent(MidiEvent event) {
        _noteOffEvent = event;
    }

    public MidiEvent getNoteOffEvent() {
        return _noteOffEvent;
    }

    public boolean isSelected() {
        return _isSelected;
    }

    public void setSelected(boolean selected) {
        _isSelected = selected;
    }

    public long getDuration() {
        return _tickWdw.getTickLength();
    }

    @Override
    public String toString() {
        return (getNumber()+"("+getNoteName()+"), "+getStartTick()+"-"+getEndTick());
    }
}
