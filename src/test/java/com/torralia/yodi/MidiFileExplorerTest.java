package com.torralia.yodi;

import static com.torralia.yodi.GuiTestSupport.find;
import static com.torralia.yodi.GuiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torralia.midi.MidiTestData;
import com.torralia.midi.SequenceInfo;
import com.torralia.midi.TempoMessage;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Explorer and file tool tests on a folder holding a.mid (100 bpm, lyrics), b.mid (90 bpm, lyrics)
 * and sub/c.mid (120 bpm, no lyrics).
 */
public class MidiFileExplorerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MidiYodi _main;
	private File _dir;

	/** The song at another tempo, with or without lyrics. */
	private static Sequence song(int bpm, boolean lyrics) throws Exception {
		Sequence seq = MidiTestData.song();
		((MetaMessage) seq.getTracks()[0].get(0).getMessage()).setMessage(81, new TempoMessage(bpm).getData(), 3);
		if (lyrics) {
			// A lyric meta event (type 5) at tick 0 of the third track.
			seq.getTracks()[2].add(new MidiEvent(MidiTestData.meta(5, "la"), 0));
		}
		return seq;
	}

	@Before
	public void makeFolder() throws Exception {
		_main = GuiTestSupport.mainWindow();
		// Reset because an earlier failed test may have left it at 1.
		GuiTestSupport.answer = 0;
		_dir = folder.newFolder("songs");
		MidiTestData.write(song(100, true), 1, new File(_dir, "a.mid"));
		MidiTestData.write(song(90, true), 1, new File(_dir, "b.mid"));
		new File(_dir, "sub").mkdir();
		MidiTestData.write(song(120, false), 1, new File(_dir, "sub/c.mid"));
	}

	private MidiFileExplorer explorer() throws Exception {
		return onEdt(() -> {
			MidiFileExplorer explorer = new MidiFileExplorer(_dir.getPath(), _main);
			explorer.pack();
			explorer.setVisible(true);
			return explorer;
		});
	}

	private static String count(MidiFileExplorer explorer) {
		return find(explorer.getContentPane(), JLabel.class).stream().map(JLabel::getText)
				.filter(t -> t != null && t.startsWith("Files:")).findFirst().get();
	}

	private static List<Object> column(JTable table, int col) {
		List<Object> values = new ArrayList<Object>();
		for (int row = 0; row < table.getRowCount(); row++) {
			values.add(table.getValueAt(row, col));
		}
		return values;
	}

	/**
	 * The window must be an ActionListener, since commands are sent straight to it.
	 */
	private static void command(Object window, String action) throws Exception {
		onEdt(() -> ((java.awt.event.ActionListener) window).actionPerformed(new ActionEvent(window, 0, action)));
	}

	@Test
	public void explorerListsSearchesFiltersAndSortsTheFolder() throws Exception {
		MidiFileExplorer explorer = explorer();
		JTable table = find(explorer.getContentPane(), JTable.class).get(0);
		// Only the top folder is listed at first; "explore" adds the subfolder. The label shows
		// the files listed, then the total in brackets.
		assertEquals("Files: 2 (2)", count(explorer));

		command(explorer, "explore");
		assertEquals("Files: 3 (3)", count(explorer));
		assertTrue(column(table, 0).contains("c.mid"));

		// Column 5 holds each file's tempo, sorted here in ascending order.
		onEdt(() -> table.getRowSorter().toggleSortOrder(5));
		assertEquals(Arrays.asList(90, 100, 120), column(table, 5));
		onEdt(() -> table.getRowSorter().toggleSortOrder(10));
		// c.mid has no lyrics, so its value is null and it sorts first.
		assertEquals(Arrays.asList(null, 3, 3), column(table, 10));

		JPanel filter = find(explorer.getContentPane(), JPanel.class).stream().filter(p -> p.getBorder() instanceof TitledBorder
				&& ((TitledBorder) p.getBorder()).getTitle().equals(YodiEnv.getString("few.filter"))).findFirst().get();
		// The fifth text field of the filter panel, in find order. The value 100 leaves only
		// a.mid, so the label reads 1 of 3.
		onEdt(() -> find(filter, JTextField.class).get(4).setText("100"));
		command(explorer, "filter");
		assertEquals("Files: 1 (3)", count(explorer));
		assertEquals(Arrays.asList("a.mid"), column(table, 0));
		command(explorer, "reset");
		assertEquals("Files: 3 (3)", count(explorer));
		// a folder whose listing fails
		onEdt(() -> explorer.exploreFiles(null));
		assertEquals(0, table.getRowCount());
	}

	@Test
	public void rowsOpenOnDoubleClickDragOutAndDroppedFilesAreListed() throws Exception {
		MidiFileExplorer explorer = explorer();
		JTable table = find(explorer.getContentPane(), JTable.class).get(0);
		onEdt(() -> table.setRowSelectionInterval(1, 1));
		String name = (String) table.getValueAt(1, 0);

		// A double-click must open the file, after which its name shows in the main title.
		onEdt(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 25, 2, false)));
		assertTrue(_main.getTitle().contains(name));

		// A private clipboard stands in for a drag, as exportToClipboard builds the same transfer
		// data.
		Clipboard clipboard = new Clipboard("drag");
		onEdt(() -> table.getTransferHandler().exportToClipboard(table, clipboard, TransferHandler.COPY));
		assertEquals(Arrays.asList(new File(_dir, name)), clipboard.getData(DataFlavor.javaFileListFlavor));

		DropTarget target = table.getDropTarget();
		File dropped = new File(_dir, "sub/c.mid");
		onEdt(() -> target.drop(new GuiTestSupport.FileDropEvent(target, dropped)));
		// A drop replaces the listing with just the dropped file.
		assertEquals("Files: 1 (1)", count(explorer));
		assertEquals("c.mid", table.getValueAt(0, 0));
	}

	@Test
	public void bulkEditSavesEditedCopiesAndRefusesABadTempo() throws Exception {
		MidiFileExplorer explorer = explorer();
		// The same data array the explorer's table model holds.
		MidiFileExplorer.MidiFileData[] data = ((MidiFileExplorer.MidiFileModel) find(explorer.getContentPane(), JTable.class).get(0).getModel()).getMidiFileData();
		// as the explorer's bulk edit button opens it
		BulkEditorDialog dialog = onEdt(() -> new BulkEditorDialog(data));
		List<JTextField> fields = find(dialog.getContentPane(), JTextField.class);
		JTable channels = find(dialog.getContentPane(), JTable.class).get(1);
		byte[] original = Files.readAllBytes(new File(_dir, "a.mid").toPath());

		// A tempo of 5 is refused with a message. The save is then repeated with 150.
		onEdt(() -> fields.get(0).setText("5"));
		command(dialog, AppAction.SAVE);
		onEdt(() -> {
			fields.get(0).setText("150");
			// The channel row shows "041 - Violin", but the written program number is 40, one
			// lower than shown.
			channels.setValueAt(String.format("%03d - %s", 41, "Violin"), 1, 1);
		});
		// the code behind the licence gate: the command of the disabled "Save files" button
		command(dialog, AppAction.SAVE);

		synchronized (GuiTestSupport.ANSWERED) {
			assertTrue(GuiTestSupport.ANSWERED.toString(), GuiTestSupport.ANSWERED.contains("Message: " + YodiEnv.getString("bed.invalid_tempo")));
			assertTrue(GuiTestSupport.ANSWERED.toString(), GuiTestSupport.ANSWERED.contains("Message: " + YodiEnv.getString("bed.files_saved") + "\n"));
		}
		SequenceInfo copy = new SequenceInfo();
		// Copies go to the bulkedit subfolder, and the originals must stay byte for byte
		// unchanged.
		copy.setSequence(MidiSystem.getSequence(new File(_dir, "bulkedit/a.mid")));
		assertEquals(150, copy.getInitialTempoBPM());
		assertEquals(40, copy.getTrackInfo(2).getProgram());
		assertTrue(Arrays.equals(original, Files.readAllBytes(new File(_dir, "a.mid").toPath())));
		assertTrue(new File(_dir, "bulkedit/b.mid").exists());
	}

	@Test
	public void trackSaverWritesOneFilePerTickedTrackAndAsksBeforeOverwriting() throws Exception {
		File song = new File(_dir, "a.mid");
		GuiTestSupport.load(_main, song(100, false), 1, song);
		File second = new File(_dir, "a_2.mid");
		// A one-byte a_2.mid already exists. Answering No to the overwrite question must leave it
		// untouched.
		Files.write(second.toPath(), new byte[] {1});
		GuiTestSupport.answer = 1;

		// the code behind the licence gate, as the File menu's Save tracks opens it
		TrackSaverDialog dialog = onEdt(() -> new TrackSaverDialog(_main.getMidiFile().getFile(), YodiEnv.getSequencePlayer().getSequenceInfo()));
		for (JButton b : find(dialog.getContentPane(), JButton.class)) {
			if (b.getText().equals(YodiEnv.getString("mnw.save"))) {
				onEdt(() -> b.doClick());
			}
		}
		GuiTestSupport.answer = 0;

		// Files are numbered after the source track: a_1.mid is not written here, and a_3.mid
		// holds two tracks.
		assertFalse(new File(_dir, "a_1.mid").exists());
		assertEquals(1, second.length());
		Sequence bass = MidiSystem.getSequence(new File(_dir, "a_3.mid"));
		assertEquals(2, bass.getTracks().length);
		Track notes = bass.getTracks()[1];
		assertEquals(ShortMessage.NOTE_ON, ((ShortMessage) notes.get(2).getMessage()).getCommand());
		// The dialog is disposed once it has saved.
		assertFalse(dialog.isDisplayable());
	}

	@Test
	public void selectAllLeavesOutAnUnreadableFileSoTheOthersAreSaved() throws Exception {
		// Three bytes that cannot be read as MIDI.
		Files.write(new File(_dir, "broken.mid").toPath(), new byte[] {1, 2, 3});
		MidiFileExplorer explorer = explorer();
		MidiFileExplorer.MidiFileData[] data = ((MidiFileExplorer.MidiFileModel) find(explorer.getContentPane(), JTable.class).get(0).getModel()).getMidiFileData();
		BulkEditorDialog dialog = onEdt(() -> new BulkEditorDialog(data));
		JCheckBox selectAll = find(dialog.getContentPane(), JCheckBox.class).get(0);

		// Two clicks return the box to its first state. The readable files must still be saved and
		// reported.
		onEdt(() -> selectAll.doClick());
		onEdt(() -> selectAll.doClick());
		onEdt(() -> find(dialog.getContentPane(), JTextField.class).get(0).setText("150"));
		// the code behind the licence gate: the command of the disabled "Save files" button
		command(dialog, AppAction.SAVE);

		synchronized (GuiTestSupport.ANSWERED) {
			assertEquals("Message: " + YodiEnv.getString("bed.files_saved") + "\n", GuiTestSupport.ANSWERED.get(GuiTestSupport.ANSWERED.size() - 1));
		}
		assertTrue(new File(_dir, "bulkedit/a.mid").exists());
		assertTrue(new File(_dir, "bulkedit/b.mid").exists());
	}

	@Test
	public void anInstrumentForTheDrumChannelAloneStillWritesTheCopies() throws Exception {
		MidiFileExplorer explorer = explorer();
		MidiFileExplorer.MidiFileData[] data = ((MidiFileExplorer.MidiFileModel) find(explorer.getContentPane(), JTable.class).get(0).getModel()).getMidiFileData();
		BulkEditorDialog dialog = onEdt(() -> new BulkEditorDialog(data));
		JTable channels = find(dialog.getContentPane(), JTable.class).get(1);

		// Row 9 is MIDI channel 10, the drum channel. An instrument set only there changes
		// nothing, so the copy must equal the original byte for byte.
		onEdt(() -> channels.setValueAt(String.format("%03d - %s", 1, "Acoustic Grand Piano"), 9, 1));
		// the code behind the licence gate: the command of the disabled "Save files" button
		command(dialog, AppAction.SAVE);

		assertTrue(Arrays.equals(Files.readAllBytes(new File(_dir, "a.mid").toPath()), Files.readAllBytes(new File(_dir, "bulkedit/a.mid").toPath())));
	}

}
