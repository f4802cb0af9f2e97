/*
 * Maps the standard MIDI file meta event type numbers to display names, property keys, icon file
 * names and readable forms of their data. getDataString decodes text payloads directly, formats
 * numeric and raw payloads through MidiUtils, and hands tempo, time signature and key signature
 * payloads to their wrapper classes. isEndOfTrack picks out the closing meta event of a track
 * among mixed message kinds.
 */
package com.torralia.midi;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

/**
 * Utility class for Meta Messages.
 * Contains constants for meta message types and some utilities
 * and encapsulations.
 *
 */
public class MetaMessageUtils {
    /**
     * Type numbers as defined for standard MIDI file meta events, e.g. 81 for tempo and 47 for end
     * of track.
     */
    public static final int SEQUENCE_NO      =   0;
    public static final int TEXT             =   1;
    public static final int COPYRIGHT        =   2;
    public static final int TRACK_NAME       =   3;
    public static final int INSTRUMENT_NAME  =   4;
    public static final int LYRIC_TEXT       =   5;
    public static final int MARKER_TEXT      =   6;
    public static final int CUE_POINT        =   7;
    public static final int PROGRAM_NAME     =   8;
    public static final int DEVICE_NAME      =   9;
    public static final int MIDI_CHANNEL     =  32;
    public static final int MIDI_PORT        =  33;
    public static final int END_OF_TRACK     =  47;
    public static final int TEMPO            =  81;
    public static final int SMPTE_OFFSET     =  84;
    public static final int TIME_SIGNATURE   =  88;
    public static final int KEY_SIGNATURE    =  89;
    public static final int PROPRIETARY      = 127;

    /**
     * Display names returned by getTypeName, each matching the type constant with the same prefix.
     */
    public static final String SEQUENCE_NO_STR      = "Sequence number";
    public static final String TEXT_STR             = "Text";
    public static final String COPYRIGHT_STR        = "Copyright notice";
    public static final String TRACK_NAME_STR       = "Track name";
    public static final String PROGRAM_NAME_STR     = "Program name";
    public static final String DEVICE_NAME_STR      = "Device name";
    public static final String INSTRUMENT_NAME_STR  = "Instrument";
    public static final String LYRIC_TEXT_STR       = "Lyric";
    public static final String MARKER_TEXT_STR      = "Marker";
    public static final String CUE_POINT_STR        = "Cue point";
    public static final String MIDI_CHANNEL_STR     = "MIDI channel";
    public static final String MIDI_PORT_STR        = "MIDI port";
    public static final String END_OF_TRACK_STR     = "End of track";
    public static final String TEMPO_STR            = "Tempo";
    public static final String SMPTE_OFFSET_STR     = "SMPTE offset";
    public static final String TIME_SIGNATURE_STR   = "Time signature";
    public static final String KEY_SIGNATURE_STR    = "Key signature";
    public static final String PROPRIETARY_STR      = "Proprietary event";

    /**
     * Unknown types still get a string holding the number, so this never returns null.
     */
    public static String getTypeName(int type) {
        switch (type) {
            case SEQUENCE_NO:     return SEQUENCE_NO_STR;
            case TEXT:            return TEXT_STR;
            case COPYRIGHT:       return COPYRIGHT_STR;
            case TRACK_NAME:      return TRACK_NAME_STR;
            case INSTRUMENT_NAME: return INSTRUMENT_NAME_STR;
            case LYRIC_TEXT:      return LYRIC_TEXT_STR;
            case MARKER_TEXT:     return MARKER_TEXT_STR;
            case CUE_POINT:       return CUE_POINT_STR;
            case PROGRAM_NAME:    return PROGRAM_NAME_STR;
            case DEVICE_NAME:     return DEVICE_NAME_STR;
            case MIDI_CHANNEL:    return MIDI_CHANNEL_STR;
            case MIDI_PORT:       return MIDI_PORT_STR;
            case END_OF_TRACK:    return END_OF_TRACK_STR;
            case TEMPO:           return TEMPO_STR;
            case SMPTE_OFFSET:    return SMPTE_OFFSET_STR;
            case TIME_SIGNATURE:  return TIME_SIGNATURE_STR;
            case KEY_SIGNATURE:   return KEY_SIGNATURE_STR;
            case PROPRIETARY:     return PROPRIETARY_STR;
            default:         return "Unknown metatype: "+type;
        }
    }

    /**
     * Unknown types fall back to the "mm.unknown" key rather than null.
     */
    public static String getTypePropertyName(int type) {
        switch (type) {
            case SEQUENCE_NO:     return "mm.seq_no";
            case TEXT:            return "mm.text";
            case COPYRIGHT:       return "mm.copyright";
            case TRACK_NAME:      return "mm.track_name";
            case INSTRUMENT_NAME: return "mm.instrument_name";
            case LYRIC_TEXT:      return "mm.lyric_text";
            case MARKER_TEXT:     return "mm.marker_text";
            case CUE_POINT:       return "mm.cue_point";
            case PROGRAM_NAME:    return "mm.program_name";
            case DEVICE_NAME:     return "mm.device_name";
            case MIDI_CHANNEL:    return "mm.midi_channel";
            case MIDI_PORT:       return "mm.midi_port";
            case END_OF_TRACK:    return "mm.end_of_track";
            case TEMPO:           return "mm.tempo";
            case SMPTE_OFFSET:    return "mm.smtp_offset";
            case TIME_SIGNATURE:  return "mm.time_signature";
            case KEY_SIGNATURE:   return "mm.key_signature";
            case PROPRIETARY:     return "mm.proprietary";
            default:              return "mm.unknown";
        }
    }

    /**
     * Only text, lyric, marker, tempo, time signature and key signature have icons; every other
     * type returns null, which callers need to handle.
     */
    public static String getIconName(int type) {
        switch (type) {
            case TEXT:            return "text16.png";
            case LYRIC_TEXT:      return "microphone16.png";
            case MARKER_TEXT:     return "bookmarks16.png";
            case TEMPO:           return "tempo16.png";
            case TIME_SIGNATURE:  return "time16.png";
            case KEY_SIGNATURE:   return "key16.png";
            default:        return null;
        }
    }

    public static String getDataString(MetaMessage mm) {
        int type = mm.getType();
        byte[] data = mm.getData();

        // Checked before the type switch, so an empty payload yields "" for every type, including
        // tempo and the signatures.
        if ((data == null) || (data.length == 0)) {
            return "";
        }

        switch (type) {
            case SEQUENCE_NO:
            case MIDI_PORT:
                // The payload bytes are combined into one number by MidiUtils.bytesToInteger.
                return Integer.toString(MidiUtils.bytesToInteger(data));
            case TEXT:
            case COPYRIGHT:
            case TRACK_NAME:
            case INSTRUMENT_NAME:
            case LYRIC_TEXT:
            case MARKER_TEXT:
            case CUE_POINT:
            case PROGRAM_NAME:
            case DEVICE_NAME:
                // Decoded with the platform default charset, since none is given.
                return new String(data);
            case MIDI_CHANNEL:
            case END_OF_TRACK:
            case SMPTE_OFFSET:
            case PROPRIETARY:
                // Payloads with no text meaning are shown as a byte rendering from
                // MidiUtils.bytesToString.
                return MidiUtils.bytesToString(data);
            case TEMPO:
                // Tempo, time signature and key signature formatting lives in their wrapper
                // classes, each built from this message.
                TempoMessage tm = new TempoMessage(mm);
                return tm.toString();
            case TIME_SIGNATURE:
                TimeSignatureMessage tsm = new TimeSignatureMessage(mm);
                return tsm.toString();
            case KEY_SIGNATURE:
                // The key signature wrapper indexes its name tables with data[0] + 7, so it needs
                // a value from -7 to 7.
                KeySignatureMessage ksm = new KeySignatureMessage(mm);
                return ksm.toString();
            default:
                // Types outside the listed constants get a marker string instead of a rendering of
                // their bytes.
                return "Unknown metatype: "+type;
       }
    }

    public static boolean isEndOfTrack(MidiMessage mm) {
        // instanceof is false for null and for non-meta messages, so both give false.
        if ((mm instanceof MetaMessage) &&
            (((MetaMessage)mm).getType() == END_OF_TRACK)) {
            return true;
        } else {
            return false;
        }
    }
}
