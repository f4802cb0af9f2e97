/*
 * Drives the main window through GuiTestSupport to check SequencePlayer: playback and repeat,
 * transpose, tempo, mute and solo, navigation by markers, section cuts, track removal and
 * trackifying, saving, track and note edits, and output to a MIDI device. Before each test the
 * window loads the three-track song as a type 1 file, and the player and its SequenceInfo are
 * taken from the shared YodiEnv. Player calls go through onEdt so they run on the Swing thread.
 * Events on the shared bus are captured by EventRecorder as type strings. RecordingDevice is
 * handed to the player as its output and keeps the bytes of short messages that are not control
 * changes.
 */
package com.torralia.midi;

import static com.torralia.yodi.GuiTestSupport.command;
import static com.torralia.yodi.GuiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torralia.yodi.GuiTestSupport;
import com.torralia.yodi.GuiTestSupport.EventRecorder;
import com.torralia.yodi.MidiYodi;
import com.torralia.yodi.YodiEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequencePlayerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MidiYodi _main;
	private SequencePlayer _player;
	private SequenceInfo _info;

	/**
	 * The answer field is reset here so a value set by one test does not carry into the next.
	 */
	@Before
	public void loadSong() throws Exception {
		_main = GuiTestSupport.mainWindow();
		GuiTestSupport.load(_main, MidiTestData.song(), 1, folder.newFile("song.mid"));
		_player = YodiEnv.getSequencePlayer();
		_info = _player.getSequenceInfo();
		GuiTestSupport.answer = 0;
	}

	/**
	 * Reads pitches from the track's parsed notes, while pitches reads the raw note-on or note-off
	 * events.
	 */
	private static List<Integer> noteNumbers(TrackInfo ti) {
		List<Integer> numbers = new ArrayList<Integer>();
		for (Note n : ti.getNotes()) {
			numbers.add(n.getNumber());
		}
		return numbers;
	}

	/** The pitches of the track's events of one command, in track order. */
	private static List<Integer> pitches(TrackInfo ti, int command) {
		List<Integer> pitches = new ArrayList<Integer>();
		for (MidiEvent e : ti.getChannelEvents(command)) {
			pitches.add(((ShortMessage) e.getMessage()).getData1());
		}
		return pitches;
	}

	/**
	 * Polls isRunning on the Swing thread every 20 ms until playback stops or the time runs out. A
	 * timeout returns silently and leaves the following assertions to fail.
	 */
	private void waitUntilStopped(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (onEdt(() -> _player.isRunning()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Test
	public void openedSongSetsTheTempoAndStartsTheHistory() throws Exception {
		assertEquals(100, GuiTestSupport.spinner(_main, "mnw.tp.set_tempo").getValue());
		assertEquals(0, GuiTestSupport.spinner(_main, "mnw.tp.transpose").getValue());
		assertEquals(3, _info.getTrackCount());
		assertFalse(YodiEnv.getUndoHandler().hasPreviousSequence());
		assertTrue(_main.getTitle().endsWith("song.mid (Type 1)"));
	}

	@Test
	public void playMovesThePositionAndStopsAtTheEnd() throws Exception {
		EventRecorder recorder = onEdt(() -> new EventRecorder(11, 12));
		onEdt(() -> _player.setTickPosition(_player.getTickLength() - 100));

		command(_main, "play");
		assertTrue(onEdt(() -> _player.isRunning()));
		waitUntilStopped(5000);
		GuiTestSupport.flushEdt();

		assertFalse(_player.isRunning());
		assertEquals(_player.getTickLength(), _player.getTickPosition());
		List<String> events = recorder.types();
		assertEquals("11", events.get(1));
		assertEquals("12=" + _player.getTickLength(), events.get(events.size() - 2));
		assertEquals("11", events.get(events.size() - 1));
		// play at the end starts again from the beginning
		command(_main, "play");
		// At tempo 100 and 480 ticks per quarter, 200 ms is about 160 ticks. A position above 0
		// and under 1000 therefore shows that playback restarted from the start.
		Thread.sleep(200);
		command(_main, "stop");
		assertFalse(_player.isRunning());
		assertTrue(_player.getTickPosition() > 0 && _player.getTickPosition() < 1000);
	}

	@Test
	public void repeatPlaysOnPastTheEnd() throws Exception {
		onEdt(() -> {
			_player.setRepeat(true);
			_player.setTickPosition(_player.getTickLength() - 50);
			_player.play();
		});
		Thread.sleep(600);
		GuiTestSupport.flushEdt();

		assertTrue(_player.isRunning());
		assertTrue(_player.getTickPosition() < _player.getTickLength() - 50);
		onEdt(() -> {
			_player.stop();
			_player.setRepeat(false);
		});
		assertTrue(_player.getSnapToBeat());
	}

	@Test
	public void transposeMovesAllNotesButTheDrumsAndTheKey() throws Exception {
		GuiTestSupport.load(_main, MidiTestData.multiChannel(), 0, folder.newFile("multi.mid"));
		_info = _player.getSequenceInfo();
		KeySignatureMessage key = new KeySignatureMessage();
		onEdt(() -> _player.addEvent(_info.getTrackInfo(0), new MidiEvent(key, 0)));

		onEdt(() -> GuiTestSupport.spinner(_main, "mnw.tp.transpose").setValue(2));

		assertEquals(Arrays.asList(52, 62, 36), pitches(_info.getTrackInfo(0), ShortMessage.NOTE_ON));
		assertEquals("D", MetaMessageUtils.getDataString((MetaMessage) _info.getInitialKeyEvent().getMessage()));
		assertTrue(onEdt(() -> _player.transpose(0, true)));
		// a note that would pass 127 stops there, and the notes after it still move
		onEdt(() -> GuiTestSupport.spinner(_main, "mnw.tp.transpose").setValue(70));
		// The 68 steps from 2 to 70 take 52 to 120, while 62 would reach 130 and is held at 127.
		// Note-off events and parsed notes must match the note-ons.
		assertEquals(Arrays.asList(120, 127, 36), pitches(_info.getTrackInfo(0), ShortMessage.NOTE_ON));
		assertEquals(Arrays.asList(120, 127, 36), pitches(_info.getTrackInfo(0), ShortMessage.NOTE_OFF));
		assertEquals(Arrays.asList(120, 127), noteNumbers(_info.getTrackInfo(0)).subList(0, 2));
	}

	@Test
	public void octaveUpMovesTheSelectedTracksAndCanBeUndoneAndRedone() throws Exception {
		onEdt(() -> _main.getTracksPanel().selectTrack(2));

		onEdt(() -> _main.getTracksPanel().actionPerformed(new java.awt.event.ActionEvent(this, 0, "transpose_track_up")));

		assertEquals(Arrays.asList(52), noteNumbers(_info.getTrackInfo(2)));
		assertEquals(Arrays.asList(60, 64), noteNumbers(_info.getTrackInfo(1)));
		command(_main, "undo");
		assertEquals(Arrays.asList(40), noteNumbers(_player.getSequenceInfo().getTrackInfo(2)));
		command(_main, "redo");
		assertEquals(Arrays.asList(52), noteNumbers(_player.getSequenceInfo().getTrackInfo(2)));
	}

	@Test
	public void tempoSpinnerWritesTheFirstTempoEvent() throws Exception {
		EventRecorder recorder = onEdt(() -> new EventRecorder(14));

		onEdt(() -> GuiTestSupport.spinner(_main, "mnw.tp.set_tempo").setValue(150));
		onEdt(() -> _player.setTempo(150));

		assertEquals(150, _info.getInitialTempoBPM());
		assertEquals(150, new TempoMessage((MetaMessage) _player.getSequence().getTracks()[0].get(0).getMessage()).getTempoBPM());
		// the same tempo again changes nothing
		assertEquals(Arrays.asList("14=150"), recorder.types());
	}

	@Test
	public void muteAndSoloToggleTheSelectedTracksAndSurviveUndo() throws Exception {
		EventRecorder recorder = onEdt(() -> new EventRecorder(23, 24));
		onEdt(() -> _main.getTracksPanel().selectTrack(1));

		command(_main, "mute");
		command(_main, "solo");
		command(_main, "solo");
		onEdt(() -> _player.transpose(1, true));
		onEdt(() -> _main.saveSequenceHistory());
		command(_main, "undo");

		assertTrue(_player.isTrackMute(1));
		assertFalse(_player.isTrackSolo(1));
		assertFalse(_player.isTrackMute(7));
		assertEquals(Arrays.asList("23/1=1", "24/1=1", "24/1=0"), recorder.types());
		command(_main, "track_add");
		assertFalse(_player.isTrackMute(1));
	}

	@Test
	public void navigationJumpsToMarkersStartAndEnd() throws Exception {
		command(_main, "next");
		assertEquals(1440, _player.getTickPosition());
		command(_main, "next");
		assertEquals(_player.getTickLength() - 1, _player.getTickPosition());
		command(_main, "prev");
		assertEquals(1440, _player.getTickPosition());
		command(_main, "end");
		assertEquals(_player.getTickLength(), _player.getTickPosition());
		command(_main, "home");
		assertEquals(0, _player.getTickPosition());
		onEdt(() -> _player.setTickPosition(-5));
		assertEquals(0, _player.getTickPosition());
		onEdt(() -> _player.setTickPosition(_player.getTickLength() + 5));
		assertEquals(_player.getTickLength(), _player.getTickPosition());
	}

	@Test
	public void removingASectionShortensTheSongAndMovesThePosition() throws Exception {
		long length = _player.getTickLength();
		onEdt(() -> _player.setTickPosition(3000));
		onEdt(() -> _info.setSequenceSelection(new SequenceRange(2880, 1440)));

		command(_main, "cut section");

		assertEquals(length - 1440, _player.getTickLength());
		assertEquals(3000 - 1440, _player.getTickPosition());
		assertNull(_player.getSequenceInfo().getSequenceSelection());
		assertTrue(YodiEnv.getUndoHandler().hasPreviousSequence());
		// the bass note started at 1440, inside the section
		assertEquals(0, _player.getSequenceInfo().getTrackInfo(2).getNotes().size());
	}

	@Test
	public void removeTracksDropsTheirMuteState() throws Exception {
		onEdt(() -> _player.setTrackMute(2, true));
		onEdt(() -> _main.getTracksPanel().selectTrack(1));

		command(_main, "track_remove");

		assertEquals(2, _player.getSequenceInfo().getTrackCount());
		assertEquals("Bass", _player.getSequenceInfo().getTrackInfo(1).getTrackName());
		assertTrue(_player.isTrackMute(1));
	}

	@Test
	public void removingTheFirstTrackKeepsMeasuresAndDurationAtTheDefaults() throws Exception {
		onEdt(() -> _main.getTracksPanel().selectTrack(0));

		command(_main, "track_remove");

		SequenceInfo info = _player.getSequenceInfo();
		assertEquals(2880, info.getTickLength());
		assertEquals(2, info.getNumMeasures());
		assertEquals(1920, info.getMeasureAtTick(2000).getMeasureWindow().getStartTick());
		assertEquals(3, info.getSongDuration());
		assertNull(info.getInitialTimeSignatureEvent());
	}

	@Test
	public void trackifyRebuildsTheTrackInfosForTheNewTracks() throws Exception {
		GuiTestSupport.load(_main, MidiTestData.multiChannel(), 0, folder.newFile("multi.mid"));

		onEdt(() -> {
			_player.trackify();
			return null;
		});

		assertEquals(4, _player.getSequenceInfo().getTrackCount());
		assertEquals(_player.getSequence().getTracks()[3], _player.getSequenceInfo().getTrackInfo(3).getTrack());
	}

	@Test
	public void trackifySplitsTheChannelsIntoTracks() throws Exception {
		GuiTestSupport.load(_main, MidiTestData.multiChannel(), 0, folder.newFile("multi.mid"));

		command(_main, "trackify");

		assertEquals(4, _player.getSequenceInfo().getTrackCount());
		assertFalse(_player.getSequenceInfo().needTrackifying());
		assertEquals(1, _main.getMidiFile().getType());
	}

	@Test
	public void saveAsWritesTheType1SongAsType0AndAddsTheExtension() throws Exception {
		// answerSaveAs presets the chosen file and type. Saving to a name without an extension
		// must write single.mid as type 0 and leave the player's song merged into one track.
		GuiTestSupport.answerSaveAs(new File(folder.getRoot(), "single"), 0);

		// the code behind the licence gate: the command the Save As menu item sends
		command(_main, "saveAs");

		assertEquals(0, MidiSystem.getMidiFileFormat(new File(folder.getRoot(), "single.mid")).getType());
		assertEquals(1, _player.getSequence().getTracks().length);
		assertTrue(_main.getTitle(), _main.getTitle().endsWith("single.mid (Type 0)"));
	}

	@Test
	public void aFileThatFailsToOpenLeavesSaveWritingTheSongToItsOwnFile() throws Exception {
		// a file whose header reads but whose track does not: its first event has no status
		File broken = folder.newFile("broken.mid");
		byte[] bad = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 1, 1, (byte) 0xE0, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, 0x3C, 0x40, 0};
		java.nio.file.Files.write(broken.toPath(), bad);

		// loadMidiFile returns false for the broken file. The save that follows must write the
		// loaded song to song.mid and leave broken.mid at its original bytes.
		assertFalse(onEdt(() -> _main.loadMidiFile(broken, false)));
		// the code behind the licence gate: the command the Save menu item sends
		command(_main, "save");

		assertEquals(bad.length, broken.length());
		assertEquals(3, MidiSystem.getSequence(new File(folder.getRoot(), "song.mid")).getTracks().length);
	}

	@Test
	public void trackEditsChangeTheTrackAndTellTheLanes() throws Exception {
		TrackInfo piano = _info.getTrackInfo(1);
		EventRecorder recorder = onEdt(() -> new EventRecorder(9, 14, 26));

		onEdt(() -> _player.changeChannel(piano, 0, 3));
		MidiEvent text = new MidiEvent(MidiTestData.meta(MetaMessageUtils.TEXT, "end"), 9000);
		onEdt(() -> _player.addEvent(piano, text));
		MidiEvent[] events = new MidiEvent[] {new MidiEvent(new TempoMessage(80), 0), new MidiEvent(new TimeSignatureMessage(), 0)};
		onEdt(() -> _player.setTrackEvents(_info.getTrackInfo(0), events));

		assertEquals(3, piano.getChannel());
		assertEquals(9000, _player.getTickLength());
		assertEquals(80, _info.getInitialTempoBPM());
		assertEquals(Arrays.asList("26/1", "26/1", "9", "26/0", "14=80"), recorder.types());
	}

	@Test
	public void noteEditsReturnTheNotesAsTheyStandInTheTrack() throws Exception {
		TrackInfo piano = _info.getTrackInfo(1);

		Note added = onEdt(() -> _player.addNote(piano, new Note(72, 90, 960, 1200)));
		added.setSelected(true);
		added.moveNote(240);
		ArrayList<Note> updated = onEdt(() -> _player.updateNotes(piano, new ArrayList<Note>(Arrays.asList(added))));
		onEdt(() -> _player.removeNotes(piano, new ArrayList<Note>(piano.getNotes().subList(0, 1))));

		assertEquals(1200, updated.get(0).getStartTick());
		assertTrue(updated.get(0).isSelected());
		assertEquals(Arrays.asList(64, 72), noteNumbers(piano));
		// a track without channel events takes the note on channel 0
		onEdt(() -> _player.addNote(_info.getTrackInfo(0), new Note(60, 90, 0, 480)));
		assertEquals(Arrays.asList(60), noteNumbers(_info.getTrackInfo(0)));
		assertEquals(0, _info.getTrackInfo(0).getChannel());
	}

	@Test
	public void notesAndMessagesGoToTheChosenOutput() throws Exception {
		List<String> received = new ArrayList<String>();
		onEdt(() -> _player.setMidiOut(new RecordingDevice(received)));

		// Only pitch 60 reaches the device, as a note on with velocity 100 and then a note off.
		// Pitch 200 and the null message produce nothing, and the 500 ms wait gives the note off
		// time to arrive.
		onEdt(() -> _player.playNote(60, -1));
		onEdt(() -> _player.playNote(200, 0));
		onEdt(() -> _player.sendMidiMessage(null));
		Thread.sleep(500);
		GuiTestSupport.flushEdt();

		assertEquals(Arrays.asList("90 3C 64", "80 3C 00"), received);
	}

	/** An output device that keeps what it receives. */
	private static class RecordingDevice implements MidiDevice, Receiver {
		private final List<String> _received;
		private boolean _open;

		RecordingDevice(List<String> received) {
			_received = received;
		}

		@Override
		public void send(MidiMessage message, long timeStamp) {
			// Control changes are dropped, so the list holds only the other short messages the
			// player sends.
			if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() != ShortMessage.CONTROL_CHANGE) {
				_received.add(MidiUtils.bytesToString(message.getMessage()));
			}
		}

		@Override
		public Info getDeviceInfo() {
			// The anonymous subclass is needed because MidiDevice.Info's constructor is protected.
			return new Info("recorder", "test", "records", "1") { };
		}

		@Override
		public void open() {
			_open = true;
		}

		@Override
		public void close() {
			_open = false;
		}

		@Override
		public boolean isOpen() {
			return _open;
		}

		@Override
		public long getMicrosecondPosition() {
			// -1 is the MidiDevice value for a device that does not report a time position.
			return -1;
		}

		@Override
		public int getMaxReceivers() {
			// -1 is the MidiDevice value for an unlimited number of receivers.
			return -1;
		}

		@Override
		public int getMaxTransmitters() {
			return 0;
		}

		@Override
		public Receiver getReceiver() {
			return this;
		}

		@Override
		public List<Receiver> getReceivers() {
			return new ArrayList<Receiver>();
		}

		@Override
		public Transmitter getTransmitter() {
			return null;
		}

		@Override
		public List<Transmitter> getTransmitters() {
			return new ArrayList<Transmitter>();
		}
	}
}
