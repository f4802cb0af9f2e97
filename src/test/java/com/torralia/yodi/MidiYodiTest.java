/*
 * Drives the main window end to end: startup, opening a format 0 file, dropping a file on the
 * content pane and the save command. Each test checks the result through the window's components,
 * the shared sequence player or the file written to a temporary folder. GuiTestSupport.mainWindow
 * supplies the window. GuiTestSupport.ANSWERED holds title-and-message strings that the tests
 * search, and each test reads it only while holding the list's lock.
 */
package com.torralia.yodi;

import com.torralia.midi.MidiTestData;
import com.torralia.midi.MidiUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JToolBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MidiYodiTest {

	/**
	 * Gives each test its own directory for the MIDI files it writes; JUnit deletes it after the
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startShowsTheTrialMessageThenTheMainWindow() throws Exception {
		MidiYodi main = GuiTestSupport.mainWindow();

		synchronized (GuiTestSupport.ANSWERED) {
			// The first recorded entry must begin with the localized trial title and a colon, so
			// the trial message is the first one shown.
			assertTrue(GuiTestSupport.ANSWERED.toString(), GuiTestSupport.ANSWERED.get(0).startsWith(YodiEnv.getString("trial.title") + ":"));
		}
		assertTrue(main.isShowing());
		assertEquals("[File, Edit, Window, Playback, Help]",
				GuiTestSupport.find(main.getJMenuBar(), JMenu.class).stream().map(JMenu::getText).collect(Collectors.toList()).toString());
		// Counts the JToolBar instances that find returns for the content pane.
		assertEquals(2, GuiTestSupport.find(main.getContentPane(), JToolBar.class).size());
		List<JLabel> labels = GuiTestSupport.find(main.getTracksPanel(), JLabel.class);
		assertTrue(labels.stream().anyMatch(l -> l.getText().startsWith("Welcome to MidiYodi")));
	}

	@Test
	public void openingAType0FileOffersToGiveEachChannelATrack() throws Exception {
		MidiYodi main = GuiTestSupport.mainWindow();
		// The 0 argument is used where the file must hold every channel in one track, which is the
		// case the type 0 confirmation is about.
		File file = MidiTestData.write(MidiTestData.multiChannel(), 0, folder.newFile("multi.mid"));
		GuiTestSupport.answer = 0;

		// loadMidiFile runs on the event dispatch thread, and its boolean result must be true.
		assertTrue(GuiTestSupport.onEdt(() -> main.loadMidiFile(file, true)));

		synchronized (GuiTestSupport.ANSWERED) {
			assertTrue(GuiTestSupport.ANSWERED.toString(), GuiTestSupport.ANSWERED.contains(
					YodiEnv.getString("gen.confirmation") + ": " + YodiEnv.getString("mnw.msg.filetype0")));
		}
		// With answer set to 0, the split is expected to give four tracks, a tempo spinner reading
		// 90 and a title ending in Type 1.
		assertEquals(4, YodiEnv.getSequencePlayer().getSequenceInfo().getTrackCount());
		assertEquals(90, GuiTestSupport.spinner(main, "mnw.tp.set_tempo").getValue());
		assertTrue(main.getTitle().endsWith("multi.mid (Type 1)"));
	}

	@Test
	public void aFileDroppedOnTheMainWindowIsOpened() throws Exception {
		MidiYodi main = GuiTestSupport.mainWindow();
		File file = MidiTestData.write(MidiTestData.multiChannel(), 1, folder.newFile("dropped.mid"));
		// The synthetic drop goes to the content pane's own DropTarget. A title containing the
		// file name shows that the drop led to a load.
		DropTarget target = ((javax.swing.JComponent) main.getContentPane()).getDropTarget();

		GuiTestSupport.onEdt(() -> target.drop(new GuiTestSupport.FileDropEvent(target, file)));

		assertTrue(main.getTitle().contains("dropped.mid"));
	}

	@Test
	public void saveCommandWritesTheSongWithTheVersionText() throws Exception {
		MidiYodi main = GuiTestSupport.mainWindow();
		File file = folder.newFile("song.mid");
		GuiTestSupport.load(main, MidiTestData.song(), 1, file);

		// the code behind the licence gate: the command the Save menu item sends
		GuiTestSupport.onEdt(() -> main.actionPerformed(new ActionEvent(main, ActionEvent.ACTION_PERFORMED, "save")));

		// The saved file is read back. It must be format 1 with three tracks, and the first track
		// must carry the version text in the byte-string form MidiUtils produces.
		Sequence saved = MidiSystem.getSequence(file);
		assertEquals(1, MidiSystem.getMidiFileFormat(file).getType());
		assertEquals(3, saved.getTracks().length);
		assertTrue(MidiTestData.describe(saved.getTracks()[0]).contains(MidiUtils.bytesToString("MidiYodi 2021.1.1".getBytes())));
	}
}
