/*
 * Holds one playlist entry: a MIDI file with its duration, initial key and tempo read once at
 * construction, plus playback volume, transposition, tempo and playing flag kept apart from the
 * original values. Setting a playback tempo reads the file again to recompute the shown duration.
 */
package com.torralia.midi;

import java.io.File;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;

/**
 * This class is used to represent one entry in the playlist
 *
 */
public class PlaylistEntry {
    private File _file;
    private String _duration;
    /**
     * Default volume; only 0 counts as muted in isMuteAtPlayback.
     */
    private int _playbackVolume = 16380;
    /**
     * Stays empty when the file has no initial key signature event.
     */
    private String _originalKey = "";
    private int _playbackTransposition = 0;
    /**
     * Used as both tempos when the file has no initial tempo event.
     */
    private int _originalTempo = 120;
    private int _playbackTempo = 120;
    private boolean _isValid = true;
    private boolean _isPlaying = false;

    public PlaylistEntry(String path) {
        this(new File(path));
    }

    public PlaylistEntry(File infile) {
        // Any exception while reading marks the entry invalid; fields not yet set keep their
        // defaults, and _duration stays null if the failure comes before it is computed.
        try {
            _file = infile;

            SequenceInfo seqInfo = new SequenceInfo();
            seqInfo.setSequence(MidiSystem.getSequence(infile));

            _duration = MidiUtils.durationToString(seqInfo.getSongDuration());

            MidiEvent event = seqInfo.getInitialKeyEvent();
            if (event != null) {
                _originalKey = MetaMessageUtils.getDataString((MetaMessage)event.getMessage());
            }

            event = seqInfo.getInitialTempoEvent();

            if (event != null) {
                _originalTempo  = (new TempoMessage((MetaMessage)event.getMessage())).getTempoBPM();
                _playbackTempo = _originalTempo;
            }
        } catch (Exception ex) {
            _isValid = false;
        }
    }

    public File getFile() {
        return _file;
    }

    public String getFilename() {
        return _file.getName();
    }

    public String getAbsolutePath() {
        return _file.getAbsolutePath();
    }

    public String getDuration() {
        return _duration;
    }

    public int getPlaybackVolume() {
        return _playbackVolume;
    }

    public void setPlaybackVolume(int volume) {
        _playbackVolume = volume;
    }

    public int getOriginalTempo() {
        return _originalTempo;
    }

    public int getPlaybackTempo() {
        return _playbackTempo;
    }

    public void setPlaybackTempo(int tempo) {
        _playbackTempo = tempo;

        // Recalculate the duration for the new tempo
        try {
            // The file is read again from disk on each call.
            SequenceInfo seqInfo = new SequenceInfo();
            seqInfo.setSequence(MidiSystem.getSequence(_file));

            // 120 BPM at resolution 480 gives 960 ticks per second, so 96000 ticks give 100
            // seconds; both steps truncate.
            int ticksPerSecond = (tempo * seqInfo.getSequence().getResolution()) / 60;
            int duration = (int)(seqInfo.getTickLength()/ticksPerSecond);
            _duration = MidiUtils.durationToString(duration);
        } catch (Exception ex) {
            // On failure the new tempo is still kept, but the duration string is left as it was.
            ex.printStackTrace();
        }
    }

    public String getOriginalKey() {
        return _originalKey;
    }

    public int getPlaybackTransposition() {
        return _playbackTransposition;
    }

    public void setPlaybackTransposition(int keyChange) {
        _playbackTransposition = keyChange;
    }

    public boolean isValidMidiFile() {
        return _isValid;
    }

    public boolean isMuteAtPlayback() {
        if (_playbackVolume == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isPlaying() {
        return _isPlaying;
    }

    public void setIsPlaying(boolean playing) {
        _isPlaying = playing;
    }
}
