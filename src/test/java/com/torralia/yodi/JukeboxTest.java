/*
 * Drives the jukebox window. Files are dropped onto it as a desktop drop, and its songs play one
 * after another into the main window. The playlist is saved and read back, and malformed files and
 * unsaved changes must bring up messages. shortSong keeps each song short enough for the 8 second
 * wait on playback. GuiTestSupport's answerer thread clicks the message dialogs, and their texts
 * are read from ANSWERED under its lock.
 */
package com.torralia.yodi;

import static com.torralia.yodi.GuiTestSupport.find;
import static com.torralia.yodi.GuiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torralia.midi.MidiTestData;
import com.torralia.midi.PlaylistEntry;
import com.torralia.midi.TempoMessage;

import java.awt.Component;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.Sequence;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JukeboxTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The song cut to one measure at a fast tempo, so that it ends soon. */
	private static File shortSong(File file) throws Exception {
		// Type 81 is the MIDI set tempo meta event; its 3 data bytes are replaced by those of
		// TempoMessage(480).
		Sequence seq = MidiTestData.song();
		((MetaMessage) seq.getTracks()[0].get(0).getMessage()).setMessage(81, new TempoMessage(480).getData(), 3);
		// Removes the event just before the last event of track 0, and then the third track is
		// deleted.
		seq.getTracks()[0].remove(seq.getTracks()[0].get(seq.getTracks()[0].size() - 2));
		seq.deleteTrack(seq.getTracks()[2]);
		return MidiTestData.write(seq, 1, file);
	}

	private static Jukebox jukebox(MidiYodi main) throws Exception {
		GuiTestSupport.command(main, "showjukebox");
		// The first Jukebox among all windows; get throws if the command opened none.
		return (Jukebox) java.util.Arrays.stream(Window.getWindows()).filter(w -> w instanceof Jukebox).findFirst().get();
	}

	private static void drop(Jukebox jukebox, File file) throws Exception {
		for (Component c : find(jukebox.getContentPane(), Component.class)) {
			DropTarget target = c.getDropTarget();
			// Only a target whose class is exactly DropTarget takes the drop, and subclasses are
			// skipped.
			if (target != null && target.getClass() == DropTarget.class) {
				onEdt(() -> target.drop(new GuiTestSupport.FileDropEvent(target, file)));
				return;
			}
		}
		throw new AssertionError("no file drop");
	}

	private static List<String> entries(JTable table) {
		List<String> names = new ArrayList<String>();
		// Each entry is written as "file transposition", for example "second.mid 2".
		for (PlaylistEntry e : ((Jukebox.PlaylistModel) table.getModel()).getEntries()) {
			names.add(e.getFilename() + " " + e.getPlaybackTransposition());
		}
		return names;
	}

	@Test
	public void playlistPlaysSongAfterSongAndIsSavedAndReadBack() throws Exception {
		MidiYodi main = GuiTestSupport.mainWindow();
		Jukebox jukebox = jukebox(main);
		JTable table = find(jukebox.getContentPane(), JTable.class).get(0);
		File playlist = folder.newFile("list.mpl");
		File first = shortSong(folder.newFile("first.mid"));
		File second = shortSong(folder.newFile("second.mid"));

		// The empty list.mpl dropped first is the file that the later save writes into.
		drop(jukebox, playlist);
		drop(jukebox, first);
		drop(jukebox, second);
		// Row 1, column 2 holds the second song's transposition, set to 2 here.
		onEdt(() -> table.getModel().setValueAt(2, 1, 2));
		onEdt(() -> jukebox.actionPerformed(new ActionEvent(jukebox, 0, "play")));
		assertTrue(main.getTitle().contains("first.mid"));
		// Polls for up to 8 seconds until playback has moved on to the second song.
		long end = System.currentTimeMillis() + 8000;
		while (!main.getTitle().contains("second.mid") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(main.getTitle().contains("second.mid"));
		// 62 is the first piano note of the song raised by the transposition of 2.
		assertEquals(62, YodiEnv.getSequencePlayer().getSequenceInfo().getTrackInfo(1).getNotes().get(0).getNumber());
		onEdt(() -> jukebox.actionPerformed(new ActionEvent(jukebox, 0, "stop")));
		assertFalse(YodiEnv.getSequencePlayer().isRunning());

		// the code behind the licence gate: the command of the disabled Save button
		onEdt(() -> jukebox.actionPerformed(new ActionEvent(jukebox, 0, "save")));
		// One line per playlist entry, so two lines for two songs.
		assertEquals(2, Files.readAllLines(playlist.toPath()).size());
		onEdt(() -> jukebox.actionPerformed(new ActionEvent(jukebox, 0, "new")));
		assertEquals(0, table.getRowCount());
		drop(jukebox, playlist);
		// Reading the saved list back restores both songs with their transpositions.
		assertEquals("[first.mid 0, second.mid 2]", entries(table).toString());
	}

	@Test
	public void aMalformedPlaylistIsRefusedWithAMessage() throws Exception {
		Jukebox jukebox = jukebox(GuiTestSupport.mainWindow());
		File playlist = folder.newFile("bad.mpl");
		// A single row with x in its second field, where the rest of that row is numbers.
		Files.write(playlist.toPath(), "song.mid;x;120;100\n".getBytes());

		drop(jukebox, playlist);

		synchronized (GuiTestSupport.ANSWERED) {
			String last = GuiTestSupport.ANSWERED.get(GuiTestSupport.ANSWERED.size() - 1);
			// The message names the invalid playlist and then the failing row, counted from 1.
			assertTrue(last, last.startsWith("Message: " + YodiEnv.getString("jbw.msg.playlist_invalid") + "\nRow 1: "));
		}
	}

	@Test
	public void newAsksAboutASongAddedAfterTheSave() throws Exception {
		Jukebox jukebox = jukebox(GuiTestSupport.mainWindow());
		JTable table = find(jukebox.getContentPane(), JTable.class).get(0);
		drop(jukebox, folder.newFile("list.mpl"));
		drop(jukebox, shortSong(folder.newFile("first.mid")));
		// the code behind the licence gate: the command of the disabled Save button
		onEdt(() -> jukebox.actionPerformed(new ActionEvent(jukebox, 0, "save")));
		drop(jukebox, shortSong(folder.newFile("second.mid")));

		// Answers No to the question about unsaved changes, so "new" keeps both rows; the next
		// line restores Yes for later tests.
		GuiTestSupport.answer = 1;
		onEdt(() -> jukebox.actionPerformed(new ActionEvent(jukebox, 0, "new")));
		GuiTestSupport.answer = 0;

		assertEquals(2, table.getRowCount());
		synchronized (GuiTestSupport.ANSWERED) {
			// The last dialog answered must be the confirmation about a changed playlist.
			assertEquals(YodiEnv.getString("gen.confirmation") + ": " + YodiEnv.getString("jbw.msg.playlist_changed"), GuiTestSupport.ANSWERED.get(GuiTestSupport.ANSWERED.size() - 1));
		}
	}
}
