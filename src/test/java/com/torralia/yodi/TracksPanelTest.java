/*
 * Checks the tracks panel: its meta-event lanes, one notes lane and one control panel per track,
 * renaming, per-track controls, zoom, ruler selection and saving a single track. Before each test,
 * a song with lyrics is written as format 1 and loaded into the main window, and the shared
 * sequence player is fetched after the load. Helpers find lanes and control panels by class. The
 * zoom slider is picked by its maximum of 2000. pixel paints a component off-screen and reads one
 * colour, which is how drawing is checked.
 */
package com.torralia.yodi;

import static com.torralia.yodi.GuiTestSupport.find;
import static com.torralia.yodi.GuiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torralia.midi.MidiTestData;
import com.torralia.midi.SequencePlayer;
import com.torralia.midi.TrackInfo;
import com.torralia.yodi.GuiTestSupport.EventRecorder;
import com.torralia.yodi.drawer.MetaEventDrawer;
import com.torralia.yodi.drawer.NotesDrawer;
import com.torralia.yodi.drawer.SequenceDrawer;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TracksPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MidiYodi _main;
	private SequencePlayer _player;

	@Before
	public void loadSong() throws Exception {
		_main = GuiTestSupport.mainWindow();
		GuiTestSupport.load(_main, MidiTestData.songWithLyrics(), 1, folder.newFile("song.mid"));
		_player = YodiEnv.getSequencePlayer();
		GuiTestSupport.answer = 0;
	}

	private List<MetaEventDrawer> metaLanes() {
		return find(_main.getTracksPanel(), MetaEventDrawer.class);
	}

	/**
	 * Indexed by track number. The label of track 1 reads 2 - Piano, so the shown numbers count
	 * from one.
	 */
	private TrackControlPanel controlPanel(int track) {
		return find(_main.getTracksPanel(), TrackControlPanel.class).get(track);
	}

	private JSlider zoomSlider() {
		// Picked from all sliders under the content pane by its maximum of 2000; the first match
		// is used.
		return find(_main.getContentPane(), JSlider.class).stream().filter(s -> s.getMaximum() == 2000).findFirst().get();
	}

	/**
	 * Paints the component into an RGB image of the component's own size and returns the colour at
	 * x, y. Callers run it on the event thread, and the point must lie inside the component.
	 */
	private static Color pixel(Component c, int x, int y) {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.paint(img.getGraphics());
		return new Color(img.getRGB(x, y));
	}

	@Test
	public void openedSongShowsTheMetaLanesAndOneLanePerTrack() throws Exception {
		List<String> names = metaLanes().stream().map(MetaEventDrawer::getTypeName).collect(Collectors.toList());
		// Five meta lanes in this fixed order, then three notes lanes, one per track of the song.
		assertEquals(Arrays.asList("Markers", "Time signature", "Key", "Tempo", "Lyrics"), names);
		assertEquals(3, find(_main.getTracksPanel(), NotesDrawer.class).size());
		assertEquals("2 - Piano", find(controlPanel(1), javax.swing.JLabel.class).get(0).getText());

		MetaEventDrawer markers = metaLanes().get(0);
		// A marker is expected at tick 1440 and none at tick 720. The marker pixel must be the
		// lane's foreground colour, and the empty pixel the beat background.
		Color line = onEdt(() -> pixel(markers, markers.tickToX(1440), markers.getHeight() / 2));
		Color empty = onEdt(() -> pixel(markers, markers.tickToX(720), markers.getHeight() / 2));
		assertEquals(markers.getForeground(), line);
		assertEquals(YodiEnv.getPreferences().getBeatBg(), empty);
	}

	@Test
	public void renamingFromThePopupChangesTheTrackNameAndIgnoresShortcutKeys() throws Exception {
		// At the end, the recorder must hold exactly the single entry 20/1.
		EventRecorder recorder = onEdt(() -> new EventRecorder(20));
		onEdt(() -> _main.getTracksPanel().selectTrack(1));
		onEdt(() -> _main.getTracksPanel().actionPerformed(new ActionEvent(this, 0, "edit_track_name")));
		JTextField field = find(controlPanel(1), JTextField.class).get(0);
		assertTrue(field.isVisible());

		// An M key press reaches the field while it is open for editing. The later check that
		// track 1 is not muted shows the key was not taken as a shortcut.
		onEdt(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_M, 'm')));
		onEdt(() -> {
			field.setText("Grand piano");
			// postActionEvent fires the field's action. This must commit the name, hide the field
			// and leave an undo step.
			field.postActionEvent();
		});

		assertFalse(_player.isTrackMute(1));
		assertEquals("Grand piano", _player.getSequenceInfo().getTrackInfo(1).getTrackName());
		assertFalse(field.isVisible());
		assertTrue(YodiEnv.getUndoHandler().hasPreviousSequence());
		assertEquals(Arrays.asList("20/1"), recorder.types());
	}

	@Test
	public void laneControlsChangeTheTrackAndFollowThePlayer() throws Exception {
		TrackControlPanel panel = controlPanel(2);
		TrackInfo bass = _player.getSequenceInfo().getTrackInfo(2);
		JButton mute = find(panel, JButton.class).get(0);

		// Volume 64, program 40 and mute are set through the lane's own slider, combo box and
		// button. A click at x 150 inside the panel must then select the track.
		onEdt(() -> find(panel, JSlider.class).get(0).setValue(64));
		onEdt(() -> find(panel, JComboBox.class).get(0).setSelectedIndex(40));
		onEdt(() -> mute.doClick());
		onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 150, 5, 1, false)));

		assertEquals(64, bass.getVolume());
		// Exactly one control change event must be on the track after the volume is set.
		assertEquals(1, bass.getChannelEvents(ShortMessage.CONTROL_CHANGE).size());
		assertEquals(40, bass.getProgram());
		assertTrue(_player.isTrackMute(2));
		assertTrue(mute.isSelected());
		// Unmuting through the player rather than the button must clear the button's selected
		// state, so the button follows the player.
		onEdt(() -> _player.setTrackMute(2, false));
		assertFalse(mute.isSelected());
		assertEquals(Arrays.asList(bass), _main.getTracksPanel().getSelectedTracks());
	}

	@Test
	public void zoomStaysAfterATrackIsRemoved() throws Exception {
		JSlider zoom = zoomSlider();
		// Zoom 200 means each lane is expected to be the measure count times 200 pixels wide; for
		// 8 measures that is 1600. The width must hold after track 2 is removed.
		onEdt(() -> zoom.setValue(200));
		onEdt(() -> _main.getTracksPanel().selectTrack(2));

		GuiTestSupport.command(_main, "track_remove");

		int measures = _player.getSequenceInfo().getNumMeasures();
		assertEquals(measures * 200, find(_main.getTracksPanel(), NotesDrawer.class).get(0).getPreferredSize().width);
		assertEquals(measures * 200, metaLanes().get(0).getPreferredSize().width);
	}

	@Test
	public void doubleClickOnTheLyricsLaneShowsTheLyrics() throws Exception {
		// Index 4 is the lyrics lane in the fixed lane order. A click count of 2 at 5,5 must open
		// a LyricsExaminer owned by the main window.
		MetaEventDrawer lyrics = metaLanes().get(4);

		onEdt(() -> lyrics.dispatchEvent(new MouseEvent(lyrics, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));

		LyricsExaminer window = (LyricsExaminer) Arrays.stream(_main.getOwnedWindows()).filter(w -> w instanceof LyricsExaminer).findFirst().get();
		assertTrue(window.isShowing());
		onEdt(() -> window.setVisible(false));
	}

	@Test
	public void aRulerSelectionDraggedRightToLeftIsHighlighted() throws Exception {
		// The getClass equality keeps only a plain SequenceDrawer, leaving out any subclass
		// instance that find returns.
		SequenceDrawer ruler = find(_main.getTracksPanel(), SequenceDrawer.class).stream().filter(d -> d.getClass() == SequenceDrawer.class).findFirst().get();
		MetaEventDrawer markers = metaLanes().get(0);

		// Press at tick 2880, then drag back to 1440 with button 1 held. The markers lane must
		// paint the midpoint, tick 2160, light grey, so a right-to-left drag still marks the
		// range.
		onEdt(() -> ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, ruler.tickToX(2880), 5, 1, false, MouseEvent.BUTTON1)));
		onEdt(() -> ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, ruler.tickToX(1440), 5, 1, false, MouseEvent.BUTTON1)));

		assertEquals(Color.lightGray, onEdt(() -> pixel(markers, markers.tickToX(2160), markers.getHeight() / 2)));
	}

	@Test
	public void shiftClickSelectsARunOfLanesAndThePlusAndMinusKeysZoom() throws Exception {
		List<NotesDrawer> lanes = find(_main.getTracksPanel(), NotesDrawer.class);
		onEdt(() -> lanes.get(0).dispatchEvent(new MouseEvent(lanes.get(0), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		// A plain click on lane 0 followed by a shift click on lane 2 must select all three
		// tracks, including the one in between.
		onEdt(() -> lanes.get(2).dispatchEvent(new MouseEvent(lanes.get(2), MouseEvent.MOUSE_CLICKED, 0, InputEvent.SHIFT_DOWN_MASK, 5, 5, 1, false)));
		assertEquals(3, _main.getTracksPanel().getSelectedTracks().size());

		JSlider zoom = zoomSlider();
		int width = zoom.getValue();
		JComponent panel = _main.getTracksPanel();
		// The plus key raises the zoom by 100, and the lanes widen to the measure count times the
		// new value; 8 measures from a start of 200 give 2400 pixels. The minus key must bring the
		// slider back to the starting value.
		onEdt(() -> panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_PLUS, '+')));
		assertEquals(width + 100, zoom.getValue());
		assertEquals(_player.getSequenceInfo().getNumMeasures() * (width + 100), lanes.get(0).getPreferredSize().width);
		onEdt(() -> panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_MINUS, '-')));
		assertEquals(width, zoom.getValue());
	}

	@Test
	public void saveTrackFromThePopupWritesThatTrack() throws Exception {
		// The save dialog is answered with the base name piano and option 1. The file is then
		// expected as piano.mid.
		GuiTestSupport.answerSaveAs(new File(folder.getRoot(), "piano"), 1);
		onEdt(() -> _main.getTracksPanel().selectTrack(1));

		onEdt(() -> _main.getTracksPanel().actionPerformed(new ActionEvent(this, 0, "saveTrack")));

		Sequence saved = MidiSystem.getSequence(new File(folder.getRoot(), "piano.mid"));
		// Two tracks are expected. The second must match track 1 of the player event for event,
		// compared through describe.
		assertEquals(2, saved.getTracks().length);
		assertEquals(MidiTestData.describe(_player.getSequence().getTracks()[1]), MidiTestData.describe(saved.getTracks()[1]));
	}
}
