/*
 * Shows the events of one MIDI track in a seven-column table and lets the user add, edit, remove
 * and jump to them. The table works on cloned copies of the track's events, so changes stay in
 * this window until "ok" hands the model's events to the sequence player and closes the frame. Add
 * and edit open an EventEditorDialog, which reports back through midiEventChanged; that method
 * inserts, updates or re-sorts rows in MidiEventModel, which keeps events in tick order with End
 * of Track last. Table selection drives button enabling through setSensitivity and plays a short
 * preview of a selected note-on. The constructor registers for app-wide tick-position and
 * note-selection events, and dispose unregisters them.
 */
package com.torralia.yodi;

import com.torralia.event.AppActionEvent;
import com.torralia.event.AppActionListener;
import com.torralia.event.EventChangeEvent;
import com.torralia.event.EventChangeListener;
import com.torralia.midi.Measure;
import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.SequenceInfo;
import com.torralia.midi.TrackInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.metal.MetalToggleButtonUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * - Presents a sequence midi events.<br>
 * - Listens to Midi Event Changes from the Event Editor.
 * 
 */
public class EventExaminer extends JFrame implements ActionListener, ListSelectionListener, EventChangeListener,
		AppActionListener {

	/**
	 * TITLE is a resource key that YodiEnv.getString resolves into the first part of the frame
	 * title.
	 */
	public static final String TITLE = "exw.title";
	public static final String ICON16 = "event_examiner16.png";
	public static final String ICON24 = "event_examiner24.png";
	public static final String HELP_PAGE = "event_examiner.html";

	private static final long serialVersionUID = 1L;

	/**
	 * Must equal the number of COL_ indexes below (0 to 6), since the model reports it as its
	 * column count.
	 */
	private static final int COLUMN_COUNT = 7;

	private static final int COL_TICK = 0;
	private static final int COL_BEAT = 1;
	private static final int COL_DURATION = 2;
	private static final int COL_CHANNEL = 3;
	private static final int COL_CATEGORY = 4;
	private static final int COL_TYPE = 5;
	private static final int COL_DATA = 6;

	/**
	 * The track being examined; its own events are only read here, and are replaced only when "ok"
	 * is pressed.
	 */
	private TrackInfo _trackInfo;
	private JTable _eventTbl;
	private MidiEventModel _eventModel;
	private JButton _editBtn;
	private JButton _removeBtn;
	private JButton _gotoBtn;
	/**
	 * Enabled only once the working copy differs from the track (a remove or an editor change);
	 * refresh disables it again.
	 */
	private JButton _okBtn;
	/**
	 * When selected, tick position changes from the player move the table selection to the
	 * matching row.
	 */
	private JToggleButton _autoScrollBtn;

	public EventExaminer(JFrame parent, TrackInfo ti) {
		_trackInfo = ti;

		setTitle(YodiEnv.getString(TITLE) + ": " + ti.toString());
		setIconImage(MidiYodi.getYodiIconImage());
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Cloning keeps edits out of the track until "ok", so "cancel" only has to dispose the
		// frame.
		_eventModel = new MidiEventModel(cloneEvents(_trackInfo.getTrack()));

		_eventTbl = new JTable(_eventModel);
		_eventTbl.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_eventTbl.setSelectionBackground(YodiEnv.getPreferences().getSelectionBg());
		_eventTbl.addMouseListener(new RowMouseListener());

		JScrollPane scp = new JScrollPane(_eventTbl);
		scp.setPreferredSize(new Dimension(750, 400));

		// These indexes are model column indexes; they match the column model here because nothing
		// has been reordered yet.
		setColumnSize(_eventTbl, COL_DURATION, 60);
		setColumnSize(_eventTbl, COL_BEAT, 80);
		setColumnSize(_eventTbl, COL_TICK, 60);
		setColumnSize(_eventTbl, COL_CHANNEL, 60);
		setColumnSize(_eventTbl, COL_CATEGORY, 120);
		setColumnSize(_eventTbl, COL_TYPE, 120);
		setColumnSize(_eventTbl, COL_DATA, 250);

		// Each column gets its own renderer, and every one formats the whole MidiEvent by column
		// index.
		setColumnRenderer(_eventTbl, COL_DURATION);
		setColumnRenderer(_eventTbl, COL_BEAT);
		setColumnRenderer(_eventTbl, COL_TICK);
		setColumnRenderer(_eventTbl, COL_CHANNEL);
		setColumnRenderer(_eventTbl, COL_CATEGORY);
		setColumnRenderer(_eventTbl, COL_TYPE);
		setColumnRenderer(_eventTbl, COL_DATA);

		Box btnPnl = new Box(BoxLayout.X_AXIS);
		btnPnl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JButton btn = new JButton(YodiEnv.getIcon("message_add24.png"));
		btn.setActionCommand("add");
		btn.setToolTipText(YodiEnv.getString("exw.tp.add_event"));
		btn.addActionListener(this);
		btnPnl.add(btn);

		btnPnl.add(Box.createHorizontalStrut(5));
		btn = new JButton(YodiEnv.getIcon("message_edit24.png"));
		btn.setActionCommand("edit");
		btn.setToolTipText(YodiEnv.getString("exw.tp.edit_event"));
		btn.addActionListener(this);
		btnPnl.add(btn);
		_editBtn = btn;

		btnPnl.add(Box.createHorizontalStrut(5));
		btn = new JButton(YodiEnv.getIcon("message_delete24.png"));
		btn.setActionCommand("remove");
		btn.setToolTipText(YodiEnv.getString("exw.tp.remove_event"));
		btn.addActionListener(this);
		btnPnl.add(btn);
		_removeBtn = btn;

		btnPnl.add(Box.createHorizontalStrut(5));
		btn = new JButton(YodiEnv.getIcon("navigate_close24.png"));
		btn.setActionCommand("goto");
		btn.setToolTipText(YodiEnv.getString("exw.tp.goto_event"));
		btn.addActionListener(this);
		btnPnl.add(btn);
		_gotoBtn = btn;

		//
		// Replace new metal toggle button selected color to this frame background
		//
		MetalToggleButtonUI ui = new MetalToggleButtonUI() {
			@Override
			protected Color getSelectColor() {
				// Replace default select color of MetalToggleButton to our background color
				return EventExaminer.this.getBackground();
			}
		};

		btnPnl.add(Box.createHorizontalStrut(5));
		// Starts unselected, so auto-scroll is off until the user toggles it; the selected icon
		// shows the on state.
		JToggleButton tBtn = new JToggleButton(YodiEnv.getIcon("auto_scroll_off24.png"), false);
		tBtn.setSelectedIcon(YodiEnv.getIcon("auto_scroll_on24.png"));
		tBtn.setMargin(new Insets(1, 1, 1, 1));
		tBtn.setActionCommand("autoscroll");
		tBtn.addActionListener(this);
		tBtn.setToolTipText(YodiEnv.getString("mnw.tp.playback_scroll"));
		tBtn.setUI(ui);
		btnPnl.add(tBtn);
		_autoScrollBtn = tBtn;

		btnPnl.add(Box.createHorizontalGlue());
		btn = new JButton(YodiEnv.getString("exw.update"), YodiEnv.getIcon("exchange24.png"));
		btn.setActionCommand("ok");
		btn.addActionListener(this);
		// Disabled at start because the working copy still equals the track.
		btn.setEnabled(false);
		btnPnl.add(btn);
		_okBtn = btn;

		btnPnl.add(Box.createHorizontalStrut(5));
		btn = new JButton(YodiEnv.getString("gen.cancel"), YodiEnv.getIcon("delete24.png"));
		btn.setActionCommand("cancel");
		btn.addActionListener(this);
		btnPnl.add(btn);

		JPanel workPnl = new JPanel(new BorderLayout());
		workPnl.add(scp, BorderLayout.CENTER);
		workPnl.add(btnPnl, BorderLayout.SOUTH);
		setContentPane(workPnl);

		pack();
		// With no row selected yet, this leaves edit, remove and goto disabled.
		setSensitivity();
		registerActionKeys();

		// Added after setup so building the table fires no valueChanged and plays no note.
		_eventTbl.getSelectionModel().addListSelectionListener(this);

		// These registrations are undone in dispose; a frame that skipped it would keep receiving
		// app events.
		YodiEnv.addEventListener(this, AppActionEvent.NOTE_SELECTION_CHANGED);
		YodiEnv.addEventListener(this, AppActionEvent.SEQ_TICK_POS_CHANGED);
	}

	private void registerActionKeys() {
		JPanel pnl = ((JPanel) getContentPane());

		// WHEN_IN_FOCUSED_WINDOW makes the key work whichever child of the frame has focus.
		InputMap inputMap = pnl.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = pnl.getActionMap();

		// The menu shortcut key plus W closes the frame as its close button does.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask()), "close");
		actionMap.put("close", new HotKeyAction("close"));
	}

	//
	// HotKey Action Class for key mapping of all hot keys
	//
	class HotKeyAction extends AbstractAction {
		private String actionCommand = null;

		public HotKeyAction(String ac) {
			actionCommand = ac;
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// Only "close" is handled; any other command does nothing. dispose here is this
			// frame's override, so listeners are removed too.
			switch (actionCommand) {
			case "close":
				// Using ctrl_W the user wants to close frame
				dispose();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Recomputes button states each time the frame is shown or hidden.
	 */
	@Override
	public void setVisible(boolean vis) {
		super.setVisible(vis);
		setSensitivity();
	}

	private void setColumnSize(JTable table, int col, int size) {
		TableColumn tc = table.getColumnModel().getColumn(col);
		tc.setPreferredWidth(size);
	}

	private void setColumnRenderer(JTable table, int col) {
		TableColumn tc = table.getColumnModel().getColumn(col);
		tc.setCellRenderer(new MessageCellRenderer());
	}

	/**
	 * - Clone midi events and return list.<br>
	 * - The list to be returned is the refresh of MidiEvent model.
	 */
	public Vector<MidiEvent> cloneEvents(Track orgTrack) {
		// Builds a new MidiEvent per track event with a cloned message and the same tick, in track
		// order, so the model's list can change without touching the track's own events.
		Vector<MidiEvent> list = new Vector<MidiEvent>();

		for (int j = 0; j < orgTrack.size(); j++) {
			MidiEvent newEvent;
			MidiEvent orgEvent = orgTrack.get(j);

			newEvent = new MidiEvent((MidiMessage) orgEvent.getMessage().clone(), orgEvent.getTick());
			list.add(newEvent);
		}
		return list;
	}

	public TrackInfo getTrackInfo() {
		return _trackInfo;
	}

	/**
	 * Drops any pending edits: the working copy is rebuilt from the track and "ok" is disabled.
	 */
	public void refresh() {
		_okBtn.setEnabled(false);
		_eventModel.refresh(cloneEvents(_trackInfo.getTrack()));
	}

	/**
	 * Selects the last track event whose tick is at or before the given tick. Example: ticks 0,
	 * 480, 960 and tick 500 stop the loop at idx 2 (960 > 500), stepping back to row 1; tick 1000
	 * runs idx to 3, which becomes 2. It walks the track's events, not the model.
	 */
	public void selectPosition(long tick) {
		int idx = 0;

		Track track = _trackInfo.getTrack();

		int size = track.size();
		for (idx = 0; idx < size; idx++) {
			if (track.get(idx).getTick() > tick) {
				// Set the previous event as selected one
				idx--;
				break;
			}
		}
		// A tick at or past the last event leaves idx at size, so the last event is taken.
		if (idx == size) {
			idx = size - 1;
		}

		_eventTbl.getSelectionModel().setSelectionInterval(idx, idx);
	}

	/**
	 * Enables all three buttons, then disables by case: no selection turns all off, several rows
	 * leave only remove, and a single End of Track leaves only goto.
	 */
	private void setSensitivity() {
		int[] rows = _eventTbl.getSelectedRows();

		_gotoBtn.setEnabled(true);
		_editBtn.setEnabled(true);
		_removeBtn.setEnabled(true);

		if (rows == null || rows.length == 0) {
			_editBtn.setEnabled(false);
			_removeBtn.setEnabled(false);
			_gotoBtn.setEnabled(false);
			return;
		}

		if (rows.length > 1) {
			// Multi selection
			_editBtn.setEnabled(false);
			_gotoBtn.setEnabled(false);
			return;
		}

		// Single selection
		MidiMessage mm = _eventModel.getMidiEvent(rows[0]).getMessage();
		// End of Track cannot be edited or removed, but
		// goto stays enabled.
		if (MetaMessageUtils.isEndOfTrack(mm)) {
			_editBtn.setEnabled(false);
			_removeBtn.setEnabled(false);
		}
	}

	/**
	 * With no selection the editor opens at tick 0 without an event; otherwise it gets the
	 * selected event plus its row, or -1 in add mode. Its changes return through midiEventChanged.
	 */
	private void showEditor(boolean addMode) {
		EventEditorDialog midiEditor;
		int row = _eventTbl.getSelectedRow();

		if (row == -1) {
			midiEditor = new EventEditorDialog(this, _trackInfo, 0L);
		} else {
			midiEditor = new EventEditorDialog(this, _trackInfo, _eventModel.getMidiEvent(row), addMode ? -1 : row);
		}
		midiEditor.setChangeEventListener(this);
		midiEditor.setVisible(true);
	}

	/**
	 * Removes this frame from YodiEnv's listeners before the window is released.
	 */
	@Override
	public void dispose() {
		YodiEnv.removeEventListener(this);
		super.dispose();
	}

	/**
	 * Dispatches on the action command strings set on the buttons in the constructor.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		String action = event.getActionCommand();

		if (action.equals("ok")) {
			// Writes the model's events to the track through the sequence player and saves the
			// sequence history, both before the frame is disposed.
			YodiEnv.getSequencePlayer().setTrackEvents(_trackInfo, _eventModel.getMidiEvents());
			YodiEnv.getMidiYodi().saveSequenceHistory();
			dispose();
		} else if (action.equals("cancel")) {
			dispose();
		} else if (action.equals("add")) {
			showEditor(true);
		} else if (action.equals("edit")) {
			showEditor(false);
		} else if (action.equals("goto")) {
			int row = _eventTbl.getSelectedRow();

			if (row == -1) {
				return;
			}

			MidiEvent me = _eventModel.getMidiEvent(row);
			// Moves the player's position to the selected event's tick; the sequence itself is
			// unchanged.
			YodiEnv.getSequencePlayer().setTickPosition(me.getTick());
		} else if (action.equals("remove")) {
			// getSelectedRows returns the rows in ascending order, which removeRows needs to shift
			// its indexes correctly.
			int[] rows = _eventTbl.getSelectedRows();

			if (rows == null) {
				return;
			}

			_okBtn.setEnabled(true);
			((MidiEventModel) _eventTbl.getModel()).removeRows(rows);

			// Reselects the row at the first removed index so the next remaining event stays
			// selected. Example: removing rows 2 and 3 of five leaves three rows; 3 > 2, so row 2,
			// formerly row 4, is selected.
			if (_eventTbl.getRowCount() > rows[0]) {
				_eventTbl.setRowSelectionInterval(rows[0], rows[0]);
			}
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Skips intermediate events while a drag selection is still changing, so the preview note
		// plays once.
		if (event.getValueIsAdjusting()) {
			return;
		}

		setSensitivity();

		int[] rows = _eventTbl.getSelectedRows();

		if (rows == null || rows.length == 0) {
			return;
		}

		if (rows.length == 1) {
			MidiMessage msg = _eventModel.getMidiMessage(rows[0]);
			// Generate the note on when selecting a note on
			if (msg instanceof javax.sound.midi.ShortMessage) {
				ShortMessage orgSm = (ShortMessage) msg;
				// A note-on with velocity 0 acts as a note-off, so only a sounding note-on is
				// previewed, at fixed velocity 100 with an immediate note-off on the same channel
				// and key.
				if (orgSm.getCommand() == ShortMessage.NOTE_ON && orgSm.getData2() > 0) {
					try {
						ShortMessage org = (ShortMessage) msg;
						ShortMessage sm = new ShortMessage();
						sm.setMessage(ShortMessage.NOTE_ON, org.getChannel(), org.getData1(), 100);
						YodiEnv.getSequencePlayer().sendMidiMessage(sm);
						sm.setMessage(ShortMessage.NOTE_OFF, org.getChannel(), org.getData1(), 0);
						YodiEnv.getSequencePlayer().sendMidiMessage(sm);
					} catch (InvalidMidiDataException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	//
	// Event changed from Event Editor
	//
	@Override
	public void midiEventChanged(EventChangeEvent eve) {
		// New events are inserted by tick; an edit at the same tick replaces its row in place; an
		// edit that moves the tick removes the old row first, while the reported index still
		// points to it, and then reinserts to keep tick order.
		if (eve.isNewEvent() == true) {
			// A new event is added
			_eventModel.addEvent(eve.getEvent());
		} else {
			// Check if tick of event has been changed
			if (eve.getOriginalEvent().getTick() == eve.getEvent().getTick()) {
				// Tick did not changed, just update the same value on table row
				_eventModel.updateEvent(eve.getEventIndex(), eve.getEvent());
			} else {
				// Tick changed. Midi Events has to be sorted on Ticks
				// First delete the original event
				_eventModel.removeRow(eve.getEventIndex());

				// Now adds the new event on Model to update the view
				_eventModel.addEvent(eve.getEvent());
			}
		}
		// Any editor change makes the working copy differ from the track, so "ok" becomes
		// available.
		_okBtn.setEnabled(true);
	}

	//
	// Event came from Yodi Window
	//
	@Override
	public void actionPerformed(AppActionEvent e) {

		switch (e.getType()) {
		case AppActionEvent.SEQ_TICK_POS_CHANGED:
			if (_autoScrollBtn.isSelected()) {
				// Row of the event at this tick, or of the last event before it, in the working
				// copy.
				int row = _eventModel.getRowAtTick(e.getValue());
				_eventTbl.getSelectionModel().setSelectionInterval(row, row);
				_eventTbl.scrollRectToVisible(new Rectangle(_eventTbl.getCellRect(row, 0, true)));
			}
			break;

		case AppActionEvent.NOTE_SELECTION_CHANGED:
			// Event from YodiWindow
			// Check if track index is not the same of this examiner
			if (e.getTrackIndex() != getTrackInfo().getTrackIndex()) {
				// Not the same track, do not refresh tracks
				return;
			}
			// Only events for this examiner's track get here; refresh replaces the working copy,
			// so unsaved edits in this window are dropped.
			refresh();
			break;

		default:
			break;
		}
	}

	private class RowMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent event) {

			// Uses the current selection as the row to edit, and skips End of Track as
			// setSensitivity does for the edit button.
			if (event.getClickCount() == 2) {
				// User double-clicked, edit event
				int row = _eventTbl.getSelectedRow();
				MidiMessage mm = _eventModel.getMidiEvent(row).getMessage();
				if (MetaMessageUtils.isEndOfTrack(mm)) {
					// EOT is not editable
					return;
				}

				showEditor(false);
			}
		}
	}

	/**
	 * Working copy of the track's events, kept in tick order with End of Track last by addEvent.
	 * Every cell value is the whole MidiEvent, and the renderer picks the text for each column.
	 */
	public class MidiEventModel extends AbstractTableModel {

		// implements java.io.Serializable
		private static final long serialVersionUID = 1L;
		private Vector<MidiEvent> _events;

		public MidiEventModel(Vector<MidiEvent> events) {
			_events = events;
		}

		/**
		 * Replaces the list and tells the table everything changed, so selection and row count are
		 * rebuilt.
		 */
		public void refresh(Vector<MidiEvent> events) {
			_events = events;
			fireTableDataChanged();
		}

		/**
		 * Returns the first row whose tick equals the given tick, else the row before the first
		 * later event, else the last row. Example: ticks 0, 480, 960 give 480 -> 1, 500 -> 1, 2000
		 * -> 2.
		 */
		public int getRowAtTick(long tick) {
			int row = 0;
			for (MidiEvent event : _events) {
				if (event.getTick() == tick) {
					return row;
				}

				if (event.getTick() > tick) {
					// This event is greater than processed event, return previous one
					return row - 1;
				}
				row++;
			}

			// The tick did not reach any event, return last one
			return _events.size() - 1;
		}

		/**
		 * Inserts before the first event whose tick is greater or equal, so a new event goes ahead
		 * of existing ones at the same tick. Example: ticks 0, 480, 960 (EOT) and a new tick 480
		 * give idx 1; a new tick 1200 reaches the end, so EOT moves to 1200 and the event goes in
		 * at idx 2.
		 */
		public void addEvent(MidiEvent event) {
			int idx = _events.size();

			for (int i = 0; i < _events.size(); i++) {
				if (event.getTick() <= _events.get(i).getTick()) {
					idx = i;
					break;
				}
			}

			//
			// Check if event should be added at last position
			//
			if (idx == _events.size() && idx > 0 && MetaMessageUtils.isEndOfTrack(_events.get(idx - 1).getMessage())) {
				// Keep EOT at the last position by moving its tick to the new event's tick
				_events.get(idx - 1).setTick(event.getTick());

				// Insert before the last event
				idx--;
			}

			// Add the event tick at idx position
			_events.add(idx, event);
			fireTableRowsInserted(idx, idx);
		}

		/**
		 * Replaces the row in place without re-sorting; callers use it only when the tick is
		 * unchanged.
		 */
		public void updateEvent(int idx, MidiEvent event) {
			_events.set(idx, event);
			fireTableRowsUpdated(idx, idx);
		}

		public void removeRow(int row) {
			_events.remove(row);
			fireTableRowsDeleted(row, row);
		}

		/**
		 * Rows must be ascending: each earlier removal shifts later rows down by one. Example:
		 * rows {1, 3} remove index 1, then 3 - 1 = 2, the original row 3. The single delete notice
		 * spans from the first to the last removed row.
		 */
		public void removeRows(int[] rows) {

			// subtract i to keep index correct after removing
			for (int i = 0; i < rows.length; i++) {
				_events.remove(rows[i] - i);
			}
			fireTableRowsDeleted(rows[0], rows[rows.length - 1]);
		}

		public MidiEvent getMidiEvent(int row) {
			return _events.get(row);
		}

		/**
		 * Array of the current events in table order; "ok" passes this to the sequence player.
		 */
		public MidiEvent[] getMidiEvents() {
			return _events.toArray(new MidiEvent[0]);
		}

		public MidiMessage getMidiMessage(int row) {
			MidiEvent me = _events.get(row);
			return me.getMessage();
		}

		@Override
		public int getRowCount() {
			return _events.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMN_COUNT;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case COL_TICK:
				return YodiEnv.getString("exw.tick");
			case COL_BEAT:
				return YodiEnv.getString("exw.beat");
			case COL_DURATION:
				return YodiEnv.getString("exw.time");
			case COL_CHANNEL:
				return YodiEnv.getString("exw.channel");
			case COL_CATEGORY:
				return YodiEnv.getString("exw.category");
			case COL_TYPE:
				return YodiEnv.getString("exw.type");
			case COL_DATA:
				return YodiEnv.getString("exw.data");
			default:
				return "Column Error";
			}
		}

		/**
		 * Returns the event for every column; text per column comes from MessageCellRenderer.
		 */
		@Override
		public Object getValueAt(int row, int col) {
			return getMidiEvent(row);
		}
	}

	//
	// Renderer used for displaying MIDI messages on table
	//
	private class MessageCellRenderer extends DefaultTableCellRenderer {

		// implements java.io.Serializable
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {
			// The superclass sets selection colors, font and border; text and foreground are then
			// replaced per column.
			JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			MidiEvent me = (MidiEvent) value;
			MidiMessage mm = me.getMessage();

			lbl.setText(getLabelValue(col, me));
			lbl.setForeground(getForegroundValue(mm));

			// Can also set Alignment
			switch (col) {
			case COL_BEAT:
			case COL_TICK:
			case COL_DURATION:
			case COL_CHANNEL:
				setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			default:
				setHorizontalAlignment(SwingConstants.LEFT);
			}
			return lbl;
		}

		/**
		 * Formats one column of an event; timing columns ask the player's current SequenceInfo,
		 * and an unknown column gives null.
		 */
		private String getLabelValue(int col, MidiEvent me) {
			MidiMessage mm = me.getMessage();
			SequenceInfo seqInfo = YodiEnv.getSequencePlayer().getSequenceInfo();

			switch (col) {
			case COL_TICK:
				return new Long(me.getTick()).toString();

			case COL_DURATION:
				return MidiUtils.durationToString(seqInfo.getDurationAtTick(me.getTick()));

			case COL_BEAT:
				Measure measure = seqInfo.getMeasureAtTick(me.getTick());
				int beat = measure.getBeatAtTick(me.getTick());
				// Beat windows start relative to their measure, so the measure's start is added.
				// Example: measure index 1 starting at 1920, beat 1 starting 480 into it, tick
				// 2450: start 2400, shown "2:2:050".
				long beatStartTick = measure.getMeasureWindow().getStartTick() + measure.getBeatWindows()[beat].getStartTick();
				return (measure.getMeasureIndex() + 1) + ":" + (beat + 1) + ":"
						+ String.format("%03d", me.getTick() - beatStartTick);

			case COL_CHANNEL:
				if (mm instanceof ShortMessage) {
					// Channels are stored 0 to 15 and shown 1 to 16; non-short messages have no
					// channel and show empty.
					return Integer.toString(((ShortMessage) mm).getChannel() + 1);
				} else {
					return "";
				}

			case COL_CATEGORY:
				return MidiUtils.getCategoryName(mm);

			case COL_TYPE:
				return MidiUtils.getTypeName(mm);

			case COL_DATA:
				return MidiUtils.getDataString(mm);
			}

			return null;
		}

		/**
		 * Colors by category first; anything not meta, sysex or system is cast to ShortMessage and
		 * colored by command. A note-on with velocity 0 shows pink like a note-off.
		 */
		private Color getForegroundValue(MidiMessage msg) {

			switch (MidiUtils.getCategory(msg)) {
			case MidiUtils.CATEGORY_META:
				return new Color(0, 102, 51);

			case MidiUtils.CATEGORY_SYSEX:
			case MidiUtils.CATEGORY_SYSTEM_COMMON:
			case MidiUtils.CATEGORY_SYSTEM_REAL_TIME:
				return Color.orange.darker();

			default:
				ShortMessage sm = (ShortMessage) msg;
				int command = sm.getCommand();

				switch (command) {
				case ShortMessage.NOTE_ON:
					if (sm.getData2() > 0) {
						return Color.red;
					} else {
						return Color.pink;
					}

				case ShortMessage.NOTE_OFF:
					return Color.pink;

				case ShortMessage.PROGRAM_CHANGE:
					return Color.BLUE;

				case ShortMessage.CONTROL_CHANGE:
					return new Color(102, 0, 102);

				default:
					return Color.cyan.darker();
				}
			}
		}
	}
}
