/*
 * Exercises the keyboard, score, event and lyrics examiner windows that the main window opens, on
 * a song with lyrics, with track 1 selected before each test. Tests send commands as the menus do,
 * dispatch synthetic mouse events to the keyboard drawer, and invoke its action map entries. They
 * then compare note pitches read back through the player. After an undo, the track is fetched
 * again from the player's current SequenceInfo instead of reusing an earlier TrackInfo.
 */
package com.torralia.yodi;

import static com.torralia.yodi.GuiTestSupport.command;
import static com.torralia.yodi.GuiTestSupport.find;
import static com.torralia.yodi.GuiTestSupport.onEdt;
import static com.torralia.yodi.GuiTestSupport.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torralia.midi.MidiTestData;
import com.torralia.midi.Note;
import com.torralia.midi.SequencePlayer;
import com.torralia.midi.TrackInfo;
import com.torralia.yodi.drawer.KeyboardDrawer;
import com.torralia.yodi.drawer.ScoreDrawer;
import com.torralia.yodi.drawer.SequenceDrawer;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExaminersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MidiYodi _main;
	private SequencePlayer _player;

	@Before
	public void loadSong() throws Exception {
		_main = GuiTestSupport.mainWindow();
		GuiTestSupport.load(_main, MidiTestData.songWithLyrics(), 1, folder.newFile("song.mid"));
		_player = YodiEnv.getSequencePlayer();
		// Track 1, titled "Track 2 - Piano", is the track that each show command opens an examiner
		// for.
		onEdt(() -> _main.getTracksPanel().selectTrack(1));
	}

	private static List<Integer> pitches(TrackInfo ti) {
		return pitches(ti.getNotes());
	}

	/**
	 * Note numbers in the order getNotes returns them; an empty note list gives an empty list.
	 */
	private static List<Integer> pitches(List<Note> notes) {
		List<Integer> list = new ArrayList<Integer>();
		for (Note n : notes) {
			list.add(n.getNumber());
		}
		return list;
	}

	@Test
	public void windowMenuOpensOneExaminerPerTrackUntilTheTracksChange() throws Exception {
		command(_main, "showke");
		command(_main, "showse");
		// A second "showke" must not open a second keyboard examiner, as the count of 1 below
		// requires.
		command(_main, "showke");

		List<KeyboardExaminer> keyboards = showing(KeyboardExaminer.class);
		List<ScoreExaminer> scores = showing(ScoreExaminer.class);
		assertEquals(1, keyboards.size());
		assertEquals(1, scores.size());
		assertEquals("Keyboard examiner: Track 2 - Piano", keyboards.get(0).getTitle());
		assertEquals("Score examiner: Track 2 - Piano", scores.get(0).getTitle());
		// The second slider is the zoom, which starts at 50.
		JSlider zoom = find(keyboards.get(0).getContentPane(), JSlider.class).get(1);
		assertEquals(50, zoom.getValue());
		// the ruler and the meta rows line up with the notes
		assertEquals(1, find(keyboards.get(0).getContentPane(), SequenceDrawer.class).stream().map(d -> d.getWidth()).distinct().count());

		// Adding a track closes both examiners.
		command(_main, "track_add");
		assertTrue(showing(KeyboardExaminer.class).isEmpty());
		assertTrue(showing(ScoreExaminer.class).isEmpty());
	}

	@Test
	public void notesAddedAndCutInTheKeyboardExaminerAreUndoable() throws Exception {
		command(_main, "showke");
		KeyboardDrawer drawer = find(showing(KeyboardExaminer.class).get(0).getContentPane(), KeyboardDrawer.class).get(0);
		TrackInfo piano = _player.getSequenceInfo().getTrackInfo(1);
		// Rows run downward from note 127, each getNoteSpace() + 1 pixels high; note 72 is 128 -
		// 72 - 1 = 55 rows down, and +1 lands inside that row.
		int y = (128 - 72 - 1) * (drawer.getNoteSpace() + 1) + 1;
		int x = drawer.tickToX(1440) + 1;

		// A Ctrl-click at tick 1440 on the row of note 72 adds that note after 60 and 64.
		onEdt(() -> drawer.dispatchEvent(new MouseEvent(drawer, MouseEvent.MOUSE_CLICKED, 0, InputEvent.CTRL_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
		assertEquals(Arrays.asList(60, 64, 72), pitches(piano));
		command(_main, "undo");
		// After undo the track is fetched from the player again and must hold only 60 and 64.
		assertEquals(Arrays.asList(60, 64), pitches(_player.getSequenceInfo().getTrackInfo(1)));

		onEdt(() -> drawer.getActionMap().get("select_all").actionPerformed(new ActionEvent(drawer, 0, "select_all")));
		onEdt(() -> drawer.getActionMap().get("cut").actionPerformed(new ActionEvent(drawer, 0, "cut")));
		// select_all then cut leaves the piano track with no notes, and undo brings both back.
		assertEquals(Arrays.asList(), pitches(_player.getSequenceInfo().getTrackInfo(1)));
		command(_main, "undo");
		assertEquals(Arrays.asList(60, 64), pitches(_player.getSequenceInfo().getTrackInfo(1)));
	}

	@Test
	public void aLassoDraggedUpAndLeftSelectsTheNotesAndTheEventExaminerFollowsTheirRemoval() throws Exception {
		command(_main, "showee");
		command(_main, "showke");
		KeyboardDrawer drawer = find(showing(KeyboardExaminer.class).get(0).getContentPane(), KeyboardDrawer.class).get(0);
		JTable events = find(showing(EventExaminer.class).get(0).getContentPane(), JTable.class).get(0);
		TrackInfo piano = _player.getSequenceInfo().getTrackInfo(1);
		// Height in pixels of one note row, used to turn note numbers into y positions.
		int row = drawer.getNoteSpace() + 1;
		// pressed below note 60 right of the end of note 64, released above note 64 left of tick 0
		int[][] points = {{drawer.tickToX(1000), (128 - 59) * row}, {drawer.tickToX(500), 62 * row}, {0, (128 - 66) * row}};
		// Press, two drags and a release; i is capped at the last point, so the release at i = 3
		// reuses points[2].
		int[] types = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED};
		for (int i = 0; i < types.length; i++) {
			int[] p = points[Math.min(i, points.length - 1)];
			MouseEvent e = new MouseEvent(drawer, types[i], 0, InputEvent.BUTTON1_DOWN_MASK, p[0], p[1], 1, false, MouseEvent.BUTTON1);
			onEdt(() -> drawer.dispatchEvent(e));
		}

		// A lasso drawn from lower right to upper left must still select both notes.
		assertEquals(Arrays.asList(60, 64), pitches(piano.getSelectedNotes()));
		onEdt(() -> drawer.getActionMap().get("delete").actionPerformed(new ActionEvent(drawer, 0, "delete")));
		// After delete, the event examiner's table has one row per event left in the track.
		assertEquals(_player.getSequenceInfo().getTrackInfo(1).getTrack().size(), events.getRowCount());
	}

	@Test
	public void scoreExaminerFollowsTheRebuiltTrackAndItsNoteSpace() throws Exception {
		command(_main, "showse");
		ScoreExaminer examiner = showing(ScoreExaminer.class).get(0);
		ScoreDrawer drawer = find(examiner.getContentPane(), ScoreDrawer.class).get(0);
		JSlider noteSpace = find(examiner.getContentPane(), JSlider.class).get(0);
		// Transposes by 3 and records it in the history, so the undo below rebuilds the track.
		onEdt(() -> GuiTestSupport.spinner(_main, "mnw.tp.transpose").setValue(3));
		onEdt(() -> _main.saveSequenceHistory());

		command(_main, "undo");
		onEdt(() -> noteSpace.setValue(12));

		TrackInfo piano = _player.getSequenceInfo().getTrackInfo(1);
		// Both the examiner and its drawer must hold the TrackInfo that is current after undo.
		assertSame(piano, examiner.getTrackInfo());
		assertSame(piano, drawer.getTrackInfo());
		// The pitches are back to 60 and 64, without the transposition of 3.
		assertEquals(Arrays.asList(60, 64), pitches(drawer.getTrackInfo()));
		// The note space slider ranges from 2 to 20, and the value 12 reaches the drawer.
		assertEquals(2, noteSpace.getMinimum());
		assertEquals(20, noteSpace.getMaximum());
		assertEquals(12, drawer.getNoteSpace());
	}

	@Test
	public void lyricsWindowShowsTheJoinedLyrics() throws Exception {
		// "show_karaooke" is the command string as the main window spells it.
		command(_main, "show_karaooke");

		List<LyricsExaminer> windows = showing(LyricsExaminer.class);
		assertEquals(1, windows.size());
		// Lyric texts are joined with a line break in the text area.
		assertEquals("Hello\nyou", find(windows.get(0).getContentPane(), JTextArea.class).get(0).getText());
		command(_main, "track_add");
		// Adding a track hides the lyrics window.
		assertFalse(windows.get(0).isShowing());
	}
}
