/*
 * Wraps a MIDI Sequence for the editor. setSequence builds a TrackInfo per track, then caches
 * tempo, time- and key-signature events from track 0 and lyric events from the first track that
 * has them. It then derives a measure list from those caches. Most getters need setSequence to
 * have run with at least one track. removeSection and trackify build a new Sequence and pass it
 * back through setSequence, so all caches are rebuilt. removeTracks refreshes only the meta cache.
 * Setting a selection dispatches an application event.
 */
package com.torralia.midi;

import com.torralia.event.AppActionEvent;
import com.torralia.yodi.MidiYodi;
import com.torralia.yodi.YodiEnv;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class SequenceInfo
{
    // MIDI meta event types
    private static final int META_LYRICS = 5;
    /**
     * Standard MIDI meta event type numbers: 0x05 lyric, 0x51 tempo, 0x58 time signature, 0x59 key
     * signature.
     */
    private static final int META_TEMPO = 81;
    private static final int META_TIME_SIGNATURE = 88;
    private static final int META_KEY_SIGNATURE = 89;

    private Sequence _sequence;   
    private ArrayList<TrackInfo> _trackInfos = new ArrayList<TrackInfo>();
    private ArrayList<Measure> _measures = new ArrayList<Measure>();
    /**
     * Filled by initializeMetaCache; they stay null until a sequence with at least one track has
     * been set.
     */
    private ArrayList<MidiEvent> _tempoEvents, _keyEvents, _timeEvents, _lyricEvents;
    private SequenceRange _seqSelection;
    /**
     * -1 means no track with lyric events was found.
     */
    private int _lyricsTrackIndex = -1; // not always track 1
    
    public void setSequence(Sequence sequence) throws InvalidMidiDataException
    {
        _seqSelection = null;
        _sequence = sequence;
        _trackInfos.clear();
        Track[] tracks = _sequence.getTracks();
        for (int i = 0; i < tracks.length; i++)
            _trackInfos.add(new TrackInfo(this, tracks[i], i));  
        
        // The meta cache must be built first, because the measure cache reads the time-signature
        // and key-signature lists.
        initializeMetaCache();
        initializeMeasureCache();
    }

    public Sequence getSequence()
    {
        return _sequence;
    }

    public long getTickLength()
    {
        if (_sequence == null)
            return 0;
        return _sequence.getTickLength();
    }

    public int getTrackCount()
    {
        return _trackInfos.size();
    }

    public ArrayList<TrackInfo> getTrackInfos()
    {
        return _trackInfos;
    }

    public TrackInfo getTrackInfo(int trackIdx)
    {
        return _trackInfos.get(trackIdx);
    }
    
    // ---

    public boolean hasMultiChannelTrack()
    {
        for (TrackInfo ti : _trackInfos)
            if (ti.getChannelCount() > 1)
                return true;
        return false;
    }
    
    // ---

    public void initializeMetaCache()
    {
        // With no tracks the caches keep their previous contents.
        if (_trackInfos.isEmpty())
            return;
        
        _tempoEvents = _trackInfos.get(0).getMetaEvents(META_TEMPO);
        _timeEvents = _trackInfos.get(0).getMetaEvents(META_TIME_SIGNATURE);
        _keyEvents = _trackInfos.get(0).getMetaEvents(META_KEY_SIGNATURE);
        _lyricsTrackIndex = -1;
        for (int i = 0; i < _trackInfos.size(); i++)
        {
            // When no track has lyrics, the loop ends with an empty list, never null.
            _lyricEvents = _trackInfos.get(i).hasLyrics() ? _trackInfos.get(i).getMetaEvents(META_LYRICS) : new ArrayList<MidiEvent>();
            if (_lyricEvents.size() > 0)
            {
                _lyricsTrackIndex = i;
                break;
            }
        }
    }

    public int getInitialTempoBPM()
    {
        if (_tempoEvents.isEmpty())
            return 120; // default value
        TempoMessage tm = new TempoMessage((MetaMessage)_tempoEvents.get(0).getMessage());
        return tm.getTempoBPM();
    }
    
    public long getResolution()
    {
        return _sequence.getResolution();
    }
    
    public ArrayList<MidiEvent> getTempoEvents()
    {
        return _tempoEvents;
    }
    
    public MidiEvent getInitialTempoEvent()
    {
        if (_tempoEvents.size() > 0)
            return _tempoEvents.get(0);
        return null;
    }
    
    public ArrayList<MidiEvent> getTimeSignatureEvents()
    {
        return _timeEvents;
    }
    
    public MidiEvent getInitialTimeSignatureEvent()
    {
        if (_timeEvents.size() > 0)
            return _timeEvents.get(0);
        return null;
    }
    
    public ArrayList<MidiEvent> getKeySignatureEvents()
    {
        return _keyEvents;
    }
    
    public MidiEvent getInitialKeyEvent()
    {
        if (_keyEvents.size() > 0)
            return _keyEvents.get(0);
        return null;
    }

    public ArrayList<MidiEvent> getLyricEvents()
    {
        return _lyricEvents;
    }
    
    public int getLyricsTrackIndex()
    {
        return _lyricsTrackIndex;
    }
    
    // ---
    
    public int getSongDuration() // in seconds
    {
        return getDurationAtTick(getTickLength()); 
    }
    
    public int getDurationAtTick(long tick) // in seconds
    {
        // Without any tempo event the default of 120 BPM applies.
        int tempo = getInitialTempoBPM();
        // Only the first tempo is used, so later tempo changes are ignored. Example: 120 BPM at
        // resolution 480 gives 120*480/60 = 960 ticks per second, so tick 96000 maps to 100
        // seconds. Integer division truncates partial seconds.
        int ticksPerSecond = (tempo * _sequence.getResolution()) / 60;
        return (int)(tick / ticksPerSecond); 
    }
    
    private byte[] getKeySignatureAtTick(long tick)
    {
        // With no key-signature events the default KeySignatureMessage data is used.
        if (_keyEvents.size() == 0)
        {
            KeySignatureMessage km = new KeySignatureMessage();
            return km.getData();
        }

        MidiEvent me = null;
        // Takes the last event at or before the tick; the break relies on the list being in
        // ascending tick order.
        for (int i = 0; i < _keyEvents.size(); i++)
        {
            if (_keyEvents.get(i).getTick() <= tick)
                me = _keyEvents.get(i);
            else
                break;
        }
        if (me != null)
            return ((MetaMessage)me.getMessage()).getData();
        
        KeySignatureMessage km = new KeySignatureMessage();
        return km.getData();
    }

    /**
     * Lyric lookups use the detected lyrics track; every other type, or lyrics when none were
     * found, uses track 0. If no event lies after currPos, the result is the last tick of the
     * sequence.
     */
    public long getNextMetaTickPos(long currPos, int type)
    {
        int trackIdx = 0;
        if (type == META_LYRICS && _lyricsTrackIndex != -1)
            trackIdx = _lyricsTrackIndex;
            
        long newPos = getTickLength() - 1;
        ArrayList<MidiEvent> events = _trackInfos.get(trackIdx).getMetaEvents(type);
        for (int i = 0; i < events.size(); i++)
        {
            MidiEvent me = events.get(i);
            if (me.getTick() > currPos)
            {
                newPos = me.getTick();
                break;
            }
        }
        return newPos ;
    }
    
    /**
     * Mirror of getNextMetaTickPos: scans backwards for the first event strictly before currPos
     * and returns 0 when there is none.
     */
    public long getPreviousMetaTickPos(long currPos, int type)
    {
        int trackIdx = 0;
        if (type == META_LYRICS && _lyricsTrackIndex != -1)
            trackIdx = _lyricsTrackIndex;
            
        long newPos = 0;
        ArrayList<MidiEvent> events = _trackInfos.get(trackIdx).getMetaEvents(type);
        for (int i = events.size() - 1; i >= 0; i--)
        {
            MidiEvent me = events.get(i);
            if (me.getTick() < currPos)
            {
                newPos = me.getTick();
                break;
            }
        }
        return newPos ;
    }

    public void initializeMeasureCache() throws InvalidMidiDataException
    {
        float divisionType = _sequence.getDivisionType();
        if (divisionType != Sequence.PPQ)
        { // no support for SMPTE based files
            MidiYodi.logError("createMeasureInfo", "SMTP division type not supported: " + divisionType);
            return;
        }

        long numTicks = getTickLength();
        long tick = 0;
        int measureIdx = 0;
        int resolution = _sequence.getResolution();
        MidiEvent nextMe = null;
        TimeSignatureMessage tsm;

        _measures.clear();
        // Without any time signature event in track 0 the measures follow the default 4/4; the
        // default is not added to the track's time signature events.
        ArrayList<MidiEvent> timeEvents = _timeEvents;
        if (timeEvents.isEmpty())
            timeEvents = new ArrayList<MidiEvent>(List.of(new MidiEvent(new TimeSignatureMessage(), 0)));
        for (int i = 0; i < timeEvents.size(); i++)
        {
            tsm = new TimeSignatureMessage((MetaMessage)timeEvents.get(i).getMessage());
            // number of beats per measure (quarter = beat)
            float qpm = tsm.getNumerator() * 4.0f / tsm.getDenominator();
         
            // Reset to null after each signature, so the last signature runs up to the end of the
            // sequence.
            if (timeEvents.size() > i + 1)
                nextMe = timeEvents.get(i + 1);

            // tick carries over between signatures. The <= makes a measure that starts exactly at
            // the end tick part of the list.
            while (tick <= numTicks)
            {
                Measure measure = new Measure(measureIdx++, tick, resolution, tsm);
                measure.setKey(getKeySignatureAtTick(tick));
                _measures.add(measure);
                
                tick += (long)(resolution * qpm);
                
                // The switch happens only when a measure boundary lands exactly on the next
                // signature's tick.
                if (nextMe != null && tick == nextMe.getTick())
                    break; // use next Time Signature
            }
            nextMe = null;
        }
    }

    public ArrayList<Measure> getMeasures()
    {
        return _measures;
    }
    
    public int getNumMeasures()
    {
        return _measures.size();
    }
    
    public Measure getMeasureAtTick(long tick)
    {
        // Returns the measure before the first one starting after the tick. Example: with starts
        // 0, 1920 and 3840, tick 2000 stops at index 2 and returns measure 1. Ticks past the last
        // start return the last measure.
        for (int idx = 0; idx < _measures.size(); idx++)
            if (tick < _measures.get(idx).getMeasureWindow().getStartTick())
                return _measures.get(idx-1);
        return _measures.get(_measures.size()-1);
    }
    
    // ---
    
    public void setSequenceSelection(SequenceRange ss)
    {
        // Stored before dispatching so listeners see the new selection.
        _seqSelection = ss;
        AppActionEvent event = new AppActionEvent(AppActionEvent.SEQUENCE_SELECTION_CHANGED);
        YodiEnv.dispatchEvent(event);
    }
    
    public SequenceRange getSequenceSelection()
    {
        return _seqSelection;
    }
    
    // actions ---------------------------------------------------------------

    public void removeTracks(ArrayList<TrackInfo> tracks)
    {
        for (TrackInfo ti : tracks)
        {
            // Tracks are matched by identity. Indexes are renumbered afterwards so each TrackInfo
            // matches its position again. Measures are not rebuilt here.
            _sequence.deleteTrack(ti.getTrack());
            for (int i = 0; i < _trackInfos.size(); i++)
                if (ti == _trackInfos.get(i))
                    _trackInfos.remove(i);
        }
        for (int i = 0; i < _trackInfos.size(); i++)
            _trackInfos.get(i).setTrackIndex(i);
        initializeMetaCache();
    }
    
    public void removeSection(long fromTick, long toTick) throws InvalidMidiDataException
    {
        // Empty tracks with the same division, resolution and count; only kept events are copied
        // in.
        Sequence cloneSeq = new Sequence(_sequence.getDivisionType(), _sequence.getResolution(), _sequence.getTracks().length);
        MidiEvent orgEvent, newEvent;
        Track orgTrack, newTrack;
        for (int i = 0; i < _sequence.getTracks().length; i++)
        {
            orgTrack = _sequence.getTracks()[i];
            newTrack = cloneSeq.getTracks()[i];
            for (int j = 0; j < orgTrack.size(); j++)
            {
                orgEvent = orgTrack.get(j);

                // do not keep events located in the cut section
                if (orgEvent.getTick() >= fromTick && orgEvent.getTick() <= toTick && !keepOnCut(orgEvent))
                    continue;

                // Later events move left by the cut length. Example: cutting 100..199 removes 100
                // ticks, so an event at 250 moves to 150. Kept events inside the range keep their
                // tick.
                long tick = orgEvent.getTick() > toTick ? orgEvent.getTick() - (toTick - fromTick + 1) : orgEvent.getTick();
                // Messages are cloned so the new sequence shares no message objects with the old
                // one.
                newEvent = new MidiEvent((MidiMessage)orgEvent.getMessage().clone(), tick);
                newTrack.add(newEvent);
            }
        }
        
        // Rebuilds track infos, caches and measures, and clears the selection.
        setSequence(cloneSeq);
    }

    private boolean keepOnCut(MidiEvent event)
    {
        // Keeps only setup events at tick 0: naming, tempo, signature and SMPTE meta events, plus
        // control change, program change and channel pressure. Any other event inside the cut is
        // dropped. Because a kept event must lie inside the cut, this matters only when the cut
        // starts at tick 0.
        MidiMessage msg = event.getMessage();
        if (msg instanceof MetaMessage)
        {
            switch (((MetaMessage)msg).getType())
            {
            case MetaMessageUtils.SEQUENCE_NO:
            case MetaMessageUtils.TEXT:
            case MetaMessageUtils.COPYRIGHT:
            case MetaMessageUtils.TRACK_NAME:
            case MetaMessageUtils.INSTRUMENT_NAME:
            case MetaMessageUtils.PROGRAM_NAME:
            case MetaMessageUtils.DEVICE_NAME:
            case META_TEMPO:
            case MetaMessageUtils.SMPTE_OFFSET:
            case META_TIME_SIGNATURE:
            case META_KEY_SIGNATURE:
                // keep it if recorded at start position
                if (event.getTick() != 0)
                    return false;
                return true;
            }
        }
        else if (msg instanceof ShortMessage)
        {
            switch (((ShortMessage)msg).getCommand())
            {
            case ShortMessage.CONTROL_CHANGE:
            case ShortMessage.PROGRAM_CHANGE:
            case ShortMessage.CHANNEL_PRESSURE:
                // keep it if recorded at start position
                if (event.getTick() != 0)
                    return false;
                return true;
            }
        }
        
        return false;
    }
    
    public boolean transpose(int value, boolean excludeDrums)
    {
        boolean inRange = true;
        for (TrackInfo ti : _trackInfos)
        {
            // No short-circuit: every track is transposed even after one reports going out of
            // range.
            if (ti.transpose(value, excludeDrums) == false)
                inRange = false;
        }
        ArrayList<MidiEvent> events = _trackInfos.get(0).getMetaEvents(META_KEY_SIGNATURE);
        for (int i = 0; i < events.size(); i++)
        {
            MetaMessage mm = (MetaMessage)events.get(i).getMessage();
            byte[] keyData = mm.getData();
            if (value > 0)
            {
                // Each semitone up adds 7 or removes 5 sharps in the key signature's sharps/flats
                // byte. Example: C (0) up 2 goes 0 → 7 → 2, which is D major with two sharps.
                for (int j = 0; j < value; j++)
                    keyData[0] = (byte) (keyData[0] <= 0 ? keyData[0] + 7 : keyData[0] - 5);
            }
            else if (value < 0)
            {
                // Each semitone down adds 5 or removes 7. Example: C (0) down 2 goes 0 → 5 → -2,
                // which is B-flat with two flats.
                for (int j = value; j < 0; j++)
                    keyData[0] = (byte) (keyData[0] <= 0 ? keyData[0] + 5 : keyData[0] - 7);
                
            }
            try
            {
                // Writes the adjusted bytes back into the message with the standard two-byte
                // key-signature length.
                mm.setMessage(META_KEY_SIGNATURE, keyData, 2);
            }
            catch (InvalidMidiDataException ex)
            {
                // A failure is only printed; the remaining key events are still processed.
                ex.printStackTrace();
            }
        }
        return inRange;
    }

    public void trackify() throws InvalidMidiDataException
    {
        // The track infos, meta caches and measures are rebuilt for the new tracks.
        setSequence(MidiUtils.trackify(_sequence));
    }
    
    public boolean needTrackifying()
    {
        // Same test as hasMultiChannelTrack: true once any track uses more than one channel.
        for (TrackInfo ti : _trackInfos)
            if (ti.getChannelCount() > 1)
                return true;
        return false;
    }
}
