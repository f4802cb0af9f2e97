/*
 * Describes one high-level user action by an integer type code, with an optional track index and
 * an optional long value set after construction. Codes fall in ranges: sequence changes from 9,
 * track changes from 20 and selection changes from 30, and isTrackEvent relies on that order.
 */
package com.torralia.event;

/**
 * Generic Application Action utilities.
 * An action is a high level user operation.
 *
 */
public class AppActionEvent {
    public static final int SEQ_LENGTH_CHANGED   =  9;
    public static final int SEQ_TRACK_DELETED    = 10;
    public static final int SEQ_PLAYBACK_CHANGED = 11;
    public static final int SEQ_TICK_POS_CHANGED = 12;
    public static final int SEQ_KEY_CHANGED      = 13;
    public static final int SEQ_TEMPO_CHANGED    = 14;

    public static final int TRACK_NAME_CHANGED     = 20;
    public static final int TRACK_VOLUME_CHANGED   = 21;
    public static final int TRACK_PROGRAM_CHANGED  = 22;
    public static final int TRACK_MUTE_CHANGED     = 23;
    public static final int TRACK_SOLO_CHANGED     = 24;
    public static final int TRACK_DATA_CHANGED     = 26;

    public static final int TRACK_SELECTION_CHANGED    = 30;
    public static final int SEQUENCE_SELECTION_CHANGED = 31;
    public static final int NOTE_SELECTION_CHANGED     = 32;

    private int _type;
    /**
     * -1 marks an action built without a track, which getTrackIndex asserts against.
     */
    private int _track = -1;
    private long _value = -1;

    public AppActionEvent(int type) {
        _type = type;
    }

    public AppActionEvent(int type, int track) {
        _type = type;
        _track = track;
    }

    public int getType() {
        return _type;
    }

    public int getTrackIndex() {
        // Checked only when assertions are enabled; otherwise an action built with the
        // one-argument constructor returns -1.
        assert(_track >= 0) : "Requesting track on a non track action";

        return _track;
    }

    public void setValue(long value) {
        _value = value;
    }

    public long getValue() {
        return _value;
    }

    public boolean isTrackEvent() {
        // Any code from 20 upward counts, so selection codes 30 to 32 also return true, while
        // sequence codes 9 to 15 return false.
        if (_type >= TRACK_NAME_CHANGED) {
            return true;
        } else {
            return false;
        }
    }

}
