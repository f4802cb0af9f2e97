package com.torralia.event;

import com.torralia.midi.TrackInfo;

import javax.sound.midi.MidiEvent;

/**
 * Encapsulate changes to a Midi event in a Midi Track.
 * There are two variations to this object, one representing the
 * addition of a new event and the second representing the change
 * of an existing event. Both go through this object.
 *
 */
public class EventChangeEvent {
    /**
     * Index sentinel for an added event. isNewEvent compares the index against it, so an existing
     * event must never be given index -1.
     */
    public static final int NEW_EVENT  = -1;

    private MidiEvent _orgEvent;
    private MidiEvent _newEvent;
    private TrackInfo _trackInfo;
    private int _eventIdx;

    // -----------------------------------------------------------
    // Constructor to be used to add a new event
    // -----------------------------------------------------------
    public EventChangeEvent(TrackInfo ti, MidiEvent newEvent) {
        _trackInfo = ti;
        _newEvent = newEvent;
        // Added events have no original, so getOriginalEvent returns null for them.
        _orgEvent = null;
        _eventIdx = NEW_EVENT;
    }

    // -----------------------------------------------------------
    // Constructor to be used to change an existing event
    // -----------------------------------------------------------
    public EventChangeEvent(TrackInfo ti, MidiEvent orgEvent, MidiEvent newEvent, int index) {
        _trackInfo = ti;
        _orgEvent = orgEvent;
        _newEvent = newEvent;
        // Index of the existing event being replaced, as supplied by the caller.
        _eventIdx = index;
    }

    public boolean isNewEvent() {
        if (_eventIdx ==  NEW_EVENT) {
            return true;
        } else {
            return false;
        }
    }

    public MidiEvent getOriginalEvent() {
        return _orgEvent;
    }

    public MidiEvent getEvent() {
        return _newEvent;
    }

    public TrackInfo getTrackInfo() {
        return _trackInfo;
    }

    public int getEventIndex() {
        return _eventIdx;
    }

}
