/*
 * Wraps one MIDI file on disk and edits its tempo, instruments and time signature. The sequence in
 * _sequence is read lazily by the first edit or by saveAs, then changed in memory. save writes it
 * back in the file type held in _type, so edits must come before save, and nothing is written
 * until some edit or saveAs has loaded the sequence. Tempo and time-signature events are kept on
 * the first track only, at tick 0.
 */
package com.torralia.midi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MidiFile {
    /**
     * Standard MIDI file types: type 0 holds all events in one track, type 1 spreads them over
     * several tracks; the value is passed as the file type to MidiSystem.write.
     */
    public static final int SINGLE_FILE = 0;
    public static final int MULTIPLE_FILE = 1;

    private File _file;
    private Sequence _sequence;
    /**
     * The one-argument constructor reads this from the file header, while the two-argument
     * constructor takes the caller's value as given without reading the file.
     */
    private int _type;

    public MidiFile(File file) throws IOException, InvalidMidiDataException {
        _file = file;
        _type = MidiSystem.getMidiFileFormat(file).getType();
    }

    public MidiFile(File file, int type) {
        _file = file;
        _type = type;
    }

    public File getFile() {
        return _file;
    }

    public String getName() {
        return _file.getName();
    }

    public String getAbsolutePath() {
        return _file.getAbsolutePath();
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    private void loadSequence() throws IOException, InvalidMidiDataException {
        _sequence = MidiSystem.getSequence(_file);
    }

    public void save() throws IOException, InvalidMidiDataException {
        // When no edit or saveAs has loaded the sequence this does nothing, so saving a fresh
        // MidiFile leaves the file untouched.
        if (_sequence != null)
            MidiSystem.write(_sequence, _type, _file);
    }

    /**
     * The new file becomes the target of later save calls too. An unedited file is copied, so the
     * new file is always written.
     */
    public void saveAs(File file) throws IOException, InvalidMidiDataException {
        if (_sequence == null)
            loadSequence();
        _file = file;
        save();
    }

    public void setTempo(int bpm) throws IOException, InvalidMidiDataException {
        if (_sequence == null)
            loadSequence();

        // A sequence with no tracks has nowhere to hold the tempo, so it is left unchanged.
        if (_sequence.getTracks().length == 0)
            return;

        // Old tempo events on track 0 are dropped first so that only the new one stays there; for
        // example bpm 120 is stored as 60000000 / 120 = 500000 microseconds per quarter note.
        removeEvents(MetaMessageUtils.TEMPO);

        TempoMessage mm = new TempoMessage(bpm);
        _sequence.getTracks()[0].add(new MidiEvent(mm, 0));
    }

    public void setInstrument(int channel, int instrument) throws IOException, InvalidMidiDataException {
        // Only channels 0-15, excluding the drums channel 9
        if (channel < 0 || channel > 15 || channel == 9)
            return;

        if (_sequence == null)
            loadSequence();

        Track[] tracks = _sequence.getTracks();
        if (tracks.length == 0)
            return;

        Track targetTrack = null;
        // The outer loop stops after the first track that holds any channel message for this
        // channel, so later tracks are not scanned and their Program Change events stay.
        for (int trackIdx = 0; trackIdx < tracks.length && targetTrack == null; trackIdx++) {
            for (int eventIdx = 0; eventIdx < tracks[trackIdx].size(); eventIdx++) {
                MidiEvent event = tracks[trackIdx].get(eventIdx);

                if (event.getMessage() instanceof ShortMessage) {
                    ShortMessage sm = (ShortMessage) event.getMessage();
                    if (sm.getChannel() == channel)
                        targetTrack = tracks[trackIdx];

                    // Checks if already there is a Program Change for this channel
                    if (sm.getChannel() == channel && sm.getCommand() == ShortMessage.PROGRAM_CHANGE) {
                        tracks[trackIdx].remove(event);
                        // Removing an event shifts the later events down by one, so the index
                        // steps back to visit the event now at this position.
                        eventIdx--;
                    }
                }
            }
        }

        // Adds Program Change message to the track
        if (targetTrack != null) {
            // When no scanned track uses the channel, no Program Change is added.
            ShortMessage sm = new ShortMessage();
            // The instrument goes in the first data byte and the second is unused; tick 0 puts the
            // change ahead of the channel's notes.
            sm.setMessage(ShortMessage.PROGRAM_CHANGE, channel, instrument, 0);
            targetTrack.add(new MidiEvent(sm, 0));
        }
    }

    public void setTimeSignature(String ts) throws IOException, InvalidMidiDataException {
        if (_sequence == null)
            loadSequence();

        if (_sequence.getTracks().length == 0)
            return;

        // As in setTempo, old time-signature meta events leave track 0 before the new one is added
        // at tick 0.
        removeEvents(MetaMessageUtils.TIME_SIGNATURE);

        TimeSignatureMessage tsm = new TimeSignatureMessage();
        tsm.setTimeSignature(ts);
        _sequence.getTracks()[0].add(new MidiEvent(tsm, 0));
    }

    // Remove all meta events of the given type on the first track
    private void removeEvents(int type) {
        // Callers must make sure at least one track exists, and only track 0 is searched.
        Track track = _sequence.getTracks()[0];

        ArrayList<MidiEvent> targetEvents = new ArrayList<MidiEvent>();
		for (int i = 0; i < track.size(); i++) {
			MidiEvent event =  track.get(i);
            if (event.getMessage() instanceof MetaMessage) {
                MetaMessage mm = (MetaMessage) event.getMessage();
                if (mm.getType() == type)
                    targetEvents.add(event);
            }
        }

		// Events are gathered first and removed afterwards, so the removals do not shift the
		// indexes the scan loop is using.
		for (MidiEvent remEvent : targetEvents) {
            track.remove(remEvent);
        }
    }
}
