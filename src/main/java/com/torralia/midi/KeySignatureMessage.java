/*
 * Wraps a MIDI key signature meta message, whose two data bytes hold the signed count of sharps
 * (positive) or flats (negative) and a mode flag, 0 for major. Keys are set by count or by major
 * key name, and toString maps the stored bytes back to a name through the two tables.
 */
package com.torralia.midi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;

public class KeySignatureMessage extends MetaMessage {
    // Indexed by key + 7, from 7 flats to 7 sharps
    public static final String[] majorKeyName = {
        "Cb", "Gb", "Db", "Ab", "Eb", "Bb", "F" , "C" , "G", "D", "A", "E", "B",
        "F#", "C#",
    };

    /**
     * Relative minor of the majorKeyName entry at the same index, so data {-3, 1} gives index 4
     * and prints as "Cm".
     */
    public static final String[] minorKeyName = {
        "Ab", "Eb", "Bb", "F", "C",  "G",  "D",  "A", "E", "B", "F#", "C#","G#",
        "D#", "A#",
    };

    public KeySignatureMessage() {
        try {
            // Starts as C major, with no sharps or flats; 0 passes the range check.
            setKeySignature(0, true);
        } catch (InvalidMidiDataException ex) {
        }
    }

    public KeySignatureMessage(MetaMessage mm) {
        assert(mm.getType() == MetaMessageUtils.KEY_SIGNATURE);

        try {
            setMessage(mm.getType(), mm.getData(), mm.getData().length);
        } catch (InvalidMidiDataException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only major names are searched: "D" is found at index 9, giving key 2, while an unknown or
     * minor name leaves -100, which the range check rejects with InvalidMidiDataException.
     */
    public void setKeySignature(String keyName) throws InvalidMidiDataException {
        int key = -100;

        for (int i = 0; i < majorKeyName.length; i++) {
            if (majorKeyName[i].equals(keyName)) {
                key = i-7;
                break;
            }
        }

        setKeySignature(key, true);
    }

    public void setKeySignature(int keyNum, boolean isMajor) throws InvalidMidiDataException {
        if ((keyNum < -7) || (keyNum > 7)) {
            throw new InvalidMidiDataException("Invalid key: "+keyNum);
        }

        byte[] data = new byte[2];

        data[0] = (byte)keyNum;
        data[1] = (byte)(isMajor ? 0 : 1);

        setMessage(MetaMessageUtils.KEY_SIGNATURE, data, data.length);
    }

    @Override
    public String toString() {
        byte[] data = getData();

        int keyIdx = data[0] + 7;

        return ((data[1] == 0) ? majorKeyName[keyIdx] : minorKeyName[keyIdx]+"m");
    }
}
