/*
 * Draws one track as an editable piano roll and lets the user select, add, drag, stretch, copy and
 * delete notes with the mouse and hot keys. There are 128 pitch rows, each _noteSpace pixels tall
 * plus a one-pixel gap, with note 127 at the top. Mouse and key handlers keep _selectedNotes in
 * step with each note's own selected flag. Edits go to the sequence player, then a history
 * snapshot is saved, and mouse releases and hot keys dispatch NOTE_SELECTION_CHANGED for the
 * track. A popup slider sets the velocity of the selection.
 */
package com.torralia.yodi.drawer;

import com.torralia.event.AppActionEvent;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.Note;
import com.torralia.midi.TrackInfo;
import com.torralia.yodi.YodiEnv;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class KeyboardDrawer extends SequenceDrawer implements ActionListener {

	/**
	 * Turns a pixel point into a pitch and a tick; it is the anchor a drag measures its offsets
	 * from.
	 */
	private class NotePoint {
		public long tick;
		public int noteNum;
		
		public NotePoint(Point p) {
			noteNum = yToNoteNumber(p.y);
			tick = xToTick(p.x);
		}
	}

	
	/**
	 * One row for each MIDI note number 0 to 127.
	 */
	private static final int MAX_NOTES = 128;
	
	private TrackInfo _trackInfo;
	/**
	 * Pixel height of a row; rows repeat every _noteSpace + 1 pixels, so the row formulas below
	 * all use that step.
	 */
	private int _noteSpace = 8;
	private Color _gray = new Color(200, 200, 200);

	private JPopupMenu _notePopup;
	private JSlider _velocitySlider;
	private JMenuItem _velocityBtn;

	public class VelocityChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
    		_velocityBtn.setText(YodiEnv.getString("kxw.set_velocity") + " " + _velocitySlider.getValue());
        }
	}
	
	/**
	 * Holds references to the copied notes themselves, so a paste builds new notes from their
	 * values at paste time.
	 */
	private ArrayList<Note> _clipBoard = new ArrayList<Note>();
	
	/**
	 * Set only while a lasso drag started on empty space is in progress; drawContents outlines it
	 * in red.
	 */
	private Rectangle _lassoSelection;
	/**
	 * Where the lasso was started; the lasso spans from here to the mouse in any direction.
	 */
	private Point _lassoOrigin;
	/**
	 * Set only while dragging from an already selected note; both this and the lasso are reset on
	 * every left press and release.
	 */
	private NotePoint _dragPoint;
	/**
	 * Kept free of duplicates by selectNote; after player updates it is replaced by the track's
	 * own list of selected notes.
	 */
	private ArrayList<Note> _selectedNotes = new ArrayList<Note>();
	
	public KeyboardDrawer(TrackInfo ti) {
		_trackInfo = ti;
		setBackground(Color.BLACK);
		setForeground(java.awt.Color.GRAY);
		setDrawMeasureNumber(false);
		setDrawMeasureGrid(true);
		setDrawBeatGrid(0);
		setBeatGridHeight(0);
		// With the default _noteSpace of 8 this gives 129 + 128 * 8 = 1153 pixels, that is 128
		// rows of 9 pixels plus one.
		setHeight();
		
		registerActionKeys();
		
		MouseListener ml = new MouseListener();
		addMouseListener(ml);
		addMouseMotionListener(ml);

		_notePopup = new JPopupMenu();
		// A horizontal slider from 0 to 127 starting at 100, the same velocity used for notes
		// added with ctrl-click.
		_velocitySlider = new JSlider(0, 0, 127, 100);
		_velocitySlider.addChangeListener(new VelocityChangeListener());
		_notePopup.add(_velocitySlider);
		_velocityBtn = new JMenuItem(YodiEnv.getIcon("speaker_sound16.png"));
		_velocityBtn.setActionCommand("set_velocity");
		_velocityBtn.addActionListener(this);
		showVelocity(100);
		_notePopup.add(_velocityBtn);
	}
	
	/**
	 * Applies the slider value to every selected note, sends them to the player, saves history and
	 * re-reads the selection from the track info.
	 */
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();

		if (actionCommand.equals("set_velocity")) {
			if (_selectedNotes.isEmpty()) {
				return;
			}
			for (Note note : _selectedNotes) {
				note.setVelocity(_velocitySlider.getValue());
			}
			YodiEnv.getSequencePlayer().updateNotes(_trackInfo, _selectedNotes);
			YodiEnv.getMidiYodi().saveSequenceHistory();
			_selectedNotes = _trackInfo.getSelectedNotes();
		}
	}

	private void showVelocity(int value) {
		_velocitySlider.setValue(value);
		_velocityBtn.setText(YodiEnv.getString("kxw.set_velocity") + " " + value);
	}

	public void setTrackInfo(TrackInfo ti) {
		_trackInfo = ti;
		repaint();
	}
	
	private void registerActionKeys() {
		// Bindings in this map fire while the window holding the drawer has focus, not only when
		// the drawer itself does.
		InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getActionMap();
		
		// The menu shortcut mask is Ctrl on most platforms and Command on macOS.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "copy");
		actionMap.put("copy", new HotKeyAction("copy"));
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "cut");
		actionMap.put("cut", new HotKeyAction("cut"));
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "paste");
		actionMap.put("paste", new HotKeyAction("paste"));
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "duplicate");
		actionMap.put("duplicate", new HotKeyAction("duplicate"));
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "select_all");
		actionMap.put("select_all", new HotKeyAction("select_all"));
		// Delete and Backspace both map to the same delete action.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,  0), "delete");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,  0), "delete");
		actionMap.put("delete", new HotKeyAction("delete"));
	}

	public void setHeight() {
		setHeight(129 + MAX_NOTES * _noteSpace);
	}
	
	public void setNoteSpace(int space) {
		_noteSpace = space;
		setHeight();
	}
	
	public int getNoteSpace() {
		return _noteSpace;
	}
	
	protected void drawContents(Graphics gr) {
		drawStaff(gr);
		drawNotes(gr);
		drawStaffNames(gr);
		if (_lassoSelection != null) {
			gr.setColor(java.awt.Color.RED);
			gr.drawRect(_lassoSelection.x, _lassoSelection.y, _lassoSelection.width, _lassoSelection.height);
		}
	}

	private void drawNotes(Graphics gr) {
		ArrayList<Note> notes = _trackInfo.getNotes();
		Rectangle clip = gr.getClipBounds();
		Rectangle rect = new Rectangle();

		for (Note note : notes) {
			rect.x = tickToX(note.getStartTick());
			// Stops at the first note that starts right of the clip, so it relies on the note list
			// being ordered by start tick.
			if (rect.x > clip.x + clip.width) {
				break;
			}
			// Same row formula as drawStaff; note 60 with _noteSpace 8 gives 9 * 67 + 1 = 604.
			rect.y = (_noteSpace + 1)*(127 - note.getNumber()) + 1;
			rect.width = tickToX(note.getEndTick()) - rect.x;
			// A note whose start and end fall on the same pixel is still drawn one pixel wide.
			if (rect.width == 0) {
				rect.width = 1;
			}
			rect.height = _noteSpace;
			if (clip.intersects(rect)) {
				if (note.isSelected()) {
					gr.setColor(Color.RED);
				} else {
					gr.setColor(YodiEnv.getPreferences().getTrackFg());
				}
				gr.fillRect(rect.x, rect.y, rect.width, rect.height);
				gr.setColor(Color.DARK_GRAY);
				// Dark edges on both ends keep adjacent notes on one row apart.
				gr.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height);
				gr.drawLine(rect.x + rect.width, rect.y, rect.x + rect.width, rect.y + rect.height);
			}
		}
	}
	
	private void drawStaff(Graphics gr) {
		int r, y, height;
		Rectangle clip = gr.getClipBounds();
		
		for (int i = 0; i < MAX_NOTES; i++) {
			// Pitch classes 1, 3, 6, 8 and 10 are the black keys and get gray rows; each C row is
			// one pixel shorter so a line divides the octaves.
			r = i % 12;
			y = (_noteSpace + 1)*(127 - i) + 1;
			height = _noteSpace;
			switch (r) {
				case 0:
					height = _noteSpace - 1; // divide keys
					gr.setColor(java.awt.Color.WHITE);
					break;
				case 1:
				case 3:
				case 6:
				case 8:
				case 10:
					gr.setColor(_gray);
					break;
				default:
					gr.setColor(java.awt.Color.WHITE);
					break;
			}
			// Only the clip's horizontal span is filled, so a repaint of a narrow strip stays
			// cheap.
			gr.fillRect(clip.x, y, clip.width, height);
		}
	}
	
	private void drawStaffNames(Graphics gr) {
		gr.setColor(java.awt.Color.BLACK);
		gr.setFont(new Font("SansSerif", Font.PLAIN, _noteSpace));
		// Negating the parent's x location keeps the labels 6 pixels from the visible left edge as
		// the parent moves.
		int x = (int)(getParent().getLocation().getX() * -1) + 6;
		int y;
		int c = 0;
		
		for (int i = 0; i < MAX_NOTES; i++) {
			if (i % 12 == 0) { // we draw only the C's
				// Baseline sits near the bottom of the C row; for note 60 (labelled C5, since note
				// 0 is C0) y = 9 * 68 - 2 = 610, inside the row spanning 604 to 611.
				y = (_noteSpace + 1)*(MAX_NOTES - i) - 2;
				gr.drawString("C" + c++, x, y);
			}
		}
		
	}
	
	/**
	 * Adds the note to the selection without clearing it, and loads the note's velocity into the
	 * slider and label.
	 */
	private void showPopupMenu(Note note, MouseEvent e) {
		selectNote(note, true);
		showVelocity(note.getVelocity());
		_notePopup.show(e.getComponent(), e.getPoint().x, e.getPoint().y);
	}
	
	private int yToNoteNumber(int y) {
		// Inverse of the row formula: y = 604 gives 604 / 9 = 67, so 128 - 67 - 1 = 60.
		return MAX_NOTES - (y / (_noteSpace + 1)) - 1;
	}
	
	private Note getNoteAtPoint(Point p) {
		int noteNumber = yToNoteNumber(p.y);
		return _trackInfo.getNote(noteNumber, xToTick(p.x));
	}

	/**
	 * Updates both the list and the note's flag so drawing and editing agree on what is selected.
	 */
	private void selectNote(Note note, boolean isSelected) {
		if (isSelected) {
			if (!_selectedNotes.contains(note)) {
				_selectedNotes.add(note);
			}
		} else {
			_selectedNotes.remove(note);
		}

		note.setSelected(isSelected);
	}
	
	/**
	 * Clearing first keeps already selected notes from being listed twice.
	 */
	private void selectAllNotes() {
		_selectedNotes.clear();
		for (Note note : _trackInfo.getNotes()) {
			note.setSelected(true);
			_selectedNotes.add(note);
		}
	}

	private class MouseListener extends MouseAdapter {

	    /**
	     * Left clicks only: empty space clears the selection and, with ctrl or command, adds a
	     * note; shift toggles one note; a plain click selects just that note.
	     */
	    public void mouseClicked(MouseEvent e) {
	    	if (e.getButton() != e.BUTTON1) {
				return;
			}
	    	Note targetNote = getNoteAtPoint(e.getPoint());
			if (targetNote == null) {
				clearNoteSelection();
				if (e.isControlDown() || e.isMetaDown()) {
					// add note with ctrl-click or command-click (mac)
					int noteNum = yToNoteNumber(e.getY());
					long tick = xToTick(e.getX());
					// Default length is one resolution unit; with resolution 480 and a beat grid
					// of 4 the note lasts 480 / 4 = 120 ticks.
					int duration = YodiEnv.getSequencePlayer().getSequence().getResolution();
					if (getDrawBeatGrid() > 1) {
						duration = YodiEnv.getSequencePlayer().getSequence().getResolution() / getDrawBeatGrid();
					}
					Note note = new Note(noteNum, 100, tick, tick + duration);
			    	// The note returned by the player is the one selected, so the selection holds
			    	// what the track now contains.
			    	note = YodiEnv.getSequencePlayer().addNote(_trackInfo, note);
			    	YodiEnv.getMidiYodi().saveSequenceHistory();
					selectNote(note, true);
				}
			} else if (e.isShiftDown()) {
				// if the note is currently unselected: select it
				// else: unselect it
				if (_selectedNotes.contains(targetNote)) {
					selectNote(targetNote, false);
				} else {
					selectNote(targetNote, true);
				}
			} else {
				clearNoteSelection();
				selectNote(targetNote, true);
			}
	    }

	    /**
	     * The popup trigger is checked before the button test so platforms that raise it on press
	     * get the menu.
	     */
	    public void mousePressed(MouseEvent e) {
	    	Note targetNote = getNoteAtPoint(e.getPoint());
			if (e.isPopupTrigger() && targetNote != null) {
				// select the clicked note and show its velocity popup
				showPopupMenu(targetNote, e);
				repaint();
				return;
			}
	    	if (e.getButton() != e.BUTTON1) {
				return;
			}
	    	
	    	_dragPoint = null;
	    	_lassoSelection = null;
			// A press on an unselected note starts neither a lasso nor a drag.
			if (targetNote == null) {
				// user clicked on empty space
				_lassoSelection = new Rectangle(e.getPoint());
				_lassoOrigin = e.getPoint();
			} else if (targetNote.isSelected()) {
				// user clicked on a selected note
				_dragPoint = new NotePoint(e.getPoint());
			}

			// Sounds the pitch under the mouse on every left press, even on empty space.
			YodiEnv.getSequencePlayer().playNote(yToNoteNumber(e.getPoint().y), _trackInfo.getChannel());

			// grab the focus over the keyboard
			if (!hasFocus()) {
				requestFocus();
			}

			repaint();
	    }

	    public void mouseDragged(MouseEvent e) {
			if (_lassoSelection != null) {
				// The lasso is the rectangle between its origin and the mouse, so its width and
				// height stay positive whichever way it is dragged.
				_lassoSelection = new Rectangle(_lassoOrigin);
				_lassoSelection.add(e.getPoint());

			} else if (_dragPoint != null) {
				int noteNum = yToNoteNumber(e.getY());
				long tick = xToTick(e.getX());
				for (Note note : _selectedNotes) {
					if (e.isControlDown() || e.isMetaDown()) {
						// ctrl-drag or command-drag (mac)
						// change the note length
						note.stretchNote(tick - _dragPoint.tick);
					} else {
						// change the note pitch
						int numOffset = noteNum - _dragPoint.noteNum;
						// A note whose shifted pitch would leave 0 to 127 keeps its pitch but
						// still moves in time; with an offset of +2, note 126 stays at 126.
						if (MidiUtils.inRange(note.getNumber() + numOffset, 0, 127)) {
							note.setNumber(note.getNumber() + numOffset);
						}
						// change the note position
						note.moveNote(tick - _dragPoint.tick);
					}
				}
				if (noteNum != _dragPoint.noteNum) {
					// make a sound to guide the user about the note he is changing
					YodiEnv.getSequencePlayer().playNote(noteNum, _trackInfo.getChannel());
				}
				// Resetting the anchor makes each event apply only the change since the previous
				// one rather than since the press.
				_dragPoint = new NotePoint(e.getPoint());
			}
	    	repaint();
	    }

	    public void mouseReleased(MouseEvent e) {
			Note targetNote = getNoteAtPoint(e.getPoint());
			if (e.isPopupTrigger() && targetNote != null) {
				// some platforms trigger the popup on release
				showPopupMenu(targetNote, e);
				repaint();
				return;
			}
	    	if (e.getButton() != e.BUTTON1) {
				return;
			}

			if (_lassoSelection != null) {
				// The top edge maps to the highest note and the bottom edge to the lowest.
				int toNum = yToNoteNumber(_lassoSelection.y);
				int fromNum = yToNoteNumber(_lassoSelection.y + _lassoSelection.height);
				long startTick = xToTick(_lassoSelection.x);
				long endTick = xToTick(_lassoSelection.x + _lassoSelection.width);

				// A note must lie wholly inside both the tick span and the pitch span; matches are
				// added to the existing selection.
				for (Note note : _trackInfo.getNotes()) {
					if (note.getStartTick() >= startTick && note.getEndTick() <= endTick && note.getNumber() >= fromNum && note.getNumber() <= toNum) {
						// it is inside the lasso area
						note.setSelected(true);
						if (!_selectedNotes.contains(note)) {
							_selectedNotes.add(note);
						}
					}
				}
			} else if (_dragPoint != null && !_selectedNotes.isEmpty()) {
				// Changes made during the drag reach the player only here, as one update with one
				// history entry.
				YodiEnv.getSequencePlayer().updateNotes(_trackInfo, _selectedNotes);
				YodiEnv.getMidiYodi().saveSequenceHistory();
				_selectedNotes = _trackInfo.getSelectedNotes();
			}

			// Sent after every left release whether or not the selection changed.
			AppActionEvent ae = new AppActionEvent(AppActionEvent.NOTE_SELECTION_CHANGED, _trackInfo.getTrackIndex());
			YodiEnv.dispatchEvent(ae);

			_dragPoint = null;
			_lassoSelection = null;
			repaint();
	    }
	}

	private void clearNoteSelection() {
		// clear all current selected notes
		for  (Note note : _selectedNotes) {
			note.setSelected(false);
		}
		_selectedNotes.clear();
	}
	
	/**
	 * Each copy is shifted by the note's own duration, so a note at 480 to 960 is duplicated at
	 * 960 to 1440.
	 */
	private void duplicateSelectedNotes() {
		// duplicate each selected note right after itself
		ArrayList<Note> newNotes = new ArrayList<Note>(_selectedNotes.size());
		for (Note note : _selectedNotes) {
			Note newNote = new Note(note.getNumber(), note.getVelocity(), note.getStartTick() + note.getDuration(), note.getEndTick() + note.getDuration());
			newNotes.add(newNote);
		}
		
		newNotes = YodiEnv.getSequencePlayer().addNotes(_trackInfo, newNotes);
		YodiEnv.getMidiYodi().saveSequenceHistory();

		// select the newly created notes
		clearNoteSelection();
		for (Note note : newNotes) {
			selectNote(note, true);
		}
	}
	
	private void copyToClipBoard() {
		_clipBoard.clear();
		for (Note note : _selectedNotes) {
			_clipBoard.add(note);
		}
	}
	
	private void pasteFromClipBoard() {
		if (_clipBoard.size() == 0) {
			return;
		}
		ArrayList<Note> newNotes = new ArrayList<Note>(_clipBoard.size());
		// Seeds the minimum with the first entry, which is why an empty clipboard returns above.
		long firstNoteTick = _clipBoard.get(0).getStartTick();
		// find the first note
		for (Note note : _clipBoard) {
			if (note.getStartTick() < firstNoteTick) {
				firstNoteTick = note.getStartTick();
			}
		}

		// add all clipboard notes relative to the playhead
		long offset = YodiEnv.getSequencePlayer().getTickPosition() - firstNoteTick;
		for (Note note : _clipBoard) {
			Note newNote = new Note(note.getNumber(), note.getVelocity(), note.getStartTick() + offset);
			newNote.setEndTick(note.getEndTick() + offset);
			newNotes.add(newNote);
		}
		
		newNotes = YodiEnv.getSequencePlayer().addNotes(_trackInfo, newNotes);
		YodiEnv.getMidiYodi().saveSequenceHistory();

		// select the newly created notes
		clearNoteSelection();
		for (Note note : newNotes) {
			selectNote(note, true);
		}
	}
	
	/**
	 * One instance per bound command name; the name picks the branch in actionPerformed.
	 */
	class HotKeyAction extends AbstractAction {
		private String actionCommand;

		public HotKeyAction(String ac) {
			super();
			actionCommand = ac;
		}

		// handle the registered hot keys
		public void actionPerformed(ActionEvent e) {

			switch (actionCommand) {
				case "select_all":
					selectAllNotes();
					break;
					
				case "copy":
					copyToClipBoard();
					break;
					
				case "paste":
					pasteFromClipBoard();
					break;
					
				case "cut":
					// like COPY + DELETE
					copyToClipBoard();
					YodiEnv.getSequencePlayer().removeNotes(_trackInfo, _selectedNotes);
					_selectedNotes.clear();
					YodiEnv.getMidiYodi().saveSequenceHistory();
					break;
					
				case "duplicate":
					duplicateSelectedNotes();
					break;

				case "delete":
					// remove selected notes
					YodiEnv.getSequencePlayer().removeNotes(_trackInfo, _selectedNotes);
					_selectedNotes.clear();
			    	YodiEnv.getMidiYodi().saveSequenceHistory();
					break;
				}
			
			// Sent after every hot key, including copy, which leaves the selection unchanged.
			AppActionEvent ae = new AppActionEvent(AppActionEvent.NOTE_SELECTION_CHANGED, _trackInfo.getTrackIndex());
			YodiEnv.dispatchEvent(ae);
		}
	}
}
