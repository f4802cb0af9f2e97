package com.torralia.midi;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

/**
 * Handles Midi Files. Holds a Midi file together with its type.
 *
 */
public class MidiFile {
    /**
     * Standard MIDI File types: 0 holds a single track, 1 holds several tracks played together.
     */
    public static final int SINGLE_FILE   = 0;
    public static final int MULTIPLE_FILE = 1;

    private File _file;
    private int  _type;

    // -------------------------------------------------------
    //  Constructor that reads the type from the file format
    // -------------------------------------------------------
    public MidiFile(File file) throws IOException, InvalidMidiDataException {
        _file = file;
        // Reads the file header, and throws if the file is not readable MIDI.
        _type = MidiSystem.getMidiFileFormat(file).getType();
    }

    // -------------------------------------------------------
    //  Constructor with an explicitly given type
    // -------------------------------------------------------
    public MidiFile(File file, int type) {
        // The type is taken as given and is not checked against the file.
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

}
