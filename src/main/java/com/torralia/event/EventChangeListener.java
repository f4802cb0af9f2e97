/*
 * Callback through which an EventChangeEvent for an added or changed MIDI event is delivered.
 */
package com.torralia.event;

public interface EventChangeListener {
    void     midiEventChanged(EventChangeEvent event);
}
