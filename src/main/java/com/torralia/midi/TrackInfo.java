package com.torralia.midi;

import com.torralia.event.VolumeEvent;
import com.torralia.yodi.TrackSettings;

import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

public class TrackInfo {
	/**
	 * Default name for a track.
	 */
	public static final String DEFAULT_TRACK_NAME = "?";
	
	/**
	 * Returned by getChannel when there are no channel events.
	 */
	public static final int CHANNEL_NONE = -1;

	private SequenceInfo _seqInfo;
	private Track _track;
	private int _trackIdx;
	private ArrayList<MidiEvent> _metaEvents;
	private ArrayList<MidiEvent> _channelEvents;
	private ArrayList<Note> _notes;
	private ArrayList<VolumeEvent> _volumes;
	private TrackSettings _settings;
	private boolean _hasLyrics = false;
	
	public TrackInfo(SequenceInfo seqInfo, Track track, int trackIdx) {
		_seqInfo = seqInfo;
		_track = track;
		_trackIdx = trackIdx;
		_settings = new TrackSettings();
		initializeCache();
	}
	
	/**
	 * Rebuilds every cached list from the Track. It must run after any direct change to _track,
	 * because getters and lookups read only these caches.
	 */
	private void initializeCache() {
		//Separate events, create notes and truncate overlapping notes
		_metaEvents = new ArrayList<MidiEvent>();
		_channelEvents = new ArrayList<MidiEvent>();
		_notes = new ArrayList<Note>();
		_volumes = new ArrayList<VolumeEvent>();
		// One open slot per MIDI key number 0-127, indexed by data1; a pitch holds at most one
		// open note at a time.
		Note openNotes[] = new Note[128];
		boolean hasTempo = false, hasKeySignature = false, hasTimeSignature = false;
		for (int i = 0; i < _track.size(); i++) {
			MidiEvent event = _track.get(i);
			
			//ignore SysexMessages 
			if (event.getMessage() instanceof SysexMessage) {
				continue;
			}
			
			//add meta messages
			if (event.getMessage() instanceof MetaMessage) {
				_metaEvents.add(event);
				
				//look for track 0 meta messages
				MetaMessage mm = (MetaMessage)event.getMessage();
				if (_trackIdx == 0) {
					// Key signature is recorded but never defaulted.
					if (mm.getType() == MetaMessageUtils.TEMPO) {
						hasTempo = true;
					} else if (mm.getType() == MetaMessageUtils.TIME_SIGNATURE) {
						hasTimeSignature = true;
					} else if (mm.getType() == MetaMessageUtils.KEY_SIGNATURE) {
						hasKeySignature = true;
					}
				}
				
				//look for lyrics
				if (mm.getType() == MetaMessageUtils.LYRIC_TEXT) {
					_hasLyrics = true;
				}
				continue;
			} 
			
			//add channel messages
			_channelEvents.add(event);
			ShortMessage sm = (ShortMessage)event.getMessage();
			int status = sm.getCommand();
			if (status == ShortMessage.CONTROL_CHANGE) {
				// Controller 7 is channel volume; every such change is kept in track order along
				// with its tick.
				if (sm.getData1() == ShortMessageUtils.VOLUME_COARSE) {
					_volumes.add(new VolumeEvent(sm.getData2(), event.getTick()));
				}
			} else if (status == ShortMessage.NOTE_ON) {
				int noteIdx = sm.getData1();
				int velocity = sm.getData2();
				if (velocity != 0) {
					if (openNotes[noteIdx] != null) {
						// Retriggering a pitch that is still sounding closes the earlier note one
						// tick before the new start, so the two never overlap; the earlier note
						// keeps a null note-off event.
						openNotes[noteIdx].setEndTick(event.getTick()-1);	//adjust before adding
						_notes.add(openNotes[noteIdx]);
					}
					openNotes[noteIdx] = new Note(noteIdx, velocity, event.getTick());
					openNotes[noteIdx].setNoteOnEvent(event);
				} else {	//velocity == 0
					if (openNotes[noteIdx] != null) {
						openNotes[noteIdx].setEndTick(event.getTick());
						openNotes[noteIdx].setNoteOffEvent(event);
						_notes.add(openNotes[noteIdx]);
						openNotes[noteIdx] = null;
					}
				}
				
			} else if (status == ShortMessage.NOTE_OFF) {
				int noteIdx = sm.getData1();
				if (openNotes[noteIdx] != null) {
					openNotes[noteIdx].setEndTick(event.getTick());
					openNotes[noteIdx].setNoteOffEvent(event);
					_notes.add(openNotes[noteIdx]);
					openNotes[noteIdx] = null;
				}
			}
		}
		//add open notes
		for (int i = 0; i < openNotes.length; i++) {
			if (openNotes[i] != null) {
				openNotes[i].setEndTick(_seqInfo.getTickLength());
				_notes.add(openNotes[i]);
				openNotes[i] = null;
			}
		}			
		
		//add default tempo and time signature if needed
		if (_trackIdx == 0) {
			if (!hasTempo) {
				MidiEvent event = new MidiEvent(new TempoMessage(), 0);
				_track.add(event);
				_metaEvents.add(0, event);
			}
			if (!hasTimeSignature) {
				MidiEvent event = new MidiEvent(new TimeSignatureMessage(), 0);
				_track.add(event);
				_metaEvents.add(0, event);
			}
		}
		
	}
	
	////////////////////////////
	//Track attributes
	////////////////////////////

	/**
	 * Return the track.
	 */
	public Track getTrack() {
		return _track;
	}
	
	/**
	 * Set the track index.
	 */
	public void setTrackIndex(int index) {
		_trackIdx = index;
	}
	
	/**
	 * Get the track index.
	 */
	public int getTrackIndex() {
		return _trackIdx;
	}
	
	////////////////////////////
	//Notes
	////////////////////////////
	/**
	 * Return all NoteEvents in the track.
	 */
	public ArrayList<Note> getNotes() {
		return _notes;
	}
	
	/**
	 * Return selected NoteEvents in the track.
	 */
	public ArrayList<Note> getSelectedNotes() {
		ArrayList<Note> sel = new ArrayList<Note>();
		for (Note note : _notes) {
			if (note.isSelected()) {
				sel.add(note);
			}
		}
		return sel;
	}

	/**
	 * Return true if the track contains any notes.
	 */
	public boolean hasNotes() {
		return !_notes.isEmpty();
	}
	
	/**
	 * Return a single Note found starting at or crossing tick.
	 */
	public Note getNote(int noteNumber, long tick) {
		for (Note note : _notes) {
			if (note.getNumber() == noteNumber && note.atTick(tick)) {
				return note;
			}
		}
		return null;
	}

	////////////////////////////
	//Lyrics/Text
	////////////////////////////
	/**
	 * Return true if the track contains lyrics.
	 */
	public boolean hasLyrics() {
		return _hasLyrics;		
	}
	
	////////////////////////////
	//Meta Events
	////////////////////////////
	/**
	 * Return all MidiEvent of metaType.
	 */
	public ArrayList<MidiEvent> getMetaEvents(int metaType) {
		ArrayList<MidiEvent> vec = new ArrayList<MidiEvent>(_metaEvents.size());
		for (int i = 0; i < _metaEvents.size(); i++) {
			MidiEvent event = _metaEvents.get(i);
			if (((MetaMessage)event.getMessage()).getType() == metaType) {
				vec.add(event);
			}
		}
		return vec;
	}
	
	/**
	 * Return the first MidiEvent of metaType.
	 */
	public MidiEvent getMetaEvent(int metaType) {
		for (int i = 0; i < _metaEvents.size(); i++) {
			MidiEvent event = _metaEvents.get(i);
			if (((MetaMessage)event.getMessage()).getType() == metaType) {
				return event;
			}
		}
		return null;
	}
	
	////////////////////////////
	//Channel Events
	////////////////////////////
	/**
	 * Return all MidiEvents with msgCommand
	 */
	public ArrayList<MidiEvent> getChannelEvents(int msgCommand) {
		 ArrayList<MidiEvent> vec = new ArrayList<MidiEvent>();
		 for (int i = 0; i < _channelEvents.size(); i++) {
				 MidiEvent event = _channelEvents.get(i);
				 ShortMessage sm = (ShortMessage)(event.getMessage());
				 if (sm.getCommand() == msgCommand) {
					 vec.add(event);
				 }
			 }
		 return vec;
	}

	/**
	 * Return the first MidiEvent with msgCommand
	 */
	public MidiEvent getChannelEvent(int msgCommand) {		
		 for (int i = 0; i < _channelEvents.size(); i++) {
				 MidiEvent event = _channelEvents.get(i);
				 ShortMessage sm = (ShortMessage)(event.getMessage());
				 if (sm.getCommand() == msgCommand) {
					 return event;
				 }
			 }
		 return null;
	}

	/**
	 * Return the first channel used in this track.  Returns CHANNEL_NONE
	 * if there are no channels.
	 */
	public int getChannel() {
		ArrayList<Integer> channels = getChannels();
		return channels.size() == 0 ? CHANNEL_NONE : channels.get(0);
	}
	
	/**
	 * Return an ArrayList<Integer> of all channels in this track.
	 */
	public ArrayList<Integer> getChannels() {
		ArrayList<Integer> channels = new ArrayList<Integer>();
		for (int i = 0; i < _channelEvents.size(); i++) {
			int channel = (((ShortMessage)_channelEvents.get(i).getMessage()).getChannel());
			// Keeps first-seen order, so getChannel returns the channel of the earliest channel
			// event.
			if (!channels.contains(new Integer(channel))) {
				channels.add(new Integer(channel));
			}
		}
		return channels;
	}
	
	/**
	 * Return number of channels in this track.
	 */
	public int getChannelCount() {
		return getChannels().size();
	}
	
	/**
	 * Change occurrences of currChannel to newChannel.
	 */
	public void changeChannel(int currChannel, int newChannel) {
		// Channels are 0-15; this is checked only when assertions are on.
		assert (newChannel < 16 && newChannel >= 0);
		for (int i = 0; i < _channelEvents.size(); i++) {
			ShortMessage sm = (ShortMessage)_channelEvents.get(i).getMessage();
			if (sm.getChannel() == currChannel) {
				try {
					sm.setMessage(sm.getCommand(), newChannel, sm.getData1(), sm.getData2());
				} catch (InvalidMidiDataException ex) {}
			}
		}
	}
	
	////////////////////////////
	// Track name
	////////////////////////////
	
	/**
	 * Set the text for the first TrackName event.
	 */
	public void setTrackName(String trackName) {
		// Meta type 3 is the track name; only the first one is renamed.
		MidiEvent event = getMetaEvent(MetaMessageUtils.TRACK_NAME);
		if (event == null) {
			event = new MidiEvent(new MetaMessage(), 0);
			_track.add(event);
			// Added at the end of the cache. It is still the only type-3 event, so getMetaEvent(3)
			// finds it.
			_metaEvents.add(event);
		}
		try {
			MetaMessage mm = (MetaMessage)event.getMessage();
			mm.setMessage(MetaMessageUtils.TRACK_NAME, trackName.getBytes(), trackName.getBytes().length);
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Return the text of the first TrackName meta event in the track,
	 * or DEFAULT_TRACK_NAME if there is none.
	 */
	public String getTrackName() {
		MidiEvent event = getMetaEvent(MetaMessageUtils.TRACK_NAME);
		return event == null ? DEFAULT_TRACK_NAME : MidiUtils.getDataString(event.getMessage());
	}	

	////////////////////////////
	// Program
	////////////////////////////
	
	/**
	 * Set the instrument number.
	 */
	public void setProgram(int prog) {
		try {
			boolean updatedProgram = false;
			// Every program change is rewritten with the new program, whatever its tick.
			for (int i = 0; i < _channelEvents.size(); i++) {
				MidiEvent event = _channelEvents.get(i);
				ShortMessage sm = (ShortMessage)event.getMessage();
				 if (sm.getCommand() == ShortMessage.PROGRAM_CHANGE) {
					 sm.setMessage(sm.getStatus(), prog, 0);
					 updatedProgram = true;
				 }
			}
			if (!updatedProgram) {
				ShortMessage sm = new ShortMessage();
				// Inserted at the head of the cache and at tick 0, so getProgram finds it first.
				sm.setMessage(ShortMessage.PROGRAM_CHANGE, getChannel(), prog, 0);
				MidiEvent event = new MidiEvent(sm, 0);
				_track.add(event);
				_channelEvents.add(0, event);
			}			
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Return the the first program event.
	 */
	public int getProgram() {
		 for (int i = 0; i < _channelEvents.size(); i++) {
			MidiEvent event = _channelEvents.get(i);
			ShortMessage sm = (ShortMessage)(event.getMessage());
			if (sm.getCommand() == ShortMessage.PROGRAM_CHANGE) {
					return sm.getData1();
			}
		}
		return 0;
	}	
	 
	////////////////////////////
	// Volume
	////////////////////////////
	
	/**
	 * Set the volumes to a single value.
	 */	
	public void setVolume(int vol) {
		// The cache is replaced by one level at tick 0. Every existing controller-7 event is
		// overwritten with the same level, so the cache and the track agree.
		_volumes = new ArrayList<VolumeEvent>();
		_volumes.add(new VolumeEvent(vol, 0));
		boolean updatedVolume = false;
		try {
			for (int i = 0; i < _channelEvents.size(); i++) {
				MidiEvent event = _channelEvents.get(i);
				ShortMessage sm = (ShortMessage)event.getMessage();
				if (sm.getCommand() == ShortMessage.CONTROL_CHANGE && sm.getData1() == ShortMessageUtils.VOLUME_COARSE) {
					sm.setMessage(sm.getCommand(), sm.getChannel(), ShortMessageUtils.VOLUME_COARSE, vol);
					updatedVolume = true;
				}
			}
			// With no volume controller in the track, one is inserted at tick 0 on the first
			// channel. When the track has no channel events, getChannel returns -1, setMessage
			// rejects it, and the exception is printed.
			if (!updatedVolume) {
				ShortMessage sm = new ShortMessage();
				sm.setMessage(ShortMessage.CONTROL_CHANGE, getChannel(), ShortMessageUtils.VOLUME_COARSE, vol);
				MidiEvent event = new MidiEvent(sm, 0);
				_track.add(event);
				_channelEvents.add(0, event);
			}
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Return the the first volume event.
	 */
	public int getVolume() {
		// With no volume events, 100 is reported instead of a real controller value.
		return _volumes.size() > 0 ? _volumes.get(0).getLevel() : 100;
	}	

	/**
	 * Return the volume events.
	 */
	public ArrayList<VolumeEvent> getVolumes() {
		return _volumes;
	}	
	
	////////////////////////////
	//Settings
	////////////////////////////

	public TrackSettings getSettings() {
		return _settings;
	}
	
	////////////////////////////
	//Event manipulation
	////////////////////////////

	/**
	 * Set the events to a new array of events.
	 */
	public void setEvents(MidiEvent events[]) {
		//remove current events
		while (_track.size() > 0) {
			_track.remove(_track.get(0));
		}
		
		//replace current events
		for (int i = 0; i < events.length; i++) {
			_track.add(events[i]);
		}
		initializeCache();

		if (_trackIdx == 0) {
			_seqInfo.initializeMetaCache();
		}
		
	}
	
	/**
	 * Add notes to the track.
	 * @return an array of newly created NoteEvents
	 */
	public ArrayList<Note> addNotes(ArrayList<Note> notes) {
		try {
			ArrayList<MidiEvent> notesOn = new ArrayList<MidiEvent>(notes.size());
			// A track without channel events takes its notes on channel 0.
			int channel = Math.max(0, getChannel());
			for (Note note : notes) {
				ShortMessage sm = new ShortMessage();
				// Every note is written on the track's first channel, whatever channel it came
				// from.
				sm.setMessage(ShortMessage.NOTE_ON, channel, note.getNumber(), note.getVelocity());
				MidiEvent event = new MidiEvent(sm, note.getStartTick());
				_track.add(event);
				notesOn.add(event);
				sm = new ShortMessage();
				sm.setMessage(ShortMessage.NOTE_OFF, channel, note.getNumber(), 0);
				event = new MidiEvent(sm, note.getEndTick());
				_track.add(event);
			}	
			// Added notes are found again by identity of their note-on events, since the rebuild
			// creates new Note objects.
			initializeCache();
			ArrayList<Note> returnNotes = new ArrayList<Note>();
			for (Note note : _notes) {
				if (notesOn.contains(note.getNoteOnEvent())) {
					returnNotes.add(note);
				}
			}
			return returnNotes;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Remove NoteEvents from the track.
	 */
	public void removeNotes(ArrayList<Note> notes) {
		try {
			for (Note note : notes) {
				if (note.getNoteOnEvent() != null) {
					_track.remove(note.getNoteOnEvent());
				}
				if (note.getNoteOffEvent() != null) {
					_track.remove(note.getNoteOffEvent());
				}
			}
			initializeCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Update Notes in the track.
	 */
	public ArrayList<Note> updateNotes(ArrayList<Note> notes) {
		try {
			// Each note's old on/off events are replaced by new ones at the note's current pitch,
			// velocity and ticks. Selection is carried over through the new note-on events,
			// because the rebuild makes new Note objects.
			ArrayList<MidiEvent> selectedNotes = new ArrayList<MidiEvent>(notes.size());
			for (Note note : notes) {
				_track.remove(note.getNoteOnEvent());
				ShortMessage sm = new ShortMessage();
				sm.setMessage(ShortMessage.NOTE_ON, getChannel(), note.getNumber(), note.getVelocity());
				MidiEvent event = new MidiEvent(sm, note.getStartTick());
				_track.add(event);
				if (note.isSelected()) {
					selectedNotes.add(event);
				}

				// A retriggered or unterminated note has a null off event here.
				_track.remove(note.getNoteOffEvent());
				sm = new ShortMessage();
				sm.setMessage(ShortMessage.NOTE_OFF, getChannel(), note.getNumber(), 0);
				event = new MidiEvent(sm, note.getEndTick());
				_track.add(event);												
			}
			initializeCache();
			ArrayList<Note> returnNotes = new ArrayList<Note>();
			for (Note note : _notes) {
				if (selectedNotes.contains(note.getNoteOnEvent())) {
					note.setSelected(true);
					returnNotes.add(note);
				}
			}
			return returnNotes;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;				
	}
	
	/**
	 * Add a single MidiEvent to the track.
	 */
	public void addEvent(MidiEvent event) {
		_track.add(event);
		initializeCache();
		if (_trackIdx == 0) {
			_seqInfo.initializeMetaCache();
		}
	}	
	
	/**
	 * Update a single MidiEvent to the track.
	 */
	public void updateEvent(MidiEvent event, int pos) {
		// pos indexes the Track, not a cache list. The replacement is placed by its own tick, not
		// at pos.
		_track.remove(_track.get(pos));
		_track.add(event);
		initializeCache();
		if (_trackIdx == 0) {
			_seqInfo.initializeMetaCache();
		}		
	}	

	
	/**
	 * Set a text event.  If the text event already exists, nothing is done.  (ie. Lyrics)
	 */
	public void setTextEvent(String text) throws InvalidMidiDataException {
		//does event already exist?
		for (int i = 0; i < _track.size(); i++) {
			MidiEvent event = _track.get(i);
			if (event.getMessage() instanceof MetaMessage) {
				MetaMessage mm = (MetaMessage)event.getMessage();
				if (mm.getType() == MetaMessageUtils.TEXT) {
					if (MidiUtils.getDataString(mm).equals(text))
					return;
				}
			}
		}
	
		//add event at top
		MetaMessage mm = new MetaMessage();
		mm.setMessage(MetaMessageUtils.TEXT, text.getBytes(), text.getBytes().length);
		MidiEvent event = new MidiEvent(mm, 0);
		// The Track is changed but no rebuild runs; the event is put at the head of the meta cache
		// by hand.
		_track.add(event);
		_metaEvents.add(0, event);
	}
	
	/**
	 * Transpose the track, optionally leaving the drum channel unchanged.
	 * @return	false if an NoteEvent had to be clipped
	 */
	public boolean transpose(int trans, boolean skipDrums) {
		if (_notes == null) {
			return true;
		}
				
		//transpose ShortMessages
		try {
			for (int i = 0; i < _channelEvents.size(); i++) {
				MidiEvent event = _channelEvents.get(i);
				ShortMessage sm = (ShortMessage)event.getMessage();			
				// Channel 9 is the General MIDI drum channel.
				if (sm.getChannel() == 9 && skipDrums) {
					continue;
				}
				if (sm.getCommand() == ShortMessage.NOTE_ON || sm.getCommand() == ShortMessage.NOTE_OFF) {
					// A pitch that would leave 0-127 is clipped to the range, as its note is below.
					sm.setMessage(sm.getStatus(), Math.max(0, Math.min(127, sm.getData1()+trans)), sm.getData2());
				}
			}
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
		}
		
		//transpose notes
		if (getChannel() == 9 && skipDrums) {
			return true;
		}		
		boolean returnVal = true;
		for (int i = 0; i < _notes.size(); i++) {
			// setNumber returns false when the pitch had to be clipped; the loop carries on so
			// that every note is still moved.
			if (!_notes.get(i).setNumber(_notes.get(i).getNumber() + trans)) {
				_notes.get(i).setNumber(Math.max(0, Math.min(127, _notes.get(i).getNumber())));
				returnVal = false;
			}
		}
		return returnVal;
	}
	
	////////////////////////////
	// Misc
	////////////////////////////
	
	@Override
	public String toString() {
		// The index is shown 1-based; track 0 appears as "Track 1".
		return "Track " + (getTrackIndex()+1) + " - " + getTrackName();
	}
	
}
