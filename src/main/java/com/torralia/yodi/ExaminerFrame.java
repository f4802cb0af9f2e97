/*
 * Abstract Swing window that shows one track of the loaded sequence through a drawer supplied by a
 * subclass. Around the drawer it puts a toolbar (mute, solo, play, stop, grid), a column header
 * holding a measure ruler and optional meta-event rows, and zoom sliders. The horizontal slider
 * value is the measure width: it is pushed to every drawer and written back into the track's
 * settings. Mute and solo clicks only send a request to the sequence player, and the buttons
 * change when the matching track event comes back. Playback tick events scroll the view while
 * auto-scroll is on, and dispose unsubscribes the frame from application events.
 */
package com.torralia.yodi;

import com.torralia.event.AppActionEvent;
import com.torralia.event.AppActionListener;
import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.TrackInfo;
import com.torralia.yodi.drawer.MetaEventDrawer;
import com.torralia.yodi.drawer.SequenceDrawer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ExaminerFrame extends JFrame
	implements AppActionListener, ChangeListener
{
	/**
	 * Action commands shared by the hot-key input map and the HotKeyAction switch; GRID_CHANGE is
	 * also the grid combo box's command.
	 */
	public static final String MEASURE_PLUS		= "measure_plus";
	public static final String MEASURE_MINUS	= "measure_minus";
	public static final String GRID_CHANGE		= "grid_change";

	/**
	 * Private, so subclasses read it through getTrackInfo; its settings' measureWidth seeds every
	 * drawer and the horizontal slider.
	 */
	private TrackInfo _trackInfo;
	protected SequenceDrawer _measureDrawer;
	protected SequenceDrawer _drawer;
	/**
	 * Holds only the meta drawers that preferences enable for this examiner type, so it may be
	 * empty.
	 */
	protected ArrayList<SequenceDrawer> _metaDrawers;
	protected JScrollPane _scrollPane;
	/**
	 * Starts true; setTickMark scrolls only while this is set.
	 */
	protected boolean _autoScroll;
	protected JSlider _vSlider;
	protected JSlider _hSlider;
	protected JPanel _eastPanel;
	protected JPanel _southPanel;
	protected JButton _muteBtn;
	protected JButton _soloBtn;
	protected JButton _playBtn;
	protected JButton _stopBtn;
	protected JComboBox<String> _gridCmb;
	protected JToolBar _toolBar;

	public ExaminerFrame(JFrame parent, TrackInfo ti)
	{
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		_autoScroll		= true;
		// Runs before any other step that reads _trackInfo. It calls the abstract getExaminerName,
		// and, as with getDrawer and getExaminerType later, this happens before subclass
		// constructors run, so overrides must not depend on subclass fields.
		setTrackInfo(ti);
		/*
		 *	Create toolbar controls
		 */
		ToolButtonListener tbl = new ToolButtonListener();

		_muteBtn = new JButton("M", YodiEnv.getIcon("voice_normal16.png"));
		_muteBtn.setSelectedIcon(YodiEnv.getIcon("voice_mute16.png"));
		_muteBtn.setMargin(new Insets(1, 1, 1, 1));
		_muteBtn.setFocusPainted(false);
		_muteBtn.setActionCommand("mute");
		_muteBtn.addActionListener(tbl);
		// Button selection is seeded from the player's current state; clicks never toggle it
		// directly.
		setMute(YodiEnv.getSequencePlayer().isTrackMute(_trackInfo.getTrackIndex()));

		_soloBtn = new JButton("S", YodiEnv.getIcon("voice_normal16.png"));
		_soloBtn.setSelectedIcon(YodiEnv.getIcon("voice_solo16.png"));
		_soloBtn.setMargin(new Insets(1, 1, 1, 1));
		_soloBtn.setFocusPainted(false);
		_soloBtn.setActionCommand("solo");
		_soloBtn.addActionListener(tbl);
		setSolo(YodiEnv.getSequencePlayer().isTrackSolo(_trackInfo.getTrackIndex()));

		JButton btn = new JButton(YodiEnv.getIcon("media_play16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setPreferredSize(new Dimension(16, 16));
		btn.setActionCommand("play");
		btn.addActionListener(tbl);
		btn.setToolTipText(YodiEnv.getString("tp.start"));
		_playBtn = btn;

		btn = new JButton(YodiEnv.getIcon("media_stop16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setPreferredSize(new Dimension(16, 16));
		btn.setActionCommand("stop");
		btn.addActionListener(tbl);
		btn.setToolTipText(YodiEnv.getString("tp.stop"));
		_stopBtn = btn;

		// Combo indexes 0..3 are mapped to beat-grid values through the table in
		// ToolButtonListener.
		String[] items = {"None", "1/4", "1/8", "1/16"};
		_gridCmb = new JComboBox<String>(items);
		// Capping the maximum size at the preferred size stops the toolbar from stretching the
		// combo box.
		_gridCmb.setMaximumSize(_gridCmb.getPreferredSize());
		_gridCmb.setActionCommand(GRID_CHANGE);
		_gridCmb.addActionListener(tbl);

		_toolBar = new JToolBar();
		_toolBar.setFloatable(false);
		_toolBar.add(_muteBtn);
		_toolBar.add(_soloBtn);
		_toolBar.addSeparator();
		_toolBar.add(_playBtn);
		_toolBar.add(_stopBtn);
		_toolBar.addSeparator();
		_toolBar.add(new JLabel(YodiEnv.getString("gen.grid") + ": "));
		_toolBar.add(_gridCmb);
		/*
		 * Create main panel
		 */
		JPanel mainPnl = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		_drawer = getDrawer();
		_drawer.setMeasureWidth(_trackInfo.getSettings().measureWidth);
		mainPnl.add(_drawer);
		JPanel headerPnl = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		headerPnl.add(createHeaderPanel());
		/*
		 * Create scroll pane
		 */
		_scrollPane = new JScrollPane(mainPnl);
		// As the column header, the ruler and meta rows scroll horizontally with the main panel
		// but stay visible when scrolling vertically.
		_scrollPane.setColumnHeaderView(headerPnl);
		_scrollPane.setPreferredSize(new Dimension(600, 450));
		_scrollPane.setBackground(Color.WHITE);
		_scrollPane.getViewport().setBackground(Color.WHITE);
		/*
		 * Create sliders
		 */
		_southPanel = new JPanel(new BorderLayout());
		_eastPanel  = new JPanel(new BorderLayout());

		_vSlider = new JSlider(JSlider.VERTICAL);
		_eastPanel.add(_vSlider, BorderLayout.SOUTH);

		_hSlider = new JSlider(JSlider.HORIZONTAL);
		// The range 1..2000 keeps the measure width positive; JSlider clamps any setValue to this
		// range, so hot-key steps stop at the ends.
		_hSlider.setMinimum(1);
		_hSlider.setMaximum(2000);
		_hSlider.setValue(_trackInfo.getSettings().measureWidth);
		_southPanel.add(_hSlider, BorderLayout.EAST);
		/*
		 * Work panel
		 */
		JPanel workPnl = new JPanel(new BorderLayout());
		workPnl.add(_toolBar,    BorderLayout.NORTH);
		workPnl.add(_scrollPane, BorderLayout.CENTER);
		workPnl.add(_eastPanel,  BorderLayout.EAST);
		workPnl.add(_southPanel, BorderLayout.SOUTH);

		setContentPane(workPnl);
		// Subclass hook runs after the layout is built but before the slider listeners are
		// attached, so slider values set in initUI do not fire stateChanged.
		initUI();

		_hSlider.addChangeListener(this);
		_vSlider.addChangeListener(this);
		// Packing first gives the scroll bar real sizes: with maximum 1000 and visible amount 400,
		// the value becomes 300, which centres the view.
		pack();
		/*
		 * Scroll to the vertical middle of the pane
		 */
		JScrollBar sb = _scrollPane.getVerticalScrollBar();
		sb.setValue((sb.getMaximum() - sb.getVisibleAmount()) / 2);
		/*
		 * Reset scrollbar increments
		 */
		setHorizontalIncrement();
		setVerticalIncrement();
		/*
		 * Update play/stop button state
		 */
		playbackChange();
		// Add hot keys
		registerActionKeys();
		/*
		 * Add to event framework
		 */
		YodiEnv.addEventListener(this, AppActionEvent.TRACK_SOLO_CHANGED);
		YodiEnv.addEventListener(this, AppActionEvent.TRACK_MUTE_CHANGED);
		YodiEnv.addEventListener(this, AppActionEvent.TRACK_DATA_CHANGED);
		YodiEnv.addEventListener(this, AppActionEvent.SEQ_PLAYBACK_CHANGED);
		YodiEnv.addEventListener(this, AppActionEvent.SEQ_TICK_POS_CHANGED);
		YodiEnv.addEventListener(this, AppActionEvent.NOTE_SELECTION_CHANGED);
		YodiEnv.addEventListener(this, AppActionEvent.SEQ_LENGTH_CHANGED);
	}

	/**
	 * Builds the column header as one grid column: the 18 px measure ruler, then one 18 px row for
	 * each meta type enabled in preferences, in the order of the arrays below.
	 */
	private JPanel createHeaderPanel()
	{
		int height = 18;
		JPanel headerPnl = new JPanel(new GridLayout(0, 1, 0, 1));
		// The ruler's width is also the pixel span used for tick-to-x mapping in
		// adjustViewportView, and clicks on it seek playback.
		_measureDrawer = new SequenceDrawer(30);
		_measureDrawer.setBackground(YodiEnv.getPreferences().getBeatBg());
		_measureDrawer.setForeground(YodiEnv.getPreferences().getBeatFg());
		_measureDrawer.setDrawMeasureGrid(true);
		_measureDrawer.setDrawMeasureNumber(true);
		_measureDrawer.setDrawBeatGrid(1);
		_measureDrawer.setMeasureWidth(_trackInfo.getSettings().measureWidth);
		_measureDrawer.setHeight(height);
		_measureDrawer.addMouseListener(new MeasureMouseListener());
		headerPnl.add(_measureDrawer);

		// Parallel arrays: flags[i] is the preference flag that enables the meta row of types[i].
		int[] flags = {YodiPreferences.META_MARKER_FLAG, YodiPreferences.META_TIME_SIGNATURE_FLAG, YodiPreferences.META_KEY_SIGNATURE_FLAG,
				YodiPreferences.META_TEMPO_FLAG, YodiPreferences.META_LYRICS_FLAG, YodiPreferences.META_TEXT_FLAG};
		int[] types = {MetaMessageUtils.MARKER_TEXT, MetaMessageUtils.TIME_SIGNATURE, MetaMessageUtils.KEY_SIGNATURE,
				MetaMessageUtils.TEMPO, MetaMessageUtils.LYRIC_TEXT, MetaMessageUtils.TEXT};

		boolean hasLyrics = _trackInfo.hasLyrics();
		boolean hasText   = _trackInfo.getMetaEvent(MetaMessageUtils.TEXT) != null;

		_metaDrawers = new ArrayList<SequenceDrawer>();
		for (int i=0; i<flags.length; i++)
		{
			// Track 0 is the default source. Lyrics come from this track if it has any, otherwise
			// from the sequence's lyrics track when that index is not -1. Text comes from this
			// track only when it holds a TEXT event.
			int readTrack = 0;
			if (types[i] == MetaMessageUtils.LYRIC_TEXT)
			{
				if (hasLyrics)
					readTrack = _trackInfo.getTrackIndex();
				else if (YodiEnv.getSequencePlayer().getSequenceInfo().getLyricsTrackIndex() != -1)
					readTrack = YodiEnv.getSequencePlayer().getSequenceInfo().getLyricsTrackIndex();
			}
			if (types[i] == MetaMessageUtils.TEXT && hasText)
				readTrack = _trackInfo.getTrackIndex();

			if (YodiEnv.getPreferences().showMetaInfo(getExaminerType(), flags[i]))
			{
				MetaEventDrawer md = new MetaEventDrawer(types[i], readTrack);
				md.setBackground(YodiEnv.getPreferences().getBeatBg());
				md.setForeground(YodiEnv.getPreferences().getBeatFg());
				md.setDrawMeasureGrid(false);
				md.setDrawMeasureNumber(false);
				md.setDrawBeatGrid(0);
				md.setMeasureWidth(_trackInfo.getSettings().measureWidth);
				md.setHeight(height);
				headerPnl.add(md);
				_metaDrawers.add(md);
			}
		}
		return headerPnl;
	}

	// Register hot keys on the content pane
	private void registerActionKeys()
	{
		// The constructor set a JPanel as the content pane, so this cast holds.
		JPanel pnl = (JPanel) getContentPane();
		InputMap inputMap = pnl.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = pnl.getActionMap();
		// Note! Always register input map under JPanel.WHEN_IN_FOCUSED_WINDOW
		// Using JPanel.WHEN_FOCUSED won't work if the focus is in a component outside the scroll panel
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
		actionMap.put("close", new HotKeyAction("close"));

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), "mute");
		actionMap.put("mute", new HotKeyAction("mute"));
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), "solo");
		actionMap.put("solo", new HotKeyAction("solo"));

		// Escape toggles playback rather than only starting it.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "play");
		actionMap.put("play", new HotKeyAction("play"));

		// Both the main-keyboard plus and the keypad add key map to the same action.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), MEASURE_PLUS);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), MEASURE_PLUS);
		actionMap.put(MEASURE_PLUS, new HotKeyAction(MEASURE_PLUS));

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), MEASURE_MINUS);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), MEASURE_MINUS);
		actionMap.put(MEASURE_MINUS, new HotKeyAction(MEASURE_MINUS));
	}

	// Action class for hot keys
	class HotKeyAction extends AbstractAction
	{
		private String actionCommand;

		public HotKeyAction(String ac)
		{
			actionCommand = ac;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			switch (actionCommand)
			{
				case "close": dispose(); break;
				case "mute": YodiEnv.getSequencePlayer().setTrackMute(_trackInfo.getTrackIndex(), !_muteBtn.isSelected()); break;
				case "solo": YodiEnv.getSequencePlayer().setTrackSolo(_trackInfo.getTrackIndex(), !_soloBtn.isSelected()); break;
				case "play":
				{
					if (YodiEnv.getSequencePlayer().isRunning())
						YodiEnv.getSequencePlayer().stop();
					else
						YodiEnv.getSequencePlayer().play();
					break;
				}
				case MEASURE_PLUS:
				{
					// Step is maximum/20, i.e. 100 px per press. The slider's change event then
					// resizes the drawers and increments.
					_hSlider.setValue(_hSlider.getValue() + _hSlider.getMaximum() / 20);
					break;
				}
				case MEASURE_MINUS:
				{
					_hSlider.setValue(_hSlider.getValue() - _hSlider.getMaximum() / 20);
					break;
				}
			}
		}
	}

	@Override
	public void dispose()
	{
		// Unsubscribing before disposal keeps application events from reaching a disposed frame.
		YodiEnv.removeEventListener(this);
		super.dispose();
	}

	/**
	 * Subclass hook for extra widgets; the base does nothing.
	 */
	protected void initUI()
	{
	}

	/**
	 * Updates only the field, the title and a repaint; drawers and event subscriptions stay as
	 * they are.
	 */
	public void setTrackInfo(TrackInfo ti)
	{
		_trackInfo = ti;
		setTitle(getExaminerName() + ": " + ti.toString());
		repaint();
	}

	protected abstract String getExaminerName();

	protected abstract String getExaminerType();

	protected abstract SequenceDrawer getDrawer();

	public TrackInfo getTrackInfo()
	{
		return _trackInfo;
	}

	public void setTickMark(long tick)
	{
		if (_autoScroll)
			adjustViewportView(tick);
	}

	public void setAutoScroll(boolean as)
	{
		_autoScroll = as;
	}

	/**
	 * Maps a tick to a pixel offset by its share of the sequence length: tick 960 of 3840 with a
	 * 4000 px ruler gives 1000. The product is computed as a long before the cast. The visible
	 * span runs from minus the view's x to that value plus the viewport width, and if the offset
	 * falls outside it, the horizontal bar jumps so the tick sits at the left edge.
	 */
	public void adjustViewportView(long tick)
	{
		JViewport vp = _scrollPane.getViewport();
		JScrollBar sb = _scrollPane.getHorizontalScrollBar();

		Point trackLoc = vp.getView().getLocation();
		int vpWidth = vp.getWidth();

		int trackX = (int) trackLoc.getX();

		int numTicks = (int) YodiEnv.getSequencePlayer().getTickLength();
		int tickOffset = (int) (tick * _measureDrawer.getWidth() / numTicks);

		int trackViewLeft = -1 * trackX;
		int trackViewRight = vpWidth +trackViewLeft;

		// if tick position is out of current viewport rect
		if (tickOffset < trackViewLeft)
			sb.setValue(tickOffset);
		else if (tickOffset > trackViewRight)
			sb.setValue(tickOffset);
	}

	private void setMute(boolean mute)
	{
		_muteBtn.setSelected(mute);
	}

	private void setSolo(boolean solo)
	{
		_soloBtn.setSelected(solo);
	}

	/**
	 * Play is enabled only with a sequence that is stopped, and stop only with a sequence that is
	 * running; both are disabled when no sequence is loaded.
	 */
	private void playbackChange()
	{
		boolean hasSequence = YodiEnv.getSequencePlayer().getSequenceInfo().getSequence() != null;
		boolean isRunning = YodiEnv.getSequencePlayer().isRunning();
		_playBtn.setEnabled( hasSequence && !isRunning);
		_stopBtn.setEnabled( hasSequence && isRunning);
	}

	/**
	 * Only the two sliders register this listener, so any source other than _vSlider is taken to
	 * be _hSlider. Revalidating lets the scroll pane pick up the drawers' new sizes.
	 */
	@Override
	public void stateChanged(ChangeEvent event)
	{
		if (event.getSource().equals(_vSlider))
		{
			verticalSliderChange(_vSlider.getValue());
			setVerticalIncrement();
		}
		else
		{
			horizontalSliderChange(_hSlider.getValue());
			setHorizontalIncrement();
		}
		_scrollPane.revalidate();
	}

	protected void verticalSliderChange(int value)
	{
	}

	/**
	 * The width is written into the settings here because setHorizontalIncrement reads it from
	 * there, so this must run first, as in stateChanged.
	 */
	protected void horizontalSliderChange(int value)
	{
		_measureDrawer.setMeasureWidth(value);
		_drawer.setMeasureWidth(value);
		for (SequenceDrawer sd : _metaDrawers)
			sd.setMeasureWidth(value);
		_trackInfo.getSettings().measureWidth = value;
	}

	protected void setVerticalIncrement()
	{
		_scrollPane.getVerticalScrollBar().setUnitIncrement(getVerticalUnitIncrement());
		_scrollPane.getVerticalScrollBar().setBlockIncrement(getVerticalBlockIncrement());
	}

	/**
	 * Unit is a quarter measure and block is five measures: a width of 200 gives 50 and 1000.
	 */
	protected void setHorizontalIncrement()
	{
		int measureWidth = _trackInfo.getSettings().measureWidth;
		_scrollPane.getHorizontalScrollBar().setUnitIncrement(measureWidth / 4);
		_scrollPane.getHorizontalScrollBar().setBlockIncrement(measureWidth * 5);
	}

	protected int getVerticalUnitIncrement()
	{
		return 1;
	}

	protected int getVerticalBlockIncrement()
	{
		return 10;
	}

	/**
	 * Playback and tick events apply to every frame, while track events act only when their index
	 * matches this track; a value of 1 means on.
	 */
	@Override
	public void actionPerformed(AppActionEvent event)
	{
		switch (event.getType())
		{
			case AppActionEvent.SEQ_PLAYBACK_CHANGED:
				playbackChange();
				break;
			case AppActionEvent.SEQ_TICK_POS_CHANGED:
				setTickMark(event.getValue());
				break;
		}

		if (event.isTrackEvent() && event.getTrackIndex() == _trackInfo.getTrackIndex())
		{
			switch (event.getType())
			{
			case AppActionEvent.TRACK_MUTE_CHANGED:
				setMute(event.getValue() == 1);
				break;
			case AppActionEvent.TRACK_SOLO_CHANGED:
				setSolo(event.getValue() == 1);
				break;
			case AppActionEvent.TRACK_DATA_CHANGED:
				trackDataChanged();
				repaint();
				break;
			case AppActionEvent.NOTE_SELECTION_CHANGED:
			case AppActionEvent.SEQ_LENGTH_CHANGED:
				repaint();
				break;
			}
		}
	}

	/**
	 * Subclass hook called before the repaint when this track's data changes.
	 */
	protected void trackDataChanged()
	{
	}

	/**
	 * Unlike the Escape hot key, the play and stop buttons each call one player method.
	 */
	private class ToolButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			String action = event.getActionCommand();

			if (action.equals("mute"))
				YodiEnv.getSequencePlayer().setTrackMute(_trackInfo.getTrackIndex(), ! _muteBtn.isSelected());
			else if (action.equals("solo"))
				YodiEnv.getSequencePlayer().setTrackSolo(_trackInfo.getTrackIndex(), ! _soloBtn.isSelected());
			else if (action.equals("play"))
				YodiEnv.getSequencePlayer().play();
			else if (action.equals("stop"))
				YodiEnv.getSequencePlayer().stop();
			else if (action.equals(GRID_CHANGE))
			{
				// Index to beat grid: None→0, 1/4→1, 1/8→2, 1/16→4.
				int[] grid = {0, 1, 2, 4, 8};
				_drawer.setDrawBeatGrid(grid[_gridCmb.getSelectedIndex()]);
			}
		}
	}

	/**
	 * A click whose count is 1 seeks playback to the tick under the pointer; clicks with higher
	 * counts are ignored.
	 */
	private class MeasureMouseListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent event)
		{
			int clicks = event.getClickCount();
			if (clicks == 1)
			{
				int x = event.getPoint().x;
				long tick = ((SequenceDrawer)event.getSource()).xToTick(x);
				YodiEnv.getSequencePlayer().setTickPosition(tick);
			}
		}
	}
}
