/*
 * Drives the event editor, event examiner, section selection and channel change dialogs on a
 * freshly loaded test song, and checks the track contents they leave behind. Each test builds its
 * dialogs on the Swing event thread through onEdt, fills their fields, and clicks buttons found by
 * their label. It then reads the track back as "tick type data" strings, so assertions need no
 * event positions. GuiTestSupport's background thread answers message dialogs and records their
 * texts. That record is how refused input is checked, and hasPreviousSequence shows that an edit
 * entered the undo history.
 */
package com.torralia.yodi;

import static com.torralia.yodi.GuiTestSupport.find;
import static com.torralia.yodi.GuiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.MidiTestData;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.SequenceInfo;
import com.torralia.midi.TrackInfo;
import com.torralia.misc.NameId;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventEditorTest {

	/**
	 * Each test gets a fresh directory for its song file, so the song files of different tests
	 * never collide.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MidiYodi _main;
	private SequenceInfo _info;

	@Before
	public void loadSong() throws Exception {
		// The main window is created once per run and shared, so every test loads its own song to
		// start from a known sequence.
		_main = GuiTestSupport.mainWindow();
		// Writes the song as a type 1 MIDI file and opens it in the main window; a failed load
		// ends the test with an AssertionError.
		GuiTestSupport.load(_main, MidiTestData.song(), 1, folder.newFile("song.mid"));
		_info = YodiEnv.getSequencePlayer().getSequenceInfo();
		// Makes message dialogs be answered with their first button, whatever value an earlier
		// test left.
		GuiTestSupport.answer = 0;
	}

	/** An event editor for a new event, as the track popup opens it. */
	private EventEditorDialog newEditor(int track, long tick) throws Exception {
		// The listener is set as the track popup sets it, so an added event reaches the tracks
		// panel.
		return onEdt(() -> {
			EventEditorDialog dlg = new EventEditorDialog(_main, _info.getTrackInfo(track), tick);
			dlg.setChangeEventListener(_main.getTracksPanel());
			return dlg;
		});
	}

	/**
	 * Picks the entry whose NameId name matches exactly; every item is cast to NameId, and an
	 * unknown name fails the test.
	 */
	private static void chooseType(JComboBox<?> combo, String name) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (((NameId) combo.getItemAt(i)).getName().equals(name)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		throw new AssertionError("no type " + name);
	}

	/**
	 * Searches the whole component tree under c and clicks the first button with exactly this
	 * text, waiting until the click has been handled.
	 */
	private static void click(java.awt.Container c, String text) throws Exception {
		for (JButton b : find(c, JButton.class)) {
			if (text.equals(b.getText())) {
				onEdt(() -> b.doClick());
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Renders every event in track order, for example "960 Tempo 96", so tests can use contains
	 * whatever rows other events take.
	 */
	private static List<String> events(TrackInfo ti) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < ti.getTrack().size(); i++) {
			MidiEvent e = ti.getTrack().get(i);
			list.add(e.getTick() + " " + MidiUtils.getTypeName(e.getMessage()) + " " + MidiUtils.getDataString(e.getMessage()));
		}
		return list;
	}

	@Test
	public void metaPanelAddsATempoAndATimeSignature() throws Exception {
		// A new event on track 0 at tick 960; the tempo spinner below is set to 96.
		EventEditorDialog tempoDlg = newEditor(0, 960);
		MetaEventPanel tempoPnl = find(tempoDlg.getContentPane(), MetaEventPanel.class).get(0);
		onEdt(() -> {
			chooseType(find(tempoPnl, JComboBox.class).get(0), "Tempo");
			find(tempoPnl, JSpinner.class).get(0).setValue(96);
		});
		click(tempoDlg.getContentPane(), "Add");
		EventEditorDialog timeDlg = newEditor(0, 1920);
		MetaEventPanel timePnl = find(timeDlg.getContentPane(), MetaEventPanel.class).get(0);
		onEdt(() -> {
			chooseType(find(timePnl, JComboBox.class).get(0), "Time signature");
			find(timePnl, JTextField.class).get(0).setText("3/8");
		});
		click(timeDlg.getContentPane(), "Add");

		List<String> track0 = events(_info.getTrackInfo(0));
		// The spinner value 96 comes back as the data string of a Tempo event at the chosen tick.
		assertTrue(track0.toString(), track0.contains("960 Tempo 96"));
		assertTrue(track0.toString(), track0.contains("1920 Time signature 3/8"));
		assertTrue(YodiEnv.getUndoHandler().hasPreviousSequence());
	}

	@Test
	public void systemPanelAddsASysexWithTheSameBytes() throws Exception {
		EventEditorDialog dlg = newEditor(1, 0);
		SystemEventPanel pnl = find(dlg.getContentPane(), SystemEventPanel.class).get(0);
		onEdt(() -> {
			// The third radio button in component order is clicked first, as a user picks the
			// system event kind, before the sysex bytes are typed.
			find(dlg.getContentPane(), JRadioButton.class).get(2).doClick();
			find(pnl, JTextField.class).get(0).setText("F0 43 10 4C 00 00 7E 00 F7");
		});
		click(dlg.getContentPane(), "Add");
		EventEditorDialog posDlg = newEditor(1, 480);
		SystemEventPanel posPnl = find(posDlg.getContentPane(), SystemEventPanel.class).get(0);
		onEdt(() -> {
			find(posDlg.getContentPane(), JRadioButton.class).get(2).doClick();
			chooseType(find(posPnl, JComboBox.class).get(0), "Song Position Pointer");
			find(posPnl, JTextField.class).get(0).setText("300");
		});
		click(posDlg.getContentPane(), "Add");

		List<String> track1 = events(_info.getTrackInfo(1));
		// The stored event's data string starts after the F0 typed first but keeps the closing F7.
		assertTrue(track1.toString(), track1.contains("0 System Exclusive 43 10 4C 00 00 7E 00 F7"));
		assertTrue(track1.toString(), track1.contains("480 Song Position Pointer 300"));
	}

	@Test
	public void badInputIsRefusedWithAMessage() throws Exception {
		// Three refused inputs: an empty marker text, a time signature with denominator 5, and a
		// numerator written as a word.
		String[][] inputs = {{"Marker", ""}, {"Time signature", "3/5"}, {"Time signature", "three/4"}};
		int before = _info.getTrackInfo(0).getTrack().size();
		for (String[] input : inputs) {
			EventEditorDialog dlg = newEditor(0, 0);
			MetaEventPanel pnl = find(dlg.getContentPane(), MetaEventPanel.class).get(0);
			onEdt(() -> {
				chooseType(find(pnl, JComboBox.class).get(0), input[0]);
				find(pnl, JTextField.class).get(0).setText(input[1]);
			});
			click(dlg.getContentPane(), "Add");
		}

		// None of the three Add clicks may change the number of events in track 0.
		assertEquals(before, _info.getTrackInfo(0).getTrack().size());
		// ANSWERED is filled by the answerer thread, so it is read under its lock; each refusal
		// must have shown a "Validation Error" dialog.
		synchronized (GuiTestSupport.ANSWERED) {
			assertEquals(3, GuiTestSupport.ANSWERED.stream().filter(a -> a.startsWith("Validation Error: ")).count());
		}
	}

	/** The event examiner of track 0, as the Window menu opens it. */
	private EventExaminer eventExaminer() throws Exception {
		// The examiner opens for the selected track, so track 0 is selected before the "showee"
		// command.
		onEdt(() -> _main.getTracksPanel().selectTrack(0));
		GuiTestSupport.command(_main, "showee");
		return GuiTestSupport.showing(EventExaminer.class).get(0);
	}

	@Test
	public void eventExaminerEditsAMarkerAndUpdatesTheTrack() throws Exception {
		EventExaminer examiner = eventExaminer();
		TrackInfo ti = _info.getTrackInfo(0);
		int row = 0;
		// Scans from row 0 to the first meta event whose data is "Verse"; with no such marker, get
		// would throw past the end of the track.
		while (!(ti.getTrack().get(row).getMessage() instanceof MetaMessage)
				|| !"Verse".equals(MetaMessageUtils.getDataString((MetaMessage) ti.getTrack().get(row).getMessage()))) {
			row++;
		}
		MidiEvent verse = ti.getTrack().get(row);
		int verseRow = row;

		// as the examiner's edit button opens the editor
		EventEditorDialog dlg = onEdt(() -> {
			// Given an existing event and its row, the dialog edits that event instead of adding
			// one, and offers Update.
			EventEditorDialog d = new EventEditorDialog(examiner, ti, verse, verseRow);
			d.setChangeEventListener(examiner);
			return d;
		});
		MetaEventPanel pnl = find(dlg.getContentPane(), MetaEventPanel.class).get(0);
		JTextField text = find(pnl, JTextField.class).get(0);
		assertEquals("Verse", text.getText());
		onEdt(() -> text.setText("Chorus"));
		// The track is checked only after the examiner's own Update has also been clicked.
		click(dlg.getContentPane(), "Update");
		click(examiner.getContentPane(), "Update");

		List<String> track0 = events(_info.getTrackInfo(0));
		// The marker keeps its tick 1440 and now reads Chorus.
		assertTrue(track0.toString(), track0.contains("1440 Marker Chorus"));
		assertTrue(YodiEnv.getUndoHandler().hasPreviousSequence());
	}

	@Test
	public void anEventAddedAfterTheEndOfTrackWasRemovedMovesNoOtherEvent() throws Exception {
		EventExaminer examiner = eventExaminer();
		javax.swing.JTable table = find(examiner.getContentPane(), javax.swing.JTable.class).get(0);
		// the Verse marker and the end of track, the last two rows
		onEdt(() -> table.setRowSelectionInterval(table.getRowCount() - 2, table.getRowCount() - 1));
		// Sends the examiner's "remove" command directly, as its button would, removing both
		// selected rows.
		onEdt(() -> examiner.actionPerformed(new java.awt.event.ActionEvent(examiner, 0, "remove")));
		EventEditorDialog dlg = onEdt(() -> {
			// A new event at tick 9000, past every remaining event, built with the examiner as
			// owner and listener.
			EventEditorDialog d = new EventEditorDialog(examiner, _info.getTrackInfo(0), 9000);
			d.setChangeEventListener(examiner);
			return d;
		});
		MetaEventPanel pnl = find(dlg.getContentPane(), MetaEventPanel.class).get(0);
		onEdt(() -> {
			chooseType(find(pnl, JComboBox.class).get(0), "Text");
			find(pnl, JTextField.class).get(0).setText("end");
		});
		click(dlg.getContentPane(), "Add");
		click(examiner.getContentPane(), "Update");

		List<String> track0 = events(_info.getTrackInfo(0));
		// The Intro marker at tick 0 must still be at tick 0 after the late event is added.
		assertTrue(track0.toString(), track0.contains("0 Marker Intro"));
		assertTrue(track0.toString(), track0.contains("9000 Text end"));
	}

	@Test
	public void sectionDialogSelectsTheSectionThatIsThenRemoved() throws Exception {
		long length = _info.getTickLength();
		SectionSelectionDialog dlg = onEdt(() -> new SectionSelectionDialog(_main, _info));
		onEdt(() -> {
			// From 2880 to 1440 is given backwards; OK must store start 1440 and stop 2880.
			dlg.setFromTick(2880);
			dlg.setToTick(1440);
		});

		click(dlg.getContentPane(), "OK");
		assertEquals(1440, _info.getSequenceSelection().getStartTick());
		assertEquals(2880, _info.getSequenceSelection().getStopTick());
		GuiTestSupport.command(_main, "cut section");

		// Cutting the section from 1440 to 2880 shortens the song by 2880 - 1440 = 1440 ticks.
		assertEquals(length - 1440, YodiEnv.getSequencePlayer().getTickLength());
		SectionSelectionDialog same = onEdt(() -> new SectionSelectionDialog(_main, _info));
		onEdt(() -> {
			same.setFromTick(960);
			// From 960 to 960 is an empty range, after which the sequence has no selection at all.
			same.setToTick(960);
		});
		click(same.getContentPane(), "OK");
		assertNull(YodiEnv.getSequencePlayer().getSequenceInfo().getSequenceSelection());
	}

	@Test
	public void channelDialogOpensCentredAndMovesTheTrackToTheNewChannel() throws Exception {
		TrackInfo piano = _info.getTrackInfo(1);
		ChannelChangeDialog dlg = onEdt(() -> new ChannelChangeDialog(_main, piano));

		// The dialog is centred across the main window within 1 pixel; for example, widths 800 and
		// 300 give x = main x + 250.
		assertEquals(_main.getX() + (_main.getWidth() - dlg.getWidth()) / 2, dlg.getX(), 1);
		// Value 4 in the second spinner yields channel 3, so the spinner counts from 1 while
		// getChannel counts from 0.
		onEdt(() -> find(dlg.getContentPane(), JSpinner.class).get(1).setValue(4));
		click(dlg.getContentPane(), "OK");
		assertEquals(3, piano.getChannel());
	}
}
