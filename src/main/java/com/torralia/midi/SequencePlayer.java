/*
 * Wraps a javax.sound.midi Sequencer whose transmitter feeds a SyntBroker, keeps the loaded song
 * in a SequenceInfo, and reports transport, position, tempo, mute and solo changes as
 * AppActionEvents through YodiEnv. An edit first changes SequenceInfo or a TrackInfo. Caches are
 * then rebuilt, the sequence is handed to the sequencer again, and track-data and length events
 * follow. While playing, a Swing Timer polls the sequencer for position and for the song's end,
 * and the meta listener also catches end of track. If no sequencer opens, position lives in a
 * field, edits still go through, and play does nothing.
 */
package com.torralia.midi;

import com.torralia.event.AppActionEvent;
import com.torralia.yodi.YodiEnv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Plays the loaded sequence through the chosen MIDI output and applies the edits of the windows
 * to it. It tells the windows about playback, position, tempo and track changes through the
 * application events.
 */
public class SequencePlayer implements MetaEventListener {

	/**
	 * Milliseconds between position polls, about 13 a second.
	 */
	private static final int POSITION_TIMER_DELAY = 75;
	/**
	 * How long playNote holds a note before its note off.
	 */
	private static final int NOTE_LENGTH_MILLIS = 250;

	private final SequenceInfo _seqInfo = new SequenceInfo();
	private final SyntBroker _broker = new SyntBroker();
	/**
	 * Null when opening failed. Every use checks for null or runs only while _running, and play
	 * sets _running only when a sequencer exists.
	 */
	private Sequencer _sequencer;
	private final Timer _timer;
	/**
	 * This player's own flag; the sequencer's isRunning turns false by itself at the end of the
	 * song, and followPlayback and meta detect the end by comparing the two.
	 */
	private boolean _running = false;
	private boolean _repeat = false;
	private boolean _snapToBeat = true;
	/** Position kept when there is no sequencer. */
	private long _tickPosition = 0;
	/**
	 * -1 never matches a real tick, so the first poll after play always reports.
	 */
	private long _lastSentTick = -1;
	/**
	 * One entry per track, index for index; setSequence sizes both lists to the track count and
	 * removeTracks shrinks them.
	 */
	private ArrayList<Boolean> _mute = new ArrayList<Boolean>();
	private ArrayList<Boolean> _solo = new ArrayList<Boolean>();

	public SequencePlayer() {
		try {
			// false gives a sequencer not linked to the default synthesizer, so all output goes
			// through the broker.
			_sequencer = MidiSystem.getSequencer(false);
			_sequencer.open();
			_sequencer.getTransmitter().setReceiver(_broker);
			_sequencer.addMetaEventListener(this);
		} catch (Exception ex) {
			// Any failure, including a missing device, leaves the player without a sequencer.
			System.err.println("SequencePlayer: no sequencer, playback is off: " + ex.getMessage());
			_sequencer = null;
		}
		// A Swing Timer fires on the event dispatch thread, so followPlayback and its dispatches
		// run there.
		_timer = new Timer(POSITION_TIMER_DELAY, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				followPlayback();
			}
		});
	}

	// Sequence -----------------------------------------------------------------

	public SequenceInfo getSequenceInfo() {
		return _seqInfo;
	}

	public Sequence getSequence() {
		return _seqInfo.getSequence();
	}

	public boolean hasSequence() {
		return getSequence() != null;
	}

	/**
	 * Loads the sequence and moves to its start. Mute and solo stay when the track count is the
	 * same, as after an undo.
	 */
	public void setSequence(Sequence seq) throws InvalidMidiDataException {
		if (_running) {
			stop();
		}
		_seqInfo.setSequence(seq);
		if (_sequencer != null) {
			// If this throws, _seqInfo already holds the new sequence.
			_sequencer.setSequence(seq);
		}
		int count = seq.getTracks().length;
		// When the count matches, the flags stay, so after an undo that brings back the same 5
		// tracks a muted track 2 stays muted; any other count resets every flag to false.
		if (count != _mute.size()) {
			_mute = new ArrayList<Boolean>(Collections.nCopies(count, Boolean.FALSE));
			_solo = new ArrayList<Boolean>(Collections.nCopies(count, Boolean.FALSE));
		}
		// Pushes the kept flags to the sequencer for the newly set sequence.
		applyMuteSolo();
		setTickPosition(0);
	}

	public long getTickLength() {
		return _seqInfo.getTickLength();
	}

	public long getTickPosition() {
		// With a sequencer and a sequence, the sequencer holds the position; _tickPosition is read
		// only otherwise.
		if (_sequencer != null && hasSequence()) {
			return _sequencer.getTickPosition();
		}
		return _tickPosition;
	}

	/**
	 * Moves to the tick, kept within the sequence; a running sequencer plays on from there.
	 */
	public void setTickPosition(long tick) {
		// Clamped to 0..length: with length 1920, -10 gives 0 and 5000 gives 1920.
		tick = Math.max(0, Math.min(tick, getTickLength()));
		_tickPosition = tick;
		if (_sequencer != null && hasSequence()) {
			_sequencer.setTickPosition(tick);
		}
		sendTickPosition(tick);
	}

	public void goToNextMetaTick(int metaType) {
		if (hasSequence()) {
			setTickPosition(_seqInfo.getNextMetaTickPos(getTickPosition(), metaType));
		}
	}

	public void goToPreviousMetaTick(int metaType) {
		if (hasSequence()) {
			setTickPosition(_seqInfo.getPreviousMetaTickPos(getTickPosition(), metaType));
		}
	}

	// Transport ----------------------------------------------------------------

	public boolean isRunning() {
		return _running;
	}

	public void play() {
		// Does nothing without a sequence, while already running, or without a sequencer.
		if (!hasSequence() || _running || _sequencer == null) {
			return;
		}
		// At or past the end, as after playbackEnded, play starts again from tick 0.
		if (getTickPosition() >= getTickLength()) {
			setTickPosition(0);
		}
		// Loop settings must be in place before start.
		applyRepeat();
		_sequencer.start();
		_running = true;
		_lastSentTick = -1;
		_timer.start();
		dispatch(AppActionEvent.SEQ_PLAYBACK_CHANGED);
	}

	public void stop() {
		if (_sequencer != null && _sequencer.isRunning()) {
			_sequencer.stop();
		}
		// The broker is reset even when nothing was playing; setSequence and removeSection both go
		// through here.
		_broker.reset();
		_timer.stop();
		_running = false;
		// Sent after _running is false, so listeners get the final position with the stopped
		// state.
		sendTickPosition(getTickPosition());
		dispatch(AppActionEvent.SEQ_PLAYBACK_CHANGED);
	}

	public void close() {
		// Stops first, then closes the sequencer, then the broker that received its output.
		stop();
		if (_sequencer != null) {
			_sequencer.close();
		}
		_broker.close();
	}

	public void setRepeat(boolean repeat) {
		_repeat = repeat;
		if (_running) {
			applyRepeat();
		}
	}

	public void setSnapToBeat(boolean snap) {
		_snapToBeat = snap;
	}

	public boolean getSnapToBeat() {
		return _snapToBeat;
	}

	/**
	 * End of track from the sequencer.
	 */
	@Override
	public void meta(MetaMessage msg) {
		// meta is called on the sequencer's thread, so the check moves to the event dispatch
		// thread. It is repeated there because the state can change before it runs. Checking
		// _running also keeps the timer and this path from both ending playback.
		if (msg.getType() == MetaMessageUtils.END_OF_TRACK) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (_running && !_sequencer.isRunning()) {
						playbackEnded();
					}
				}
			});
		}
	}

	private void followPlayback() {
		if (!_running) {
			return;
		}
		// The sequencer stopped on its own at the end of the song while the flag is still set.
		if (!_sequencer.isRunning()) {
			playbackEnded();
			return;
		}
		long tick = getTickPosition();
		// Reports only when the position moved since the last report.
		if (tick != _lastSentTick) {
			sendTickPosition(tick);
		}
	}

	private void playbackEnded() {
		// With repeat on, the position goes back to 0 and play continues; _running and the timer
		// stay as they are.
		if (_repeat) {
			_sequencer.setTickPosition(0);
			_sequencer.start();
			return;
		}
		_timer.stop();
		_running = false;
		// Leaves the position at the end; the next play restarts from 0.
		setTickPosition(getTickLength());
		dispatch(AppActionEvent.SEQ_PLAYBACK_CHANGED);
	}

	private void applyRepeat() {
		if (_repeat) {
			_sequencer.setLoopStartPoint(0);
			// An end point of -1 means the end of the sequence, so the whole song loops.
			_sequencer.setLoopEndPoint(-1);
			_sequencer.setLoopCount(Sequencer.LOOP_CONTINUOUSLY);
		} else {
			// A loop count of 0 plays the song once.
			_sequencer.setLoopCount(0);
		}
	}

	// Tempo and key ------------------------------------------------------------

	/**
	 * Writes the tempo into the first tempo event of the song, and plays on at that tempo.
	 */
	public void setTempo(int bpm) {
		// Returns early for no sequence, a non-positive bpm, or the tempo already in place.
		if (!hasSequence() || bpm <= 0 || bpm == _seqInfo.getInitialTempoBPM()) {
			return;
		}
		// A song with no tempo event is left unchanged.
		MidiEvent event = _seqInfo.getInitialTempoEvent();
		if (event == null) {
			return;
		}
		try {
			// The TempoMessage serves only for its data bytes; the next line rewrites the existing
			// event's message in place, so the sequence itself now holds the new tempo.
			TempoMessage tm = new TempoMessage(bpm);
			((MetaMessage) event.getMessage()).setMessage(MetaMessageUtils.TEMPO, tm.getData(), tm.getData().length);
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
			return;
		}
		// The sequencer is given the edited sequence again so it plays the new data.
		refreshSequencer();
		if (_sequencer != null) {
			ArrayList<MidiEvent> tempos = _seqInfo.getTempoEvents();
			// The live tempo changes only while the position is before the second tempo event,
			// because after it the later tempo governs; with tempos at 0 and 3840 and position
			// 4000 the sequencer is left alone. At 120 bpm it gets 60000000 / 120 = 500000
			// microseconds per quarter.
			if (tempos.size() < 2 || getTickPosition() < tempos.get(1).getTick()) {
				_sequencer.setTempoInMPQ(60000000f / bpm);
			}
		}
		dispatchValue(AppActionEvent.SEQ_TEMPO_CHANGED, bpm);
	}

	/**
	 * Moves the notes of the whole song and its key signatures by semitones.
	 * @return false when a note had to leave the MIDI range
	 */
	public boolean transpose(int semitones, boolean excludeDrums) {
		// Nothing to move counts as staying in range.
		if (semitones == 0 || !hasSequence()) {
			return true;
		}
		boolean inRange = _seqInfo.transpose(semitones, excludeDrums);
		// Caches and the sequencer are refreshed before the key event, so listeners see the moved
		// notes.
		transposed(_seqInfo.getTrackInfos());
		dispatch(AppActionEvent.SEQ_KEY_CHANGED);
		sendTrackData(_seqInfo.getTrackInfos());
		return inRange;
	}

	/**
	 * Moves the notes of the given tracks, drums included.
	 */
	public boolean transpose(ArrayList<TrackInfo> tracks, int semitones) {
		boolean inRange = true;
		for (TrackInfo ti : tracks) {
			// The loop goes on after a failure, so every track is moved and the result is false if
			// any note left the range.
			if (!ti.transpose(semitones, false)) {
				inRange = false;
			}
		}
		transposed(tracks);
		sendTrackData(tracks);
		return inRange;
	}

	/**
	 * While playing, each affected channel gets all notes off, because a note already sounding at
	 * its old pitch would get its note off at the new pitch and keep sounding.
	 */
	private void transposed(ArrayList<TrackInfo> tracks) {
		initializeMeasures();
		if (_running) {
			for (TrackInfo ti : tracks) {
				for (int channel : ti.getChannels()) {
					allNotesOff(channel);
				}
			}
		}
		refreshSequencer();
	}

	// Mute and solo ------------------------------------------------------------

	public boolean isTrackMute(int idx) {
		// An index out of range reads as not muted.
		return idx >= 0 && idx < _mute.size() && _mute.get(idx);
	}

	public boolean isTrackSolo(int idx) {
		return idx >= 0 && idx < _solo.size() && _solo.get(idx);
	}

	public void setTrackMute(int idx, boolean mute) {
		// An index out of range is ignored without an event.
		if (idx < 0 || idx >= _mute.size()) {
			return;
		}
		_mute.set(idx, mute);
		if (_sequencer != null) {
			_sequencer.setTrackMute(idx, mute);
		}
		// The event carries 1 for muted and 0 for unmuted.
		dispatch(AppActionEvent.TRACK_MUTE_CHANGED, idx, mute ? 1 : 0);
	}

	public void setTrackSolo(int idx, boolean solo) {
		if (idx < 0 || idx >= _solo.size()) {
			return;
		}
		_solo.set(idx, solo);
		if (_sequencer != null) {
			_sequencer.setTrackSolo(idx, solo);
		}
		dispatch(AppActionEvent.TRACK_SOLO_CHANGED, idx, solo ? 1 : 0);
	}

	private void applyMuteSolo() {
		if (_sequencer == null || !hasSequence()) {
			return;
		}
		for (int i = 0; i < _mute.size(); i++) {
			_sequencer.setTrackMute(i, _mute.get(i));
			_sequencer.setTrackSolo(i, _solo.get(i));
		}
	}

	// Edits --------------------------------------------------------------------

	public void removeTracks(ArrayList<TrackInfo> tracks) {
		// Length is taken before the edit so tracksEdited can tell whether it changed.
		long length = getTickLength();
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		// Indexes are read before SequenceInfo removes the tracks.
		for (TrackInfo ti : tracks) {
			indexes.add(ti.getTrackIndex());
		}
		_seqInfo.removeTracks(tracks);
		// Descending, so removing a higher index never shifts a lower one still to be removed;
		// ascending order with 1 and 3 would remove 1 and then the old track 4.
		Collections.sort(indexes, Collections.reverseOrder());
		for (int idx : indexes) {
			if (idx >= 0 && idx < _mute.size()) {
				// idx is an unboxed int, so these calls remove by position, not by Boolean value.
				_mute.remove(idx);
				_solo.remove(idx);
			}
		}
		applyMuteSolo();
		tracksEdited(indexes, length);
	}

	/**
	 * Removes the ticks from..to, both included; later events move left.
	 */
	public void removeSection(long from, long to) throws InvalidMidiDataException {
		// Playback stops while the section is cut and restarts afterwards.
		boolean wasRunning = _running;
		if (wasRunning) {
			stop();
		}
		long pos = getTickPosition();
		_seqInfo.removeSection(from, to);
		if (_sequencer != null) {
			_sequencer.setSequence(getSequence());
		}
		applyMuteSolo();
		// With from 100 and to 199, position 250 becomes 150, position 150 becomes 100, and
		// position 50 stays.
		if (pos > to) {
			pos -= to - from + 1;
		} else if (pos >= from) {
			pos = from;
		}
		setTickPosition(pos);
		dispatch(AppActionEvent.SEQ_LENGTH_CHANGED);
		if (wasRunning) {
			play();
		}
	}

	/**
	 * Gives each channel its own track; the caller loads the result with setSequence.
	 */
	public void trackify() throws InvalidMidiDataException {
		// Only SequenceInfo changes here; the sequencer and the mute and solo lists catch up when
		// the result goes through setSequence.
		_seqInfo.trackify();
	}

	/**
	 * Moves the track's events from one channel to another (0-based).
	 */
	public void changeChannel(TrackInfo ti, int from, int to) {
		// Notes on the old channel are silenced, since after the move their note offs go to the
		// new channel.
		if (_running) {
			allNotesOff(from);
		}
		long length = getTickLength();
		ti.changeChannel(from, to);
		trackEdited(ti, length);
	}

	public void setTrackEvents(TrackInfo ti, MidiEvent[] events) {
		long length = getTickLength();
		// The tempo is read before and after, because the new events may replace the first tempo
		// event.
		int tempo = _seqInfo.getInitialTempoBPM();
		ti.setEvents(events);
		trackEdited(ti, length);
		int newTempo = _seqInfo.getInitialTempoBPM();
		if (newTempo != tempo) {
			dispatchValue(AppActionEvent.SEQ_TEMPO_CHANGED, newTempo);
		}
	}

	public void addEvent(TrackInfo ti, MidiEvent event) {
		long length = getTickLength();
		ti.addEvent(event);
		trackEdited(ti, length);
	}

	/**
	 * @return the note as it now stands in the track
	 */
	public Note addNote(TrackInfo ti, Note note) {
		ArrayList<Note> notes = new ArrayList<Note>();
		notes.add(note);
		ArrayList<Note> added = addNotes(ti, notes);
		// When nothing comes back, the given note is returned as it was.
		return added.isEmpty() ? note : added.get(0);
	}

	public ArrayList<Note> addNotes(TrackInfo ti, ArrayList<Note> notes) {
		long length = getTickLength();
		ArrayList<Note> added = ti.addNotes(notes);
		trackEdited(ti, length);
		// A null from TrackInfo becomes an empty list, so callers never get null.
		return added == null ? new ArrayList<Note>() : added;
	}

	/**
	 * @return the updated notes, still selected
	 */
	public ArrayList<Note> updateNotes(TrackInfo ti, ArrayList<Note> notes) {
		long length = getTickLength();
		ArrayList<Note> updated = ti.updateNotes(notes);
		trackEdited(ti, length);
		return updated == null ? new ArrayList<Note>() : updated;
	}

	public void removeNotes(TrackInfo ti, ArrayList<Note> notes) {
		long length = getTickLength();
		ti.removeNotes(notes);
		trackEdited(ti, length);
	}

	private void trackEdited(TrackInfo ti, long oldLength) {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		indexes.add(ti.getTrackIndex());
		tracksEdited(indexes, oldLength);
	}

	private void tracksEdited(ArrayList<Integer> indexes, long oldLength) {
		// The meta cache is rebuilt before the measure cache, and both before the sequencer is
		// refreshed and the events go out, so listeners read updated state.
		_seqInfo.initializeMetaCache();
		initializeMeasures();
		refreshSequencer();
		for (int idx : indexes) {
			dispatch(AppActionEvent.TRACK_DATA_CHANGED, idx, -1);
		}
		if (getTickLength() != oldLength) {
			dispatch(AppActionEvent.SEQ_LENGTH_CHANGED);
		}
	}

	private void sendTrackData(ArrayList<TrackInfo> tracks) {
		for (TrackInfo ti : tracks) {
			dispatch(AppActionEvent.TRACK_DATA_CHANGED, ti.getTrackIndex(), -1);
		}
	}

	private void initializeMeasures() {
		// Failures are only printed, so the sequencer refresh and the events after it still
		// happen.
		try {
			_seqInfo.initializeMeasureCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hands the edited sequence to the sequencer again, which keeps its position.
	 */
	private void refreshSequencer() {
		// Handing the sequence over again applies in-place edits to playback.
		if (_sequencer == null || !hasSequence()) {
			return;
		}
		try {
			_sequencer.setSequence(getSequence());
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
		}
	}

	// Output -------------------------------------------------------------------

	public void setMidiOut(MidiDevice device) {
		try {
			_broker.setDevice(device);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void sendMidiMessage(MidiMessage msg) {
		if (msg != null) {
			// -1 is the Receiver convention for no timestamp, so the message goes out at once.
			_broker.send(msg, -1);
		}
	}

	/**
	 * Sounds the note for a moment, as when a note is picked in an examiner.
	 */
	public void playNote(final int note, int channel) {
		if (note < 0 || note > 127) {
			return;
		}
		// -1 stands for "no channel" and plays on channel 0.
		final int ch = (channel == -1) ? 0 : channel;
		try {
			ShortMessage on = new ShortMessage();
			on.setMessage(ShortMessage.NOTE_ON, ch, note, 100);
			_broker.send(on, -1);
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
			return;
		}
		// A one-shot timer sends the note off 250 ms later on the event dispatch thread; ch and
		// note are final so the listener can capture them.
		Timer off = new Timer(NOTE_LENGTH_MILLIS, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					ShortMessage sm = new ShortMessage();
					sm.setMessage(ShortMessage.NOTE_OFF, ch, note, 0);
					_broker.send(sm, -1);
				} catch (InvalidMidiDataException ex) {
					ex.printStackTrace();
				}
			}
		});
		off.setRepeats(false);
		off.start();
	}

	private void allNotesOff(int channel) {
		try {
			ShortMessage sm = new ShortMessage();
			// Controller ALL_NOTES_OFF with value 0 asks the receiver to end every note on the
			// channel.
			sm.setMessage(ShortMessage.CONTROL_CHANGE, channel, ShortMessageUtils.ALL_NOTES_OFF, 0);
			_broker.send(sm, -1);
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
		}
	}

	// Events -------------------------------------------------------------------

	private void sendTickPosition(long tick) {
		// Recorded even when nothing is dispatched, so followPlayback does not resend the same
		// tick.
		_lastSentTick = tick;
		// No event while there is no sequence or the sequence has no length.
		if (getTickLength() > 0) {
			dispatchValue(AppActionEvent.SEQ_TICK_POS_CHANGED, tick);
		}
	}

	private void dispatch(int type) {
		YodiEnv.dispatchEvent(new AppActionEvent(type));
	}

	private void dispatchValue(int type, long value) {
		AppActionEvent e = new AppActionEvent(type);
		e.setValue(value);
		YodiEnv.dispatchEvent(e);
	}

	private void dispatch(int type, int track, long value) {
		AppActionEvent e = new AppActionEvent(type, track);
		// -1 means "no value", so a value of -1 can never be sent this way; the mute and solo
		// events use 1 and 0.
		if (value != -1) {
			e.setValue(value);
		}
		YodiEnv.dispatchEvent(e);
	}
}
