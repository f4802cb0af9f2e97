/*
 * Shows a loaded MIDI sequence as aligned rows inside one scroll pane: a measure ruler as the
 * column header, a playback-position label in the upper-left corner, and optional meta-event lanes
 * followed by one lane per track. Row labels and track control panels go in the row header, and
 * the drawers go in the viewport. showSequence rebuilds all of this from the sequence player's
 * info and subscribes to tick and tempo events, which keep the label current and auto-scroll the
 * view. Track selection lives in the NotesDrawer selected flags, and the popup menu and mouse
 * listeners read it to open examiner windows, edit, transpose or save tracks. Examiner windows are
 * kept in three lists and dropped when they close.
 */
package com.torralia.yodi;

import com.torralia.event.AppActionEvent;
import com.torralia.event.AppActionListener;
import com.torralia.event.EventChangeEvent;
import com.torralia.event.EventChangeListener;
import com.torralia.midi.Measure;
import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.SequencePlayer;
import com.torralia.midi.SequenceRange;
import com.torralia.midi.TrackInfo;
import com.torralia.misc.GUIUtils;
import com.torralia.misc.GradientPanel;
import com.torralia.yodi.drawer.MetaEventDrawer;
import com.torralia.yodi.drawer.NotesDrawer;
import com.torralia.yodi.drawer.SequenceDrawer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.sound.midi.Sequence;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Acts as listener in three roles: Swing menu commands from the popup, application-wide
 * AppActionEvents from YodiEnv, and event-change callbacks from the event editor dialog.
 */
public class TracksPanel extends JPanel implements ActionListener, AppActionListener, EventChangeListener
{
	private static final long serialVersionUID = 1L;
	public static final int TRACK_INFO_WIDTH = 200;
	/**
	 * Row height for tracks that have a channel: 88 pixels when MidiYodi.MAC_OS_X is set,
	 * otherwise 80.
	 */
	public static final int NOTE_TRACK_HEIGHT = MidiYodi.MAC_OS_X ? 88 : 80;
	/**
	 * Row height for meta lanes and for tracks whose channel is negative.
	 */
	public static final int EMPTY_TRACK_HEIGHT = 20;

	private JScrollPane _scrollPane;
	private JLabel _tickPosLbl;
	/**
	 * The right-hand panel holding all drawers. Its location is the negated scroll offset, and
	 * adjustViewportView, showTrack and scrollPage derive the visible region from it, so they need
	 * showSequence to have run first.
	 */
	private JComponent _viewportView;
	/**
	 * Ruler drawer whose width adjustViewportView treats as the pixel width of the whole sequence.
	 */
	private SequenceDrawer _measureDrawer;
	/**
	 * One drawer per track, where drawer i is built for track i. It is null until the first
	 * showSequence, and the selection state of tracks is stored in these drawers.
	 */
	private NotesDrawer _noteDrawers[];
	private MetaEventDrawer[] _metaDrawers;

	/**
	 * Open examiner windows of each kind. The open methods reuse an entry whose TrackInfo is
	 * equal, and TrackWindowListener removes an entry when its window closes.
	 */
	private Vector<EventExaminer> _eventExaminers = new Vector<EventExaminer>();
	private Vector<KeyboardExaminer> _keyExaminers = new Vector<KeyboardExaminer>();
	private Vector<ScoreExaminer> _scoreExaminers = new Vector<ScoreExaminer>();

	/**
	 * Read by setTickMark during playback, and handed to keyboard and score examiners when they
	 * are opened.
	 */
	private boolean _autoScroll = true;
	private JPopupMenu _popupMenu;
	/**
	 * Recreated on each showSequence, so its start and stop ticks reset along with the ruler.
	 */
	private BeatMouseListener _beatListener;

	/**
	 * Kept so that setSensitivity can enable or disable these items before the popup is shown.
	 */
	private JMenuItem _changeChannelBtn;
	private JMenuItem _transposeUpBtn;
	private JMenuItem _transposeDownBtn;
	private JMenuItem _copyTrackBtn;

	/**
	 * Starts with only the welcome label in the scroll pane, until showSequence replaces it. Each
	 * popup item carries an action command that actionPerformed dispatches on, with this panel as
	 * the listener.
	 */
	public TracksPanel()
	{
		setLayout(new BorderLayout());
		_scrollPane = new JScrollPane();
		// Both scroll bars move 10 pixels per arrow step.
		_scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
		_scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		add(_scrollPane, BorderLayout.CENTER);
		_scrollPane.setViewportView(createWelcomeLabel());

		_popupMenu = new JPopupMenu();
		JMenuItem mi = new JMenuItem(YodiEnv.getString("exw.title") + "...", YodiEnv.getIcon("event_examiner16.png"));
		mi.setActionCommand("showee");
		mi.addActionListener(this);
		_popupMenu.add(mi);

		mi = new JMenuItem(YodiEnv.getString("kxw.title") + "...", YodiEnv.getIcon("keyboard16.png"));
		mi.setActionCommand("showke");
		mi.addActionListener(this);
		_popupMenu.add(mi);

		mi = new JMenuItem(YodiEnv.getString("sxw.title") + "...", YodiEnv.getIcon("score16.png"));
		mi.setActionCommand("showse");
		mi.addActionListener(this);
		_popupMenu.add(mi);

		_popupMenu.addSeparator();
		mi = new JMenuItem(YodiEnv.getString("mnw.add_event") + "...", YodiEnv.getIcon("message_add16.png"));
		mi.setActionCommand("add_event");
		mi.addActionListener(this);
		_popupMenu.add(mi);

		mi = new JMenuItem(YodiEnv.getString("ccw.title") + "...", YodiEnv.getIcon("change_channel16.png"));
		mi.setActionCommand("change_channel");
		mi.addActionListener(this);
		_popupMenu.add(mi);
		_changeChannelBtn = mi;

		_popupMenu.addSeparator();
		mi = new JMenuItem(YodiEnv.getString("mnw.edit_track_name") + "...", YodiEnv.getIcon("edit16.png"));
		mi.setActionCommand("edit_track_name");
		mi.addActionListener(this);
		_popupMenu.add(mi);
		
		mi = new JMenuItem(YodiEnv.getString("mnw.track_add"), YodiEnv.getIcon("track_add16.png"));
		mi.setActionCommand("track_add");
		mi.addActionListener(this);
		_popupMenu.add(mi);
		
		mi = new JMenuItem(YodiEnv.getString("mnw.track_remove") + "...", YodiEnv.getIcon("track_remove16.png"));
		mi.setActionCommand("track_remove");
		mi.addActionListener(this);
		_popupMenu.add(mi);
		
		mi = new JMenuItem(YodiEnv.getString("mnw.track_copy"), YodiEnv.getIcon("track_copy16.png"));
		mi.setActionCommand("track_copy");
		mi.addActionListener(this);
		_popupMenu.add(mi);
		_copyTrackBtn = mi;
		
		mi = new JMenuItem(YodiEnv.getString("mnw.save_track") + "...", YodiEnv.getIcon("saveas16.png"));
		mi.setActionCommand("saveTrack");
		mi.addActionListener(this);
		_popupMenu.add(mi);

		_popupMenu.addSeparator();
		mi = new JMenuItem(YodiEnv.getString("mnw.transpose.8va.up") + "...", YodiEnv.getIcon("arrow_up16.png"));
		mi.setActionCommand("transpose_track_up");
		mi.addActionListener(this);
		_popupMenu.add(mi);
		_transposeUpBtn = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.transpose.8va.down") + "...", YodiEnv.getIcon("arrow_down16.png"));
		mi.setActionCommand("transpose_track_down");
		mi.addActionListener(this);
		_popupMenu.add(mi);
		_transposeDownBtn = mi;
	}

	/**
	 * Enables popup items from the first selected track only. Change channel needs channel events,
	 * transpose needs notes, and copy needs a track index above 0. With no selection, all four
	 * items are disabled.
	 */
	private void setSensitivity()
	{
		boolean hasChannelEvents = false;
		boolean hasNotes = false;
		boolean oneTrackSelected = false;
		ArrayList<TrackInfo> tracks = getSelectedTracks();
		if(!tracks.isEmpty())
		{
			hasChannelEvents = tracks.get(0).getChannelCount() > 0;
			hasNotes = tracks.get(0).hasNotes();
			oneTrackSelected = (tracks.get(0).getTrackIndex() > 0);
		}
		
		_changeChannelBtn.setEnabled(hasChannelEvents);
		_copyTrackBtn.setEnabled(oneTrackSelected);
		_transposeDownBtn.setEnabled(hasNotes);
		_transposeUpBtn.setEnabled(hasNotes);
	}

	/**
	 * Placeholder view shown before any sequence is displayed, with the text centred below the
	 * icon.
	 */
	private JLabel createWelcomeLabel()
	{
		JLabel lbl = new JLabel(YodiEnv.getString("mnw.welcome_to") + " " + "MidiYodi" + " " + "2021.1.1 (Halsteren)", YodiEnv.getIcon("Yodi256x256.png"), SwingConstants.CENTER);
		lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
		lbl.setHorizontalTextPosition(SwingConstants.CENTER);
		lbl.setFont(new Font("Verdana", Font.BOLD, 16));
		return lbl;
	}

	/**
	 * Rebuilds the whole view from the current sequence info. When the track count changed, every
	 * examiner window is closed. Otherwise keyboard and score examiners are rebound by index to
	 * fresh TrackInfo objects. The column header, corner, row header and viewport are then
	 * replaced, so earlier drawers and selections are discarded.
	 */
	public void showSequence(boolean numTracksChanged)
	{
		if(numTracksChanged)
			closeTrackWindows();
		else
			updateTrackWindows();

		JPanel beatPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		beatPnl.setBorder(null);

		// Adds the same listener for clicks and drags, so a press-then-drag on the ruler can build
		// a selection range.
		_beatListener = new BeatMouseListener();
		_measureDrawer = new SequenceDrawer(30);
		_measureDrawer.setBackground(YodiEnv.getPreferences().getBeatBg());
		_measureDrawer.setForeground(YodiEnv.getPreferences().getBeatFg());
		_measureDrawer.setDrawMeasureGrid(true);
		_measureDrawer.setDrawMeasureNumber(true);
		_measureDrawer.setDrawBeatGrid(1);
		_measureDrawer.setBorder(new EmptyBorder(2, 2, 2, 2));
		_measureDrawer.addMouseListener(_beatListener);
		_measureDrawer.addMouseMotionListener(_beatListener);
		beatPnl.add(_measureDrawer);
		_scrollPane.setColumnHeaderView(beatPnl);

		// Initial text before the first tick event arrives.
		_tickPosLbl = new JLabel("0:00 (0)");
		GradientPanel tickPosPnl = new GradientPanel(new FlowLayout(FlowLayout.LEFT));
		tickPosPnl.setGradientColors(Color.WHITE, YodiEnv.getPreferences().getBeatBg());
		tickPosPnl.setGradientOffsets(100, GradientPanel.PANEL_HEIGHT, 0, 0);
		tickPosPnl.add(_tickPosLbl);
		_scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, tickPosPnl);

		JPanel leftPnl = new JPanel(new GridBagLayout());
		JPanel rightPnl = new JPanel(new GridBagLayout());

		// Meta lanes take the first grid rows, and the returned count is the first free row for
		// the track lanes.
		int gridy = addMetaTracks(leftPnl, rightPnl);
		addSequenceTracks(leftPnl, rightPnl, gridy++);
		// Must be set before any tick event reaches adjustViewportView, which reads its location.
		_viewportView = rightPnl;
		_scrollPane.setViewportView(rightPnl);
		_scrollPane.setRowHeaderView(leftPnl);
		rightPnl.repaint();

		YodiEnv.addEventListener(this, AppActionEvent.SEQ_TICK_POS_CHANGED);
		YodiEnv.addEventListener(this, AppActionEvent.SEQ_TEMPO_CHANGED);
	}

	/**
	 * Puts one separator in each panel at the same grid row, which keeps the row header and the
	 * view aligned. adjustLast gives that row the leftover vertical space.
	 */
	private void addTrackSeparator(JPanel leftPnl, JPanel rightPnl, int gridy, boolean adjustLast)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = gridy;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		if(adjustLast)
			gbc.weighty = 1.0;

		JSeparator sep = new JSeparator();
		leftPnl.add(sep, gbc);
		sep = new JSeparator();
		rightPnl.add(sep, gbc);
	}

	/**
	 * Adds meta lanes in a fixed order (marker, time signature, key signature, tempo, lyrics,
	 * text), each enabled by its preference flag. It returns how many were added, which is also
	 * the next grid row. For example, with only tempo and lyrics shown, they take rows 0 and 1,
	 * and the method returns 2.
	 */
	private int addMetaTracks(JPanel leftPnl, JPanel rightPnl)
	{
		int gridy = 0;
		ArrayList<MetaEventDrawer> al = new ArrayList<MetaEventDrawer>();
		YodiPreferences prefs = YodiEnv.getPreferences();
		// Each preference flag enables one meta event lane (the type is the MIDI meta message type)
		if(prefs.showMetaInfo("Main", YodiPreferences.META_MARKER_FLAG))
			al.add(addMetaTrack(MetaMessageUtils.MARKER_TEXT, leftPnl, rightPnl, gridy++));
		if(prefs.showMetaInfo("Main", YodiPreferences.META_TIME_SIGNATURE_FLAG))
			al.add(addMetaTrack(MetaMessageUtils.TIME_SIGNATURE, leftPnl, rightPnl, gridy++));
		if(prefs.showMetaInfo("Main", YodiPreferences.META_KEY_SIGNATURE_FLAG))
			al.add(addMetaTrack(MetaMessageUtils.KEY_SIGNATURE, leftPnl, rightPnl, gridy++));
		if(prefs.showMetaInfo("Main", YodiPreferences.META_TEMPO_FLAG))
			al.add(addMetaTrack(MetaMessageUtils.TEMPO, leftPnl, rightPnl, gridy++));
		if(prefs.showMetaInfo("Main", YodiPreferences.META_LYRICS_FLAG))
			al.add(addMetaTrack(MetaMessageUtils.LYRIC_TEXT, leftPnl, rightPnl, gridy++));
		if(prefs.showMetaInfo("Main", YodiPreferences.META_TEXT_FLAG))
			al.add(addMetaTrack(MetaMessageUtils.TEXT, leftPnl, rightPnl, gridy++));

		_metaDrawers = al.toArray(new MetaEventDrawer[0]);
		return gridy;
	}

	/**
	 * Builds one meta lane and its gradient label, and adds them to the two panels at the same
	 * grid row. For type 5, the MIDI lyric meta type, the lane is bound to the sequence's lyrics
	 * track. When that index is -1, the lane stays on track 0 and gets no karaoke listener.
	 */
	private MetaEventDrawer addMetaTrack(int type, JPanel leftPnl, JPanel rightPnl, int gridy)
	{
		boolean isLyrics = false;
		int trackIdx = 0;
		if(type == 5)
		{
			int idx = YodiEnv.getSequencePlayer().getSequenceInfo().getLyricsTrackIndex();
			if(idx != -1)
			{
				isLyrics = true;
				trackIdx = idx;
			}
		}

		MetaEventDrawer md = new MetaEventDrawer(type, trackIdx);
		md.setHeight(EMPTY_TRACK_HEIGHT);
		md.setBackground(YodiEnv.getPreferences().getBeatBg());
		md.setForeground(YodiEnv.getPreferences().getBeatFg());
		JLabel lbl = new JLabel(md.getTypeName(), md.getIcon(), SwingConstants.LEFT);
		GradientPanel lblPnl = new GradientPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		lblPnl.setGradientColors(Color.WHITE, YodiEnv.getPreferences().getBeatBg());
		lblPnl.setGradientOffsets(100, GradientPanel.PANEL_HEIGHT, 0, 0);
		lblPnl.setPreferredSize(new Dimension(TRACK_INFO_WIDTH, EMPTY_TRACK_HEIGHT));
		lblPnl.add(lbl);

		// The label and the drawer share these constraints in separate panels, so the two rows
		// line up. The one-pixel top inset matches the one used for track rows.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = gridy;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(1, 0, 0, 0);
		gbc.anchor = GridBagConstraints.NORTHWEST;

		leftPnl.add(lblPnl, gbc);
		rightPnl.add(md, gbc);

		if(isLyrics)
		{
			LyricsMouseListener ml = new LyricsMouseListener();
			md.addMouseListener(ml);
			lblPnl.addMouseListener(ml);
		}
		return md;
	}

	/**
	 * Adds one row per track, starting at the given grid row. The drawer array is sized to the
	 * track list before any early return, so an empty sequence leaves a zero-length array rather
	 * than null.
	 */
	private void addSequenceTracks(JPanel leftPnl, JPanel rightPnl, int gridy)
	{
		ArrayList<TrackInfo> ti = YodiEnv.getSequencePlayer().getSequenceInfo().getTrackInfos();
		_noteDrawers = new NotesDrawer[ti.size()];
		// With no tracks, a placeholder label takes the row, and weighty 1 lets it absorb the
		// remaining height.
		if(ti.isEmpty())
		{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = gridy++;
			gbc.weightx = 1.0;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.insets = new Insets(1, 0, 0, 0);
			gbc.weighty = 1.0;
			leftPnl.add(new JLabel("No tracks..."), gbc);
			rightPnl.add(new JLabel(), gbc);
			return;
		}

		for(int i = 0; i < ti.size(); i++)
		{
			// A track with a negative channel gets the short 20-pixel row. Any other track gets
			// the taller note row.
			int height = ti.get(i).getChannel() < 0 ? EMPTY_TRACK_HEIGHT : NOTE_TRACK_HEIGHT;
			TrackControlPanel tip = new TrackControlPanel(i);
			tip.setPreferredSize(new Dimension(TRACK_INFO_WIDTH, height));
			tip.setGradientColors(Color.WHITE, YodiEnv.getPreferences().getTrackBg());
			tip.setGradientOffsets(100, GradientPanel.PANEL_HEIGHT, 0, 0);

			_noteDrawers[i] = new NotesDrawer(i);
			_noteDrawers[i].setTrackControlPanel(tip);
			_noteDrawers[i].setHeight(height);
			_noteDrawers[i].setBackground(YodiEnv.getPreferences().getTrackBg());
			_noteDrawers[i].setSelectionBackground(YodiEnv.getPreferences().getSelectionBg());
			_noteDrawers[i].setForeground(YodiEnv.getPreferences().getTrackFg());
			// Each drawer gets its own listener instance, which identifies its track through the
			// event source.
			_noteDrawers[i].addMouseListener(new TrackMouseListener());

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = gridy++;
			gbc.weightx = 1.0;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.insets = new Insets(1, 0, 0, 0);
			// Only the last row takes extra vertical space, so the rows stay packed at the top of
			// both panels.
			if(i == (ti.size() - 1))
				gbc.weighty = 1.0;
			leftPnl.add(tip, gbc);
			rightPnl.add(_noteDrawers[i], gbc);
			_noteDrawers[i].repaint();
		}
	}

	/**
	 * Returns 0 before the first showSequence.
	 */
	public int getNumTracks()
	{
		return _noteDrawers == null ? 0 : _noteDrawers.length;
	}

	/**
	 * Disposes every examiner window, then replaces each list with a new empty one.
	 */
	private void closeTrackWindows()
	{
		for(int i = 0; i < _eventExaminers.size(); i++)
		{
			EventExaminer ee = _eventExaminers.get(i);
			ee.dispose();
		}
		_eventExaminers = new Vector<EventExaminer>();

		for(int i = 0; i < _keyExaminers.size(); i++)
		{
			KeyboardExaminer ke = _keyExaminers.get(i);
			ke.dispose();
		}
		_keyExaminers = new Vector<KeyboardExaminer>();

		for(int i = 0; i < _scoreExaminers.size(); i++)
		{
			ScoreExaminer se = _scoreExaminers.get(i);
			se.dispose();
		}
		_scoreExaminers = new Vector<ScoreExaminer>();
	}

	/**
	 * Refreshes keyboard and score examiners in place, looking up each one's track index in the
	 * current sequence info. Event examiners are left as they are.
	 */
	private void updateTrackWindows()
	{
		for(int i = 0; i < _keyExaminers.size(); i++)
		{
			KeyboardExaminer ke = _keyExaminers.get(i);
			int trackIdx = ke.getTrackInfo().getTrackIndex();
			ke.setTrackInfo(YodiEnv.getSequencePlayer().getSequenceInfo().getTrackInfo(trackIdx));
		}

		for(int i = 0; i < _scoreExaminers.size(); i++)
		{
			ScoreExaminer se = _scoreExaminers.get(i);
			int trackIdx = se.getTrackInfo().getTrackIndex();
			se.setTrackInfo(YodiEnv.getSequencePlayer().getSequenceInfo().getTrackInfo(trackIdx));
		}
	}

	/**
	 * The tick argument is used only for scrolling. The label reads the player's position itself.
	 */
	private void setTickMark(long tick)
	{
		updateSequencePositionLabel();
		if(_autoScroll)
			adjustViewportView(tick);
	}

	/**
	 * Applies the same tick range to the ruler and to every meta and track drawer. Passing 0, 0 is
	 * how the right-click handler clears the highlight.
	 */
	public void highlightSection(long startTick, long stopTick)
	{
		_measureDrawer.setHighlightSection(startTick, stopTick);
		for(int i = 0; i < _metaDrawers.length; i++)
			_metaDrawers[i].setHighlightSection(startTick, stopTick);
		for(int i = 0; i < _noteDrawers.length; i++)
			_noteDrawers[i].setHighlightSection(startTick, stopTick);
	}

	/**
	 * The label shows the elapsed time at the player's tick, formatted by
	 * MidiUtils.durationToString, followed by the raw tick in parentheses. It does nothing while
	 * the label has not been created.
	 */
	private void updateSequencePositionLabel()
	{
		long tick = YodiEnv.getSequencePlayer().getTickPosition();
		if(_tickPosLbl != null)
			_tickPosLbl.setText(MidiUtils.durationToString(YodiEnv.getSequencePlayer().getSequenceInfo().getDurationAtTick(tick)) + " (" + Long.toString(tick) + ")");
	}

	/**
	 * Maps the tick to a pixel by proportion: tickOffset = tick × ruler width / tick length. For
	 * example, tick 960 with width 2000 and length 3840 gives 500. The visible range is from -x to
	 * -x + viewport width. Only when the offset falls outside it (such as 0 to 400) is the scroll
	 * bar set so the mark lands at the left edge.
	 */
	private void adjustViewportView(long tick)
	{
		JScrollBar sb = _scrollPane.getHorizontalScrollBar();
		Point trackLoc = _viewportView.getLocation();
		int vpWidth = (int) _scrollPane.getViewport().getSize().getWidth();
		int trackX = (int) trackLoc.getX();
		int numTicks = (int) YodiEnv.getSequencePlayer().getSequenceInfo().getTickLength();
		// The product is computed as a long before division, then cast to int.
		int tickOffset = (int) ((tick * _measureDrawer.getWidth()) / numTicks);
		int trackViewLeft = -1 * trackX;
		int trackViewRight = vpWidth + trackViewLeft;
		if(tickOffset < trackViewLeft)
			sb.setValue(tickOffset);
		else if(tickOffset > trackViewRight)
			sb.setValue(tickOffset);
	}

	/**
	 * Keeps the current horizontal offset and scrolls vertically just enough to bring the given
	 * track's row into view.
	 */
	public void showTrack(int idx)
	{
		int x = -1 * (int) _viewportView.getLocation().getX();
		int y = (int) _noteDrawers[idx].getLocation().getY();
		int h = (int) _noteDrawers[idx].getSize().getHeight();
		int w = _scrollPane.getViewport().getWidth();
		Rectangle rect = new Rectangle(x, y, w, h);
		_viewportView.scrollRectToVisible(rect);
	}

	/**
	 * Targets the rectangle one viewport height below or above the current top. For example, with
	 * the top at 0 and a viewport height of 300, scrolling down asks for y 300 to 600.
	 */
	public void scrollPage(boolean down)
	{
		int factor = down ? 1 : -1;
		int x = -1 * (int) _viewportView.getLocation().getX();
		int y = -1 * (int) _viewportView.getLocation().getY() + _scrollPane.getViewport().getHeight() * factor;
		int h = _scrollPane.getViewport().getHeight();
		int w = _scrollPane.getViewport().getWidth();
		Rectangle rect = new Rectangle(x, y, w, h);
		_viewportView.scrollRectToVisible(rect);
	}

	/**
	 * Selects exactly the track at idx and clears all others. An index outside the array leaves
	 * nothing selected, but the selection event is still dispatched.
	 */
	public void selectTrack(int idx)
	{
		for(int i = 0; i < _noteDrawers.length; i++)
			_noteDrawers[i].setSelected(i == idx);
		AppActionEvent event = new AppActionEvent(AppActionEvent.TRACK_SELECTION_CHANGED, idx);
		YodiEnv.dispatchEvent(event);
	}
	
	/**
	 * Performs a plain single selection on that track's drawer, including the focus request. The
	 * index must be valid for the drawer array.
	 */
	public void setSelectedTrackIndex(int idx)
	{
		selectTrack(_noteDrawers[idx], false, false);
	}

	/**
	 * Ctrl toggles only the clicked track and leaves the others alone. Without Ctrl, the panel
	 * requests focus, snapshots the previous selection, clears all drawers, then selects either
	 * the clicked track alone or, with Shift, the contiguous range between the clicked track and
	 * the lowest previously selected index. The event carries the clicked track's index.
	 */
	private void selectTrack(NotesDrawer td, boolean shift, boolean ctrl)
	{
		if(!ctrl)
		{
			requestFocusInWindow();
			int[] selTis = getSelectedTrackIndexes();
			for(NotesDrawer nd : _noteDrawers)
				nd.setSelected(false);

			if(shift)
			{
				int from;
				int to;
				if(selTis == null)
				{
					from = td.getTrackInfo().getTrackIndex();
					to = from;
				}
				else if(td.getTrackInfo().getTrackIndex() > selTis[0])
				{
					from = selTis[0];
					to = td.getTrackInfo().getTrackIndex();
				}
				else
				{
					from = td.getTrackInfo().getTrackIndex();
					to = selTis[0];
				}

				for(int t = from; t <= to; t++)
					_noteDrawers[t].setSelected(true);
			}
			else
				td.setSelected(true);
		}
		else
			td.setSelected(!td.isSelected());
		AppActionEvent event = new AppActionEvent(AppActionEvent.TRACK_SELECTION_CHANGED, td.getTrackInfo().getTrackIndex());
		YodiEnv.dispatchEvent(event);
	}

	/**
	 * Returns the selected tracks in drawer order. The result is never null: it is empty before
	 * showSequence or when nothing is selected.
	 */
	public ArrayList<TrackInfo> getSelectedTracks()
	{
		ArrayList<TrackInfo> al = new ArrayList<TrackInfo>();
		if(_noteDrawers != null)
		{
			for(NotesDrawer nd : _noteDrawers)
			{
				if(nd.isSelected())
					al.add(nd.getTrackInfo());
			}
			return al;
		}
		return al;
	}

	/**
	 * Unlike getSelectedTracks, returns null rather than an empty array when nothing is selected,
	 * and the Shift branch of selectTrack relies on that.
	 */
	public int[] getSelectedTrackIndexes()
	{
		ArrayList<TrackInfo> selTracks = getSelectedTracks();
		if(selTracks.isEmpty())
			return null;
		int[] result = new int[selTracks.size()];
		for(int i = 0; i < selTracks.size(); i++)
			result[i] = selTracks.get(i).getTrackIndex();
		return result;
	}

	/**
	 * Returns null unless exactly one track is selected.
	 */
	public TrackInfo getSelectedTrack()
	{
		ArrayList<TrackInfo> al = getSelectedTracks();
		if(al.size() == 1)
			return al.get(0);
		return null;
	}

	/**
	 * Also pushes the setting to every open keyboard and score examiner. Examiners opened later
	 * receive it in their open methods.
	 */
	public void setAutoScroll(boolean as)
	{
		_autoScroll = as;
		for(int i = 0; i < _keyExaminers.size(); i++)
		{
			KeyboardExaminer ke = _keyExaminers.get(i);
			ke.setAutoScroll(as);
		}

		for(int i = 0; i < _scoreExaminers.size(); i++)
		{
			ScoreExaminer se = _scoreExaminers.get(i);
			se.setAutoScroll(as);
		}
	}

	/**
	 * Reuses a window whose TrackInfo is equal, refreshing it first. Otherwise it opens a new one
	 * sized from the saved preference rectangle and cascaded by 20 pixels per window already open.
	 * For example, with two open, the third goes to (60, 60).
	 */
	public void openEventExaminer(TrackInfo ti)
	{
		EventExaminer ee = null;
		boolean found = false;
		for(int i = 0; i < _eventExaminers.size(); i++)
		{
			ee = _eventExaminers.get(i);
			if(ee.getTrackInfo().equals(ti))
			{
				ee.refresh();
				found = true;
				break;
			}
		}
		if(!found)
		{
			Rectangle rect = YodiEnv.getPreferences().getEventExaminerRectangle();
			int pos = (_eventExaminers.size() + 1) * 20;
			ee = new EventExaminer(GUIUtils.getParentFrame(this), ti);
			ee.setLocation(pos, pos);
			ee.setPreferredSize(new Dimension(rect.width, rect.height));
			ee.setSize(new Dimension(rect.width, rect.height));
			ee.addWindowListener(new TrackWindowListener());
			_eventExaminers.add(ee);
		}
		ee.setVisible(true);
	}

	/**
	 * Same reuse and cascade rule as openEventExaminer, except that an existing window is shown
	 * without a refresh, and a new one starts with the panel's auto-scroll setting.
	 */
	public void openKeyExaminer(TrackInfo ti)
	{
		KeyboardExaminer ee = null;
		boolean found = false;
		for(int i = 0; i < _keyExaminers.size(); i++)
		{
			ee = _keyExaminers.get(i);
			if(ee.getTrackInfo().equals(ti))
			{
				found = true;
				break;
			}
		}
		if(!found)
		{
			Rectangle rect = YodiEnv.getPreferences().getKeyboardExaminerRectangle();
			int pos = (_keyExaminers.size() + 1) * 20;
			ee = new KeyboardExaminer(GUIUtils.getParentFrame(this), ti);
			ee.setAutoScroll(_autoScroll);
			ee.setLocation(pos, pos);
			ee.setPreferredSize(new Dimension(rect.width, rect.height));
			ee.setSize(new Dimension(rect.width, rect.height));
			ee.addWindowListener(new TrackWindowListener());
			_keyExaminers.add(ee);
		}
		ee.setVisible(true);
	}

	/**
	 * Same reuse, cascade and auto-scroll handling as openKeyExaminer, using the score examiner's
	 * saved rectangle.
	 */
	public void openScoreExaminer(TrackInfo ti)
	{
		ScoreExaminer ee = null;
		boolean found = false;
		for(int i = 0; i < _scoreExaminers.size(); i++)
		{
			ee = _scoreExaminers.get(i);
			if(ee.getTrackInfo().equals(ti))
			{
				found = true;
				break;
			}
		}
		if(!found)
		{
			Rectangle rect = YodiEnv.getPreferences().getScoreExaminerRectangle();
			int pos = (_scoreExaminers.size() + 1) * 20;
			ee = new ScoreExaminer(GUIUtils.getParentFrame(this), ti);
			ee.setAutoScroll(_autoScroll);
			ee.setLocation(pos, pos);
			ee.setPreferredSize(new Dimension(rect.width, rect.height));
			ee.setSize(new Dimension(rect.width, rect.height));
			ee.addWindowListener(new TrackWindowListener());
			_scoreExaminers.add(ee);
		}
		ee.setVisible(true);
	}

	/**
	 * Writes one track as its own MIDI file. The dialog starts at the saved folder and the current
	 * file type. A cancelled dialog returns before anything is saved, including the folder.
	 */
	private void saveTrack(TrackInfo ti)
	{
		SaveAsDialog sad = new SaveAsDialog(YodiEnv.getPreferences().getMidiFilePath(), YodiEnv.getMidiYodi().getMidiFile().getType(), -1);
		if(sad.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		File newFile = sad.getSelectedFile();
		int newType = sad.getMidiFileType();

		// Adds ".mid" only when the name has no dot at all: "song" becomes "song.mid", while
		// "song.v2" is kept as is.
		if(!newFile.getName().contains("."))
			newFile = new File(newFile.getPath() + ".mid");
		if(newFile.canRead())
		{
			// Goes ahead only when the dialog returns 0. Any other answer abandons the save.
			int answer = MidiYodi.showYesNoDialog(this, newFile.getName() + "\n" + YodiEnv.getString("mnw.msg.file_exist"));
			if(answer != 0)
				return;
		}

		try
		{
			// Splits the chosen track out of the current sequence into a new sequence of the
			// selected type, then saves it. Failures are reported to the user, not rethrown.
			Sequence newSeq = MidiUtils.splitTrack(YodiEnv.getSequencePlayer().getSequence(), ti.getTrackIndex(), newType);
			MidiUtils.saveSequence(newSeq, newType, newFile);
		}
		catch(Exception ex)
		{
			MidiYodi.showException(this, YodiEnv.getString("mnw.msg.save_fail") + ": " + newFile.getName(), ex, false);
		}
		// Runs after success or failure, so the chosen folder is remembered either way.
		YodiEnv.getPreferences().setMidiFilePath(sad.getCurrentDirectory().getAbsolutePath());
	}

	/**
	 * Opens the editor at the current playback tick. Registering this panel means a confirmed
	 * event reaches midiEventChanged.
	 */
	public void showEventEditor(TrackInfo track)
	{
		EventEditorDialog mee = new EventEditorDialog(GUIUtils.getParentFrame(this), track, YodiEnv.getSequencePlayer().getTickPosition());
		mee.setChangeEventListener(this);
		mee.setVisible(true);
	}

	public void showChannelEditor(TrackInfo track)
	{
		ChannelChangeDialog dlg = new ChannelChangeDialog(GUIUtils.getParentFrame(this), track);
		dlg.setVisible(true);
	}

	/**
	 * Gives the ruler and every lane the same measure width, so their ticks stay aligned
	 * horizontally. It needs showSequence to have run, since it reads both drawer arrays.
	 */
	public void setMeasureWidth(int width)
	{
		_measureDrawer.setMeasureWidth(width);
		for(MetaEventDrawer med : _metaDrawers)
			med.setMeasureWidth(width);
		for(NotesDrawer nd : _noteDrawers)
			nd.setMeasureWidth(width);
	}

	/**
	 * Ignores every command, including adding a track, while no track is selected. Most commands
	 * use only the first selected track. Both transpose commands pass every selected track.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		String action = event.getActionCommand();
		ArrayList<TrackInfo> tracks = getSelectedTracks();
		if(tracks.isEmpty())
			return;

		if(action.equals("showee"))
			openEventExaminer(tracks.get(0));
		else if(action.equals("showke"))
			openKeyExaminer(tracks.get(0));
		else if(action.equals("showse"))
			openScoreExaminer(tracks.get(0));
		else if(action.equals("edit_track_name"))
			_noteDrawers[tracks.get(0).getTrackIndex()].getTrackControlPanel().setTrackEdit(true);
		else if(action.equals("change_channel"))
			showChannelEditor(tracks.get(0));
		else if(action.equals("track_remove"))
			YodiEnv.getMidiYodi().removeTracks();
		else if(action.equals("track_add"))
			YodiEnv.getMidiYodi().addTrack();
		else if(action.equals("track_copy"))
			YodiEnv.getMidiYodi().copyTrack();
		else if(action.equals("saveTrack"))
			saveTrack(tracks.get(0));
		else if(action.equals("transpose_track_up"))
		{
			// Moves notes up 12 semitones (one octave), then records the sequence in history.
			YodiEnv.getSequencePlayer().transpose(tracks, 12);
			YodiEnv.getMidiYodi().saveSequenceHistory();
		}
		else if(action.equals("transpose_track_down"))
		{
			YodiEnv.getSequencePlayer().transpose(tracks, -12);
			YodiEnv.getMidiYodi().saveSequenceHistory();
		}
		else if(action.equals("add_event"))
			showEventEditor(tracks.get(0));
	}

	/**
	 * Handles the two event types subscribed in showSequence. A tempo change only refreshes the
	 * label, because the elapsed time at a tick depends on the tempo.
	 */
	@Override
	public void actionPerformed(AppActionEvent event)
	{
		switch(event.getType())
		{
			case AppActionEvent.SEQ_TICK_POS_CHANGED:
			{
				setTickMark(event.getValue());
				break;
			}

			case AppActionEvent.SEQ_TEMPO_CHANGED:
			{
				updateSequencePositionLabel();
				break;
			}

			default:
				break;
		}
	}
	
	/**
	 * Adds the edited event to its track through the player, then records the new state in
	 * history.
	 */
	@Override
	public void midiEventChanged(EventChangeEvent event)
	{
		YodiEnv.getSequencePlayer().addEvent(event.getTrackInfo(), event.getEvent());
		YodiEnv.getMidiYodi().saveSequenceHistory();
	}

	/**
	 * Handles mouse input on the ruler. A press without Shift records the start tick, and
	 * dragging, or a Shift-click, sets the stop tick and updates the sequence selection and
	 * highlight. A plain single click moves the playback position, a double-click opens the
	 * section dialog, and a right-click clears both the selection and the highlight.
	 */
	private class BeatMouseListener extends MouseAdapter
	{
		/**
		 * -1 until the first unshifted press; a shift-click before that gives a range starting at
		 * 0.
		 */
		private long _startTick = -1;
		/**
		 * Stays -1 until the first drag or Shift-click.
		 */
		private long _stopTick = -1;

		@Override
		public void mouseClicked(MouseEvent event)
		{
			if(SwingUtilities.isLeftMouseButton(event))
			{
				if(event.getClickCount() == 1)
				{
					if(event.isShiftDown())
					{
						int x = event.getPoint().x;
						_stopTick = adjust(((SequenceDrawer) event.getSource()).xToTick(x));
						SequenceRange range = new SequenceRange(_startTick, _stopTick);
						YodiEnv.getSequencePlayer().getSequenceInfo().setSequenceSelection(range);
						TracksPanel.this.highlightSection(range.getStartTick(), range.getStopTick());
					}
					else
					{
						int x = event.getPoint().x;
						// Unlike range ends, this tick is passed to the player without snapping.
						long tick = ((SequenceDrawer) event.getSource()).xToTick(x);
						YodiEnv.getSequencePlayer().setTickPosition(tick);
					}
				}
				else if(event.getClickCount() == 2)
					YodiEnv.getMidiYodi().showSectionSelectionDialog();
			}
			else if(SwingUtilities.isRightMouseButton(event))
			{
				YodiEnv.getSequencePlayer().getSequenceInfo().setSequenceSelection(null);
				TracksPanel.this.highlightSection(0, 0);
			}
		}

		@Override
		public void mousePressed(MouseEvent event)
		{
			if(SwingUtilities.isLeftMouseButton(event) && !event.isShiftDown())
			{
				int x = event.getPoint().x;
				long tick = ((SequenceDrawer) event.getSource()).xToTick(x);
				_startTick = adjust(tick);
			}
		}

		@Override
		public void mouseDragged(MouseEvent event)
		{
			if(SwingUtilities.isLeftMouseButton(event))
			{
				int x = event.getPoint().x;
				_stopTick = adjust(((SequenceDrawer) event.getSource()).xToTick(x));
				SequenceRange range = new SequenceRange(_startTick, _stopTick);
				YodiEnv.getSequencePlayer().getSequenceInfo().setSequenceSelection(range);
				TracksPanel.this.highlightSection(range.getStartTick(), range.getStopTick());
			}
		}

		// Snaps the tick to the nearest beat when snap-to-beat is enabled
		private long adjust(long tick)
		{
			SequencePlayer player = YodiEnv.getSequencePlayer();
			// Ticks left of the start (negative) and all ticks when snapping is off pass through
			// unchanged.
			if(tick < 0 || !player.getSnapToBeat())
				return tick;
			Measure measure = player.getSequenceInfo().getMeasureAtTick(tick);
			// Also falls back to the raw tick when no measure contains it.
			return measure != null ? measure.snapToBeatTick(tick) : tick;
		}
	}

	/**
	 * Mouse handling on track lanes. The popup trigger is checked on both press and release,
	 * because Swing platforms differ in which of the two carries it.
	 */
	private class TrackMouseListener extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent event)
		{
			if(event.isPopupTrigger())
				showPopup(event);
		}

		@Override
		public void mouseReleased(MouseEvent event)
		{
			if(event.isPopupTrigger())
				showPopup(event);
		}

		public void showPopup(MouseEvent e)
		{
			// Selects the clicked track alone before showing the menu, so the menu's commands and
			// setSensitivity act on that track.
			TracksPanel.this.selectTrack((NotesDrawer) e.getSource(), false, false);
			setSensitivity();
			_popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}

		/**
		 * A double-click's first click has already selected the track. The second opens the
		 * examiner named in preferences: "Score", "Event", or the keyboard examiner for any other
		 * value.
		 */
		@Override
		public void mouseClicked(MouseEvent event)
		{
			if(event.getClickCount() == 1)
				TracksPanel.this.selectTrack((NotesDrawer) event.getSource(), event.isShiftDown(), event.isControlDown());
			else if(event.getClickCount() == 2)
			{
				TrackInfo ti = ((NotesDrawer) event.getSource()).getTrackInfo();
				String examiner = YodiEnv.getPreferences().getExaminer();
				if(examiner.equals("Score"))
					TracksPanel.this.openScoreExaminer(ti);
				else if(examiner.equals("Event"))
					TracksPanel.this.openEventExaminer(ti);
				else
					TracksPanel.this.openKeyExaminer(ti);
			}
		}
	}

	/**
	 * Attached only to the lyric lane and its label, and only when the sequence has a lyrics
	 * track. A double-click calls showKaraooke.
	 */
	private class LyricsMouseListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent event)
		{
			if(event.getClickCount() == 2)
			{
				YodiEnv.getMidiYodi().showKaraooke();
			}
		}
	}

	/**
	 * When an examiner closes, stores its size (position zeroed) as the default for that kind of
	 * examiner and removes it from its list, so the next open creates a new window.
	 */
	private class TrackWindowListener extends WindowAdapter
	{
		@Override
		public void windowClosed(WindowEvent event)
		{
			// Examiner windows are cast to JFrame here to read their size.
			JFrame ef = (JFrame) event.getSource();
			Rectangle rect = new Rectangle(0, 0, ef.getSize().width, ef.getSize().height);
			if(event.getSource() instanceof EventExaminer)
			{
				YodiEnv.getPreferences().setEventExaminerRectangle(rect);
				_eventExaminers.remove(ef);
			}
			else if(event.getSource() instanceof KeyboardExaminer)
			{
				YodiEnv.getPreferences().setKeyboardExaminerRectangle(rect);
				_keyExaminers.remove(ef);
			}
			else if(event.getSource() instanceof ScoreExaminer)
			{
				YodiEnv.getPreferences().setScoreExaminerRectangle(rect);
				_scoreExaminers.remove(ef);
			}
		}
	}
}
