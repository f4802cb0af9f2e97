/*
 * Main editor window for MIDI sequences. It builds the menu bar, two toolbars and the central
 * tracks panel, and routes every menu item and button through actionPerformed by action command.
 * File, track and playback operations all act on one SequencePlayer, which is also published
 * through YodiEnv. Edits either replace the player's sequence via setSequence or change it in
 * place. saveSequenceHistory then pushes the result to the undo handler, so it must run after the
 * new sequence is installed. setSensitivity recomputes which controls are enabled after loads,
 * edits, every action and any app event this window listens to.
 */
package com.torralia.yodi;

import com.torralia.event.AppActionEvent;
import com.torralia.event.AppActionListener;
import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.MidiFile;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.SequencePlayer;
import com.torralia.midi.SequenceRange;
import com.torralia.midi.TempoMessage;
import com.torralia.midi.TrackInfo;
import com.torralia.misc.FileDrop;
import com.torralia.misc.GUIUtils;
import com.torralia.yodi.drawer.SequenceDrawer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * The frame is its own listener for menu and toolbar commands, application events, spinner and
 * slider changes, and dropped files, so all user input funnels into the handlers further down.
 */
public class MidiYodi extends JFrame implements AppAction, ActionListener, AppActionListener,
		ChangeListener, FileDrop.Listener {

	/**
	 * A resource key, not the visible text; setTitle looks it up through YodiEnv.getString.
	 */
	public static final String TITLE = "mnw.title";
	public static final String HELP_PAGE = "main_window.html";

	/**
	 * Worked out once from the os.name property by a lowercase "os x" match; it decides whether
	 * the Apple handlers are registered and whether the toggle buttons get a fixed 32x32 size.
	 */
	public static boolean MAC_OS_X = (System.getProperty("os.name").toLowerCase().contains("os x"));
	/**
	 * Recorded by the constructor; exit checks it to decide whether the usage request is sent.
	 */
	private boolean _validLicenceAtStartup = false;

	/**
	 * Static so the static dialog helpers, such as showTrialMessage and the exception reports,
	 * have a parent window; the constructor assigns it.
	 */
	private static JFrame _frame;
	/**
	 * Stays null until a file loads successfully; setSensitivity reads its type only behind a
	 * hasSequence check.
	 */
	private MidiFile _midiFile;

	// Assets
	private JFileChooser _fileChooser;
	private TracksPanel _tracksPanel;
	private SequencePlayer _player;
	/**
	 * Counts load attempts that pass the trial check, including the startup file and files that
	 * then fail to parse; loadMidiFile compares it against 3.
	 */
	private int _openedFilesCount = 0;
	/**
	 * Transpose offset already applied to the player's sequence; stateChanged sends only the
	 * difference from this value, and setSequence resets it to 0.
	 */
	private int _currentKey = 0;
	/**
	 * Set by saveSequenceHistory and cleared only by a save that succeeds; exit uses it to decide
	 * whether to ask before quitting.
	 */
	private boolean _hasUnsavedChanges = false;
	private MidiFileExplorer _midiFileExplorer;

	// GUI Components
	private JButton _saveBtn;
	private JMenuItem _saveMi;
	private JButton _saveAsBtn;
	private JMenuItem _saveAsMi;
	private JMenuItem _showKaraookeMi;
	private JMenuItem _splitMi;
	private JMenuItem _trackifyMi;
	private JButton _undoBtn;
	private JMenuItem _undoMi;
	private JButton _redoBtn;
	private JMenuItem _redoMi;
	private JButton _cutSectionBtn;
	private JMenuItem _cutSectionMi;
	private JButton _addTrackBtn;
	private JButton _removeTrackBtn;
	private JButton _copyTrackBtn;
	private JButton _moveTrackUpBtn;
	private JButton _moveTrackDownBtn;
	private JMenuItem _addTrackMi;
	private JMenuItem _removeTrackMi;
	private JMenuItem _copyTrackMi;
	private JMenuItem _moveTrackUpMi;
	private JMenuItem _moveTrackDownMi;
	private JButton _addEventBtn;
	private JMenuItem _addEventMi;
	private JButton _changeChannelBtn;
	private JMenuItem _changeChannelMi;
	private JSpinner _transposeSpinner;
	private JSpinner _tempoSpinner;
	private JMenuItem _muteMi;
	private JMenuItem _soloMi;
	private JButton _startStopBtn;
	private JMenuItem _startStopMi;
	private JToggleButton _snapBtn;
	private JToggleButton _repeatBtn;
	private JToggleButton _autoScrollBtn;
	private JButton _navNextBtn;
	private JMenuItem _navNextMi;
	private JButton _navPrevBtn;
	private JMenuItem _navPrevMi;
	private JButton _navHomeBtn;
	private JMenuItem _navHomeMi;
	private JButton _navEndBtn;
	private JMenuItem _navEndMi;
	private JComboBox _navigationCmb;
	private Jukebox _jukebox;
	private PreferenceDialog _prefDlg;
	private AboutDialog _aboutDlg;
	private LyricsExaminer _karaookeDlg;

	private JButton _keyExamBtn;
	private JMenuItem _keyExamMi;
	private JButton _eventExamBtn;
	private JMenuItem _eventExamMi;
	private JButton _scoreExamBtn;
	private JMenuItem _scoreExamMi;
	private JSlider _hSlider;

	/**
	 * Construction order matters: the player exists before the UI is built and is registered with
	 * YodiEnv, where undo and redo read it back through getSequencePlayer, and setSensitivity at
	 * the end needs every widget field already assigned.
	 */
	public MidiYodi(String defFilename) throws Exception {
		_frame = this;
		_player = new SequencePlayer();

		YodiEnv.setMidiYodi(this);
		YodiEnv.setSequencePlayer(_player);

		// Set before the menu bar is attached, so the Mac look can place the bar at the top of the
		// screen.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("apple.awt.graphics.EnableQ2DX", "true");

		setTitle();
		setIconImage(getYodiIconImage());

		setJMenuBar(createMenuBar());
		setContentPane(createContentPane());
		// Must follow setContentPane, because addActionKey casts the content pane to JPanel and
		// binds keys on it.
		registerActionKeys();

		pack();

		// The chooser opens in the last directory stored in the preferences.
		_fileChooser = new JFileChooser(YodiEnv.getPreferences().getMidiFilePath());
		_fileChooser.setFileFilter(new FileNameExtensionFilter("Midi Files", "mid", "midi"));
		Rectangle rect = YodiEnv.getPreferences().getFileChooserRectangle();
		// A stored rectangle with zero width or height falls back to 500x500; only the size is
		// used, never the position.
		if ((rect.width == 0) || (rect.height == 0)) {
			rect = new Rectangle(500, 500);
		}
		_fileChooser.setPreferredSize(new Dimension(rect.width, rect.height));
		_prefDlg = new PreferenceDialog(this);

		_midiFileExplorer = new MidiFileExplorer(YodiEnv.getPreferences().getMidiFilePath(), this);
		_midiFileExplorer.setDefaultCloseOperation(HIDE_ON_CLOSE);
		GUIUtils.setPositionAndSize(_midiFileExplorer, YodiEnv.getPreferences().getFileExplorerRectangle());

		_jukebox = new Jukebox();
		_jukebox.setDefaultCloseOperation(HIDE_ON_CLOSE);
		GUIUtils.setPositionAndSize(_jukebox, YodiEnv.getPreferences().getJukeboxRectangle());

		_aboutDlg = new AboutDialog(this);
		_karaookeDlg = new LyricsExaminer(this);

		// First pass with no sequence loaded, so every sequence-dependent control starts out
		// disabled.
		setSensitivity();

		// The trial dialog is shown during construction when the key is not valid.
		if (YodiEnv.getPreferences().isLicenseKeyValid()) {
			_validLicenceAtStartup = true;
		} else {
			_validLicenceAtStartup = false;
			showTrialMessage();
		}

		registerForMacOSXEvents();
		// The startup file loads with notifyUser false: it skips the trial limit and the trackify
		// prompt, but it still adds one to _openedFilesCount.
		if (defFilename != null && defFilename.trim().length() > 0) {
			File file = new File(defFilename);
			loadMidiFile(file, false);
		}
	}

	// Generic registration with the Mac OS X application menu
	// Checks the platform, then attempts to register with the Apple EAWT

	private void registerForMacOSXEvents() {
		// Handlers are looked up by reflection, so exit, showAbout, showPreferences and
		// loadLaunchFile(String) must keep these exact names and signatures; a mismatch only
		// prints a stack trace and leaves the Apple menu unhandled.
		if (MAC_OS_X) {
			try {
				// Register the methods used as handlers for the application menu and file open events
				OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("exit", (Class[]) null));
				OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("showAbout", (Class[]) null));
				OSXAdapter.setPreferencesHandler(this,
						getClass().getDeclaredMethod("showPreferences", (Class[]) null));
				OSXAdapter.setFileHandler(this,
						getClass().getDeclaredMethod("loadLaunchFile", new Class[] { String.class }));
			} catch (Exception e) {
				System.err.println("Error while loading the OSXAdapter:");
				e.printStackTrace();
			}
		}
	}

	/**
	 * The bindings live in the content pane's WHEN_IN_FOCUSED_WINDOW map, so they fire whichever
	 * child has focus; plus and minus are bound on both the keypad and the main keyboard.
	 */
	private void registerActionKeys() {
		addActionKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
		addActionKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
		addActionKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "page_up");
		addActionKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "page_down");
		addActionKey(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "measure_plus");
		addActionKey(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), "measure_plus");
		addActionKey(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "measure_minus");
		addActionKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "measure_minus");
		
		// Backspace reaches the same removeTracks as the Delete accelerator, including its
		// confirmation dialog.
		addActionKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "track_remove");
	}

	/**
	 * Maps the keystroke to a command name, and that name to a fresh HotKeyAction that carries the
	 * same name.
	 */
	private void addActionKey(KeyStroke ks, String action) {
		JPanel pnl = (JPanel) getContentPane();
		InputMap inputMap = pnl.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = pnl.getActionMap();
		inputMap.put(ks, action);
		actionMap.put(action, new HotKeyAction(action));
	}

	/**
	 * One instance per command string; actionPerformed switches on that string rather than on the
	 * event.
	 */
	class HotKeyAction extends AbstractAction {
		private String actionCommand;

		public HotKeyAction(String ac) {
			actionCommand = ac;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Track and page navigation are ignored without a sequence; measure zoom and track
			// removal are not gated here.
			boolean hasSequence = _player.hasSequence();

			switch (actionCommand) {
			case "down":
			case "up":
				if (hasSequence) {
					navigateTracks(actionCommand.equals("down"));
				}
				break;
			case "page_down":
			case "page_up":
				if (hasSequence) {
					_tracksPanel.scrollPage(actionCommand.equals("page_down"));
				}
				break;
			case "measure_plus":
				// Steps by one twentieth of the slider maximum: with a maximum of 2000 that is
				// 100, so 200 becomes 300; the slider clamps the result into 1..2000, and the
				// change reaches stateChanged, which resizes the measures.
				_hSlider.setValue(_hSlider.getValue() + _hSlider.getMaximum() / 20);
				break;
			case "measure_minus":
				_hSlider.setValue(_hSlider.getValue() - _hSlider.getMaximum() / 20);
				break;
			case "track_remove":
				removeTracks();
				break;
			}
		}
	}

	/**
	 * Menu items use the same action commands as the toolbar buttons, so both reach
	 * actionPerformed; items that setSensitivity toggles are kept in fields.
	 */
	private JMenuBar createMenuBar() {
		JMenuBar mb = new JMenuBar();

		JMenu menu = new JMenu(YodiEnv.getString("mnw.file"));
		mb.add(menu);

		JMenuItem mi = new JMenuItem(YodiEnv.getString("mnw.open") + "...", YodiEnv.getIcon("open16.png"));
		// The menu shortcut mask is the platform's command modifier, Command on Mac and Control
		// elsewhere.
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.setActionCommand("open");
		mi.addActionListener(this);
		menu.add(mi);

		mi = new JMenuItem(YodiEnv.getString("few.title") + "...", YodiEnv.getIcon("midi_explorer16.png"));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.setActionCommand("explore");
		mi.addActionListener(this);
		menu.add(mi);

		menu.addSeparator();

		mi = new JMenuItem(YodiEnv.getString("mnw.save"), YodiEnv.getIcon("save16.png"));
		mi.setActionCommand("save");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.addActionListener(this);
		menu.add(mi);
		_saveMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.save_as") + "...", YodiEnv.getIcon("saveas16.png"));
		mi.setActionCommand("saveAs");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				KeyEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.addActionListener(this);
		menu.add(mi);
		_saveAsMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.save_tracks") + "...", YodiEnv.getIcon("documents16.png"));
		mi.setActionCommand("split");
		mi.addActionListener(this);
		menu.add(mi);
		_splitMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.trackify"), YodiEnv.getIcon("branch16.png"));
		mi.setActionCommand("trackify");
		mi.addActionListener(this);
		menu.add(mi);
		_trackifyMi = mi;

		menu.addSeparator();

		mi = new JMenuItem(YodiEnv.getString("mnw.exit"));
		mi.setActionCommand("exit");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.addActionListener(this);
		menu.add(mi);

		//
		// Edit Menu
		//

		menu = new JMenu(YodiEnv.getString("mnw.edit"));
		mb.add(menu);

		mi = new JMenuItem(YodiEnv.getString("mnw.undo"), YodiEnv.getIcon("undo16.png"));
		mi.setActionCommand("undo");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.addActionListener(this);
		menu.add(mi);
		_undoMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.redo"), YodiEnv.getIcon("redo16.png"));
		mi.setActionCommand("redo");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.addActionListener(this);
		menu.add(mi);
		_redoMi = mi;

		menu.addSeparator();

		mi = new JMenuItem(YodiEnv.getString("mnw.remove_section") + "...",
				YodiEnv.getIcon("selection_delete16.png"));
		mi.setActionCommand("cut section");
		mi.addActionListener(this);
		menu.add(mi);
		_cutSectionMi = mi;

		menu.addSeparator();

		mi = new JMenuItem(YodiEnv.getString("mnw.add_event") + "...", YodiEnv.getIcon("message_add16.png"));
		mi.setActionCommand("add_event");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_addEventMi = mi;

		mi = new JMenuItem(YodiEnv.getString("ccw.title") + "...", YodiEnv.getIcon("change_channel16.png"));
		mi.setActionCommand("change_channel");
		mi.addActionListener(this);
		menu.add(mi);
		_changeChannelMi = mi;

		menu.addSeparator();

		mi = new JMenuItem(YodiEnv.getString("mnw.track_add"), YodiEnv.getIcon("track_add16.png"));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.setActionCommand("track_add");
		mi.addActionListener(this);
		menu.add(mi);
		_addTrackMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.track_remove") + "...", YodiEnv.getIcon("track_remove16.png"));
		// Delete without modifiers removes tracks; Backspace is bound separately through
		// registerActionKeys.
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		mi.setActionCommand("track_remove");
		mi.addActionListener(this);
		menu.add(mi);
		_removeTrackMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.track_copy"), YodiEnv.getIcon("track_copy16.png"));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.setActionCommand("track_copy");
		mi.addActionListener(this);
		menu.add(mi);
		_copyTrackMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.track_up"), YodiEnv.getIcon("track_up16.png"));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.setActionCommand("track_up");
		mi.addActionListener(this);
		menu.add(mi);
		_moveTrackUpMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.track_down"), YodiEnv.getIcon("track_down16.png"));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.setActionCommand("track_down");
		mi.addActionListener(this);
		menu.add(mi);
		_moveTrackDownMi = mi;

		//
		// Window Menu
		//

		menu = new JMenu(YodiEnv.getString("mwn.window"));
		mb.add(menu);

		mi = new JMenuItem(YodiEnv.getString("exw.title") + "...", YodiEnv.getIcon("event_examiner16.png"));
		mi.setActionCommand("showee");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_eventExamMi = mi;

		mi = new JMenuItem(YodiEnv.getString("kxw.title") + "...", YodiEnv.getIcon("keyboard16.png"));
		mi.setActionCommand("showke");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_keyExamMi = mi;

		mi = new JMenuItem(YodiEnv.getString("sxw.title") + "...", YodiEnv.getIcon("score16.png"));
		mi.setActionCommand("showse");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_scoreExamMi = mi;

		mi = new JMenuItem(YodiEnv.getString("lxw.title") + "...", YodiEnv.getIcon("microphone16.png"));
		mi.setActionCommand("show_karaooke");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_showKaraookeMi = mi;

		menu.addSeparator();

		mi = new JMenuItem(YodiEnv.getString("jbw.title") + "...", YodiEnv.getIcon("jukebox16.png"));
		mi.setActionCommand("showjukebox");
		mi.addActionListener(this);
		menu.add(mi);

		mi = new JMenuItem(YodiEnv.getString("prw.title") + "...", YodiEnv.getIcon("preferences16.png"));
		mi.setActionCommand("showpref");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
		mi.addActionListener(this);
		menu.add(mi);

		//
		// Playback Menu
		//

		menu = new JMenu(YodiEnv.getString("mnw.playback"));
		mb.add(menu);

		mi = new JMenuItem(YodiEnv.getString("mnw.start"), YodiEnv.getIcon("media_play16.png"));
		mi.setActionCommand("play");
		// Escape starts or stops playback, because setSensitivity swaps this item's command
		// between play and stop.
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_startStopMi = mi;

		menu.addSeparator();

		mi = new JMenuItem(YodiEnv.getString("mnw.mute"), YodiEnv.getIcon("voice_mute16.png"));
		mi.setActionCommand("mute");
		// Mute and solo use bare M and S; Save uses S with the menu shortcut mask, so the two do
		// not collide.
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_muteMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.solo"), YodiEnv.getIcon("voice_solo16.png"));
		mi.setActionCommand("solo");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_soloMi = mi;

		menu.addSeparator();

		mi = new JMenuItem(YodiEnv.getString("mnw.navigate.home"), YodiEnv.getIcon("navigate_beginning16.png"));
		mi.setActionCommand("home");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_navHomeMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.navigate.prev"), YodiEnv.getIcon("navigate_left16.png"));
		mi.setActionCommand("prev");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.addActionListener(this);
		menu.add(mi);
		_navPrevMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.navigate.next"), YodiEnv.getIcon("navigate_right16.png"));
		mi.setActionCommand("next");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mi.addActionListener(this);
		menu.add(mi);
		_navNextMi = mi;

		mi = new JMenuItem(YodiEnv.getString("mnw.navigate.end"), YodiEnv.getIcon("navigate_end16.png"));
		mi.setActionCommand("end");
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
		mi.addActionListener(this);
		menu.add(mi);
		_navEndMi = mi;

		//
		// Help Menu
		//

		mb.add(Box.createHorizontalGlue());
		menu = new JMenu(YodiEnv.getString("mnw.help"));
		mb.add(menu);

		mi = new JMenuItem(YodiEnv.getString("mnw.help") + "...", YodiEnv.getIcon("help16.png"));
		mi.setActionCommand("help");
		mi.addActionListener(this);
		menu.add(mi);

		mi = new JMenuItem(YodiEnv.getString("abw.title") + "...", YodiEnv.getIcon("about16.png"));
		mi.setActionCommand("showabout");
		mi.addActionListener(this);
		menu.add(mi);

		return mb;
	}

	/**
	 * Top toolbar: file buttons, transpose and tempo spinners, play/stop, the playback toggles,
	 * meta-event navigation and the examiner buttons.
	 */
	private JToolBar createTopToolBar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);

		JButton btn = new JButton(YodiEnv.getIcon("open24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("open");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.open"));
		tb.add(btn);

		btn = new JButton(YodiEnv.getIcon("midi_explorer24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("explore");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.file_explore"));
		tb.add(btn);

		tb.addSeparator();

		btn = new JButton(YodiEnv.getIcon("save24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("save");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.save"));
		tb.add(btn);
		_saveBtn = btn;

		btn = new JButton(YodiEnv.getIcon("saveas24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("saveAs");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.save_as"));
		tb.add(btn);
		_saveAsBtn = btn;

		tb.addSeparator();

		// Range -128..128 in steps of 1; the text field is read-only, so only the arrows change
		// the value, and each step fires stateChanged.
		_transposeSpinner = new JSpinner(new SpinnerNumberModel(0, -128, 128, 1));
		((JSpinner.DefaultEditor) _transposeSpinner.getEditor()).getTextField().setEditable(false); // No editing!
		_transposeSpinner.addChangeListener(this);
		_transposeSpinner.setToolTipText(YodiEnv.getString("mnw.tp.transpose"));
		GUIUtils.setSpinnerWidth(_transposeSpinner, 3);

		Box boxPnl = Box.createHorizontalBox();
		boxPnl.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		boxPnl.add(new JLabel(YodiEnv.getIcon("key24.png")));
		boxPnl.add(Box.createHorizontalStrut(3));
		boxPnl.add(_transposeSpinner);
		boxPnl.setMaximumSize(boxPnl.getPreferredSize());
		tb.add(boxPnl);

		// TEMPO SPINNER

		boxPnl = Box.createHorizontalBox();
		boxPnl.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		// Starts at 120 BPM; setSequence replaces it with the sequence's initial tempo, limited by
		// the TempoMessage minimum and maximum.
		_tempoSpinner = new JSpinner(new SpinnerNumberModel(120, TempoMessage.MIN_TEMPO_BPM, TempoMessage.MAX_TEMPO_BPM, 1));
		_tempoSpinner.addChangeListener(this);
		_tempoSpinner.setToolTipText(YodiEnv.getString("mnw.tp.set_tempo"));
		GUIUtils.setSpinnerWidth(_tempoSpinner, 3);

		boxPnl.add(new JLabel(YodiEnv.getIcon("tempo24.png")));
		boxPnl.add(Box.createHorizontalStrut(3));
		boxPnl.add(_tempoSpinner);
		boxPnl.setMaximumSize(boxPnl.getPreferredSize());
		tb.add(boxPnl);

		tb.addSeparator();

		btn = new JButton(YodiEnv.getIcon("media_play24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("play");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("tp.start"));
		tb.add(btn);
		_startStopBtn = btn;

		// One UI shared by the three toggles; it paints the selected state in the frame's
		// background colour, so selection shows only through the selected icon.
		MetalToggleButtonUI ui = new MetalToggleButtonUI() {
			@Override
			protected Color getSelectColor() {
				return MidiYodi.this.getBackground();
			}
		};
		tb.addSeparator();

		JToggleButton tBtn = new JToggleButton(YodiEnv.getIcon("repeat_off24.png"), false);
		tBtn.setSelectedIcon(YodiEnv.getIcon("repeat_on24.png"));
		tBtn.setMargin(new Insets(1, 1, 1, 1));
		tBtn.setActionCommand("repeat");
		tBtn.addActionListener(this);
		tBtn.setToolTipText(YodiEnv.getString("mnw.tp.playback_loop"));
		tBtn.setUI(ui);
		if (MAC_OS_X) {
			tBtn.setPreferredSize(new Dimension(32, 32));
		}
		tb.add(tBtn);
		_repeatBtn = tBtn;

		// The unselected icon is snap_on because actionPerformed sets snap to the inverse of the
		// button state: unselected means snapping is active.
		tBtn = new JToggleButton(YodiEnv.getIcon("snap_on24.png"), false);
		tBtn.setSelectedIcon(YodiEnv.getIcon("snap_off24.png"));
		tBtn.setMargin(new Insets(1, 1, 1, 1));
		tBtn.setActionCommand("snap");
		tBtn.addActionListener(this);
		tBtn.setToolTipText(YodiEnv.getString("mnw.tp.playback_snap"));
		tBtn.setUI(ui);
		if (MAC_OS_X) {
			tBtn.setPreferredSize(new Dimension(32, 32));
		}
		tb.add(tBtn);
		_snapBtn = tBtn;

		// Starts selected, so auto-scroll is on by default.
		tBtn = new JToggleButton(YodiEnv.getIcon("auto_scroll_off24.png"), true);
		tBtn.setSelectedIcon(YodiEnv.getIcon("auto_scroll_on24.png"));
		tBtn.setMargin(new Insets(1, 1, 1, 1));
		tBtn.setActionCommand("autoscroll");
		tBtn.addActionListener(this);
		tBtn.setToolTipText(YodiEnv.getString("mnw.tp.playback_scroll"));
		tBtn.setUI(ui);
		if (MAC_OS_X) {
			tBtn.setPreferredSize(new Dimension(32, 32));
		}
		tb.add(tBtn);
		_autoScrollBtn = tBtn;

		tb.addSeparator();

		JPanel navPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		navPnl.setBorder(BorderFactory.createEtchedBorder());
		navPnl.setOpaque(false);
		tb.add(navPnl);

		btn = new JButton(YodiEnv.getIcon("navigate_beginning16.png"));
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setActionCommand("home");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.navigate.home"));
		navPnl.add(btn);
		_navHomeBtn = btn;

		btn = new JButton(YodiEnv.getIcon("navigate_left16.png"));
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setActionCommand("prev");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.navigate.prev"));
		navPnl.add(btn);
		_navPrevBtn = btn;

		// The order of these icons must match the indices in getNavigationType: 0 marker, 1 time
		// signature, 2 key signature, 3 tempo, 4 lyric, 5 text.
		Object[] items = { YodiEnv.getIcon("bookmarks16.png"), YodiEnv.getIcon("time16.png"),
				YodiEnv.getIcon("key16.png"), YodiEnv.getIcon("tempo16.png"), YodiEnv.getIcon("microphone16.png"),
				YodiEnv.getIcon("text16.png") };
		_navigationCmb = new JComboBox(items);

		// The combo keeps its own width but takes the nav buttons' height, so the row stays level.
		Dimension btnSize = _navPrevBtn.getPreferredSize();
		Dimension comboSize = _navigationCmb.getPreferredSize();
		comboSize.setSize(comboSize.getWidth(), btnSize.getHeight());
		_navigationCmb.setPreferredSize(comboSize);
		_navigationCmb.setMaximumSize(comboSize);
		_navigationCmb.setFocusable(false);
		_navigationCmb.setToolTipText(YodiEnv.getString("mnw.tp.navigate.meta"));
		navPnl.add(_navigationCmb);

		btn = new JButton(YodiEnv.getIcon("navigate_right16.png"));
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setActionCommand("next");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.navigate.next"));
		navPnl.add(btn);
		_navNextBtn = btn;

		btn = new JButton(YodiEnv.getIcon("navigate_end16.png"));
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setActionCommand("end");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.navigate.end"));
		navPnl.add(btn);
		_navEndBtn = btn;

		navPnl.setMaximumSize(navPnl.getPreferredSize());

		tb.add(Box.createHorizontalGlue());

		btn = new JButton(YodiEnv.getIcon("event_examiner24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("showee");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.event_examiner"));
		tb.add(btn);
		_eventExamBtn = btn;

		btn = new JButton(YodiEnv.getIcon("keyboard24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("showke");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.key_examiner"));
		tb.add(btn);
		_keyExamBtn = btn;

		btn = new JButton(YodiEnv.getIcon("score24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("showse");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.score_examiner"));
		tb.add(btn);
		_scoreExamBtn = btn;

		return tb;
	}

	/**
	 * Bottom toolbar: undo/redo, section removal, event and channel editing, track
	 * add/remove/copy/move, and the measure-width slider.
	 */
	private JToolBar createBottomToolBar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);

		JButton btn = new JButton(YodiEnv.getIcon("undo24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("undo");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.undo"));
		tb.add(btn);
		_undoBtn = btn;

		btn = new JButton(YodiEnv.getIcon("redo24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("redo");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.redo"));
		tb.add(btn);
		_redoBtn = btn;

		tb.addSeparator();

		btn = new JButton(YodiEnv.getIcon("selection_delete24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("cut section");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.remove_section"));
		tb.add(btn);
		_cutSectionBtn = btn;

		tb.addSeparator();

		btn = new JButton(YodiEnv.getIcon("message_add24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("add_event");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.add_event"));
		tb.add(btn);
		_addEventBtn = btn;

		btn = new JButton(YodiEnv.getIcon("change_channel24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("change_channel");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.change_channel"));
		tb.add(btn);
		_changeChannelBtn = btn;

		tb.addSeparator();

		btn = new JButton(YodiEnv.getIcon("track_add24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("track_add");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.track_add"));
		tb.add(btn);
		_addTrackBtn = btn;

		btn = new JButton(YodiEnv.getIcon("track_remove24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("track_remove");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.track_remove"));
		tb.add(btn);
		_removeTrackBtn = btn;

		btn = new JButton(YodiEnv.getIcon("track_copy24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("track_copy");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.track_copy"));
		tb.add(btn);
		_copyTrackBtn = btn;

		btn = new JButton(YodiEnv.getIcon("track_up24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("track_up");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.track_up"));
		tb.add(btn);
		_moveTrackUpBtn = btn;

		btn = new JButton(YodiEnv.getIcon("track_down24.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("track_down");
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("mnw.tp.track_down"));
		tb.add(btn);
		_moveTrackDownBtn = btn;

		// Nimbus gets a separator instead of the glue
		if (UIManager.getLookAndFeel().getName().toLowerCase().startsWith("nimbus")) {
			tb.addSeparator();
		} else {
			tb.add(Box.createHorizontalGlue());
		}

		// Measure width in the range 1..2000, starting at the drawer's default; it is not
		// focusable, and its changes reach stateChanged.
		_hSlider = new JSlider(JSlider.HORIZONTAL);
		_hSlider.setMinimum(1);
		_hSlider.setMaximum(2000);
		_hSlider.setValue(SequenceDrawer.DEFAULT_MEASURE_WIDTH);
		_hSlider.setMaximumSize(new Dimension(100, 30));
		_hSlider.setFocusable(false);
		_hSlider.addChangeListener(this);
		tb.add(_hSlider);

		return tb;
	}

	/**
	 * The tracks panel is created before the bottom toolbar because createBottomToolBar builds
	 * _hSlider; a FileDrop on the whole pane routes dropped files to filesDropped.
	 */
	private JPanel createContentPane() {
		JPanel pnl = new JPanel(new BorderLayout());

		_tracksPanel = new TracksPanel();

		pnl.add(createTopToolBar(), BorderLayout.PAGE_START);
		pnl.add(_tracksPanel, BorderLayout.CENTER);
		pnl.add(createBottomToolBar(), BorderLayout.PAGE_END);

		// Add a file drop listener
		new FileDrop(pnl, this);

		return pnl;
	}

	/**
	 * With a file loaded, the title becomes base title, file name and a localized type label plus
	 * the number, for example "...: song.mid (<label> 1)".
	 */
	private void setTitle() {
		String title = "MidiYodi " + YodiEnv.getString(TITLE);
		if (_midiFile != null) {
			title = String.format("%s: %s (%s %d)", title, _midiFile.getName(),
					YodiEnv.getString("mnw.type"), _midiFile.getType());
		}
		setTitle(title);
	}

	public MidiFile getMidiFile() {
		return _midiFile;
	}

	/**
	 * Packs only while the explorer is not displayable; after it has been shown once, later calls
	 * keep its current size.
	 */
	private void exploreMidiFiles() {
		if (!_midiFileExplorer.isDisplayable()) {
			_midiFileExplorer.pack();
		}
		_midiFileExplorer.setVisible(true);
	}

	/**
	 * The chooser's current size is written back as its preferred size, so it reopens at the size
	 * the user left it.
	 */
	private void openMidiFile() {
		File file = null;
		int res = _fileChooser.showOpenDialog(this);
		_fileChooser.setPreferredSize(_fileChooser.getSize());
		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}
		file = _fileChooser.getSelectedFile();
		// The directory is stored only on approval, before the load is attempted.
		YodiEnv.getPreferences().setMidiFilePath(_fileChooser.getCurrentDirectory().getAbsolutePath());

		loadMidiFile(file, true);
	}

	/**
	 * Returns false when the trial limit blocks the open or any exception occurs; on success the
	 * undo history is reset and the window title and controls are refreshed.
	 */
	public boolean loadMidiFile(File file, boolean notifyUser) {
		try {
			// With notifyUser and no valid licence, the open is refused once 3 attempts are
			// counted. With a startup file, the count is 1 after startup, two user opens bring it
			// to 3, and the third user open is refused.
			if (notifyUser && !YodiEnv.getPreferences().isLicenseKeyValid() && _openedFilesCount >= 3) {
				showTrialMessage();
				return false;
			}

			_openedFilesCount++;
			// The sequence is read first, so a file that fails to parse leaves the current file.
			Sequence seq = MidiSystem.getSequence(file);
			// Parsing has already succeeded, so the file is recorded before the player gets the
			// new sequence.
			_midiFile = new MidiFile(file);
			setSequence(seq, true);
			// History is cleared and seeded with the loaded sequence, giving undo a baseline that
			// an edit can return to.
			YodiEnv.getUndoHandler().clearSequenceHistory();
			YodiEnv.getUndoHandler().addSequenceHistory(_player.getSequence());

			if (notifyUser) {
				// Can we help the user in any way?
				String msg = null;
				// A type 0 file that needs trackifying, or any file with a track spanning several
				// channels, prompts once; Yes runs trackify, which also adds a history entry and
				// switches the file type to 1.
				if (_midiFile.getType() == 0 && _player.getSequenceInfo().needTrackifying()) {
					msg = YodiEnv.getString("mnw.msg.filetype0");
				} else if (_player.getSequenceInfo().hasMultiChannelTrack()) {
					msg = YodiEnv.getString("mnw.msg.multichannel");
				}

				if (msg != null && showYesNoDialog(this, msg) == JOptionPane.YES_OPTION) {
					trackify();
				}
			}

			setSensitivity();
			setTitle();
			return true;
		} catch (Exception ex) {
			showException(_frame, YodiEnv.getString("mnw.msg.open_fail") + ": " + file.getName(), ex, false);
			return false;
		}
	}

	/**
	 * Save As: the dialog supplies target file, MIDI file type and PPQ resolution, defaulting to
	 * the current type and the sequence's resolution.
	 */
	private void saveNewMidiFile() {
		SaveAsDialog sad = new SaveAsDialog(YodiEnv.getPreferences().getMidiFilePath(),
				_midiFile.getType(), _player.getSequence().getResolution());
		if (sad.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File newFile = sad.getSelectedFile();
		int newType = sad.getMidiFileType();
		int newPPQ = sad.getPPQResolution();

		// Append extension
		if (!newFile.getName().contains(".")) {
			newFile = new File(newFile.getPath() + ".mid");
		}

		// User wants to overwrite?
		if (newFile.canRead()) {
			int answer = showYesNoDialog(this, newFile.getName() + "\n" + YodiEnv.getString("mnw.msg.file_exist"));
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
		}

		try {
			Sequence newSeq = _player.getSequence();
			// Type 1 to 0 merges into one track at the new PPQ, type 0 to 1 splits into tracks and
			// then clones at the new PPQ, and a same-type save clones only when the PPQ differs;
			// otherwise the player's own sequence is written.
			if (_midiFile.getType() == 1 && newType == 0) {
				newSeq = MidiUtils.singleTrackify(_player.getSequence(), newPPQ);
			} else if (_midiFile.getType() == 0 && newType == 1) {
				newSeq = MidiUtils.cloneSequence(MidiUtils.trackify(_player.getSequence()), newPPQ);
			} else if (_player.getSequence().getResolution() != newPPQ) {
				newSeq = MidiUtils.cloneSequence(_player.getSequence(), newPPQ);
			}

			// Save the file
			MidiUtils.saveSequence(newSeq, newType, newFile);

			// The file record now points at the new path and type, so a later plain Save writes
			// there.
			_midiFile = new MidiFile(newFile, newType);
			_hasUnsavedChanges = false;

			// If the sequence was converted, show the converted one
			if (newSeq != _player.getSequence()) {
				// An identity comparison: only a converted sequence is shown, and it replaces the
				// display with the track count treated as changed.
				setSequence(newSeq, true);
			}
			setTitle();
		} catch (Exception ex) {
			showException(_frame, YodiEnv.getString("mnw.msg.save_fail") + ": " + newFile.getName(), ex, false);
		}
		// Runs after a failed save too, so the chosen directory is remembered; a cancel or a
		// declined overwrite returns before this line.
		YodiEnv.getPreferences().setMidiFilePath(sad.getCurrentDirectory().getAbsolutePath());
	}

	/**
	 * Plain save to the current file with its current type; before writing it sets a fixed
	 * identifying text event on track 0.
	 */
	private void saveMidiFile() {
		String stamp = "MidiYodi 2021.1.1 (Halsteren) (www.music-tools.example/midiyodi)";

		try {
			_player.getSequenceInfo().getTrackInfo(0).setTextEvent(stamp);
			MidiUtils.saveSequence(_player.getSequence(), _midiFile.getType(), _midiFile.getFile());
			// Cleared only on success, so exit still sees unsaved changes after a failed save.
			_hasUnsavedChanges = false;
		} catch (Exception ex) {
			showException(_frame, YodiEnv.getString("mnw.msg.save_fail") + ": " + _midiFile.getName(), ex, false);
		}
	}

	/**
	 * Saves tracks of the current file separately; setSensitivity enables it only for type 1 files
	 * with a valid licence.
	 */
	private void splitMidiFile() {
		TrackSaverDialog mfs = new TrackSaverDialog(_midiFile.getFile(), _player.getSequenceInfo());
		mfs.setLocationRelativeTo(this);
		mfs.setVisible(true);
	}

	/**
	 * Installs a sequence in the player and resets the view; numTracksChanged decides whether
	 * listeners and track rows are rebuilt.
	 */
	private void setSequence(Sequence seq, boolean numTracksChanged) throws Exception {
		if (numTracksChanged) {
			YodiEnv.clearEventListeners();
		}
		_player.setSequence(seq);

		// Reset a couple of values
		_currentKey = 0;
		// _currentKey is zeroed first so the spinner reset transposes by 0 - 0. If the old offset
		// were kept, a spinner moving from 3 to 0 would transpose the new sequence by -3.
		_transposeSpinner.setValue(new Integer(0));
		// Setting the spinners and slider fires stateChanged when a value changes, which pushes
		// the initial tempo to the player and reapplies the default measure width.
		_tempoSpinner.setValue(new Integer(_player.getSequenceInfo().getInitialTempoBPM()));
		_hSlider.setValue(SequenceDrawer.DEFAULT_MEASURE_WIDTH);

		drawSequence(numTracksChanged);
	}

	/**
	 * Redraws the tracks panel; with a changed track count it first rebuilds the listener list.
	 */
	private void drawSequence(boolean numTracksChanged) {
		if (numTracksChanged) {
			// clearEventListeners also removes this window, so it re-registers for the three event
			// types that only refresh sensitivity.
			YodiEnv.clearEventListeners();
			// Event types that update the sensitivity, see actionPerformed(AppActionEvent)
			YodiEnv.addEventListener(this, AppActionEvent.SEQ_PLAYBACK_CHANGED);
			YodiEnv.addEventListener(this, AppActionEvent.TRACK_SELECTION_CHANGED);
			YodiEnv.addEventListener(this, AppActionEvent.SEQUENCE_SELECTION_CHANGED);
			// The lyrics dialog is hidden whenever the track layout is rebuilt.
			_karaookeDlg.setVisible(false);
		}
		_tracksPanel.showSequence(numTracksChanged);
		// The slider's width is reapplied after showSequence, which may rebuild the track rows.
		_tracksPanel.setMeasureWidth(_hSlider.getValue());
		setSensitivity();
	}

	private void rewind() {
		_player.setTickPosition(0);
	}

	private void toEnd() {
		long pos = _player.getTickLength() - 1;
		_player.setTickPosition(pos);
	}

	private void stepPlayback(boolean forward) {
		long currPos = _player.getTickPosition();
		long newPos;
		if (forward) {
			newPos = currPos + 500;
			if (newPos > _player.getTickLength()) {
				newPos = _player.getTickLength();
			}
		} else {
			newPos = currPos - 500;
			if (newPos < 0) {
				newPos = 0;
			}
		}
		_player.setTickPosition(newPos);
	}

	/**
	 * Returns false only when the user cancels the unsaved-changes prompt or the save chosen there
	 * fails. Otherwise the process
	 * terminates, so the return of true is never observed by a caller. The prompt only appears
	 * with a valid licence, because saving is disabled without one.
	 */
	public boolean exit() {
		// This method is called when user selects X or Quit

		if (_hasUnsavedChanges && YodiEnv.getPreferences().isLicenseKeyValid()) {
			String values[] = new String[] { YodiEnv.getString("mnw.save_exit"), YodiEnv.getString("mnw.exit"),
					YodiEnv.getString("mnw.back") };
			// Option indices map to the standard return values: Save & Exit is 0 (YES_OPTION),
			// Exit is 1 (NO_OPTION), Back is 2, and closing the dialog gives -1; both of the last
			// cases keep the window open.
			int answer = JOptionPane.showOptionDialog(this, YodiEnv.getString("mnw.msg.exit_confirm"), null,
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, values, null);

			if (answer == JOptionPane.YES_OPTION) {
				saveMidiFile();
				// A failed save keeps the window open, as Back does, so the changes are not lost.
				if (_hasUnsavedChanges) {
					return false;
				}
			} else if (answer != JOptionPane.NO_OPTION) {
				return false;
			}
		}

		// Ok to exit...
		_player.close();

		try {
			YodiEnv.getPreferences().setMainWindowRectangle(GUIUtils.getPositionAndSize(this));
			YodiEnv.getPreferences().setFileExplorerRectangle(GUIUtils.getPositionAndSize(_midiFileExplorer));
			YodiEnv.getPreferences().setJukeboxRectangle(GUIUtils.getPositionAndSize(_jukebox));
			// The chooser's full bounds are stored, but the constructor reuses only the width and
			// height.
			Rectangle rect = new Rectangle(_fileChooser.getX(), _fileChooser.getY(),
					_fileChooser.getWidth(), _fileChooser.getHeight());
			YodiEnv.getPreferences().setFileChooserRectangle(rect);
			YodiEnv.getPreferences().savePreferences();
		} catch (Exception ex) {
			// Just print stack trace!
			ex.printStackTrace();
		}

		try {
			// Only when the licence was not valid at startup, a request is opened that reports the
			// current licence flag, the OS name with spaces turned into dashes, and the OS
			// version; the response is closed unread, and failures are only printed.
			if (!_validLicenceAtStartup) {
				final String LOG_URL = "http://www.music-tools.example/php/midiyodi_usage.php?version=2021.1.1&key="
						+ (YodiEnv.getPreferences().isLicenseKeyValid() ? "1" : "0")
						+ "&osname=" + System.getProperty("os.name").replace(" ", "-")
						+ "&osversion=" + System.getProperty("os.version");
				URL url = new URL(LOG_URL);
				URLConnection yc = url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
				in.close();
			}
		} catch (Exception ex) {
			// Just print stack trace!
			ex.printStackTrace();
		}
		// The process ends here, so the return below is never reached.
		System.exit(0);
		return true;
	}

	/**
	 * Joins the data of every lyric meta event in list order, turns each carriage return into a
	 * newline, and deletes every slash and backslash. For example, lyric events "Twin/", "kle\r"
	 * become "Twinkle" followed by a newline.
	 */
	public void showKaraooke() {
		ArrayList<MidiEvent> al = _player.getSequenceInfo().getLyricEvents();
		StringBuffer buf = new StringBuffer();
		for (MidiEvent event : al) {
			MetaMessage mm = (MetaMessage) event.getMessage();
			buf.append(MetaMessageUtils.getDataString(mm));
		}
		// Remove '/', '\', and fix line breaks
		for (int i = 0; i < buf.length(); i++) {
			if (buf.charAt(i) == '\r') {
				buf.setCharAt(i, '\n');
			}
		}
		int idx;
		// Each pass rescans from the start, so the loop ends only when no slash is left.
		while ((idx = buf.indexOf("/")) != -1) {
			buf.deleteCharAt(idx);
		}
		while ((idx = buf.indexOf("\\")) != -1) {
			buf.deleteCharAt(idx);
		}

		_karaookeDlg.setLyrics(buf.toString());
		GUIUtils.centerWindow(this, _karaookeDlg);
		_karaookeDlg.setVisible(true);
	}

	/**
	 * Entry point for the Mac open-file handler registered by reflection; it passes notifyUser
	 * true, so the trial limit and the trackify prompt apply.
	 */
	public void loadLaunchFile(String path) {
		log(this, path);
		loadMidiFile(new File(path), true);
	}

	public void showAbout() {
		GUIUtils.centerWindow(this, _aboutDlg);
		_aboutDlg.setVisible(true);
	}

	public void showPreferences() {
		GUIUtils.centerWindow(this, _prefDlg);
		_prefDlg.setVisible(true);
	}

	public void showPlaylist() {
		_jukebox.setVisible(true);
	}

	/**
	 * Opens one examiner per selected track; any command other than showee or showke opens the
	 * score examiner.
	 */
	public void showExaminer(String examiner) {
		for (TrackInfo ti : _tracksPanel.getSelectedTracks()) {
			if (examiner.equals("showee")) {
				_tracksPanel.openEventExaminer(ti);
			} else if (examiner.equals("showke")) {
				_tracksPanel.openKeyExaminer(ti);
			} else {
				_tracksPanel.openScoreExaminer(ti);
			}
		}
	}

	/**
	 * Without a section selection, both ends of the range start at the current playback tick.
	 */
	public void showSectionSelectionDialog() {
		SectionSelectionDialog dlg = new SectionSelectionDialog(this, _player.getSequenceInfo());
		SequenceRange ss = _player.getSequenceInfo().getSequenceSelection();
		if (ss == null) {
			dlg.setFromTick(_player.getTickPosition());
			dlg.setToTick(_player.getTickPosition());
		} else {
			dlg.setFromTick(ss.getStartTick());
			dlg.setToTick(ss.getStopTick());
		}

		GUIUtils.centerWindow(this, dlg);
		dlg.setVisible(true);
	}

	/**
	 * With nothing selected, track 0 is selected whatever the direction; otherwise the first
	 * selected track moves by one. Targets outside 0..count-1 are ignored: with 3 tracks and track
	 * 2 selected, down gives 3 and nothing happens.
	 */
	public void navigateTracks(boolean down) {
		int targetTrackIdx = 0;
		ArrayList<TrackInfo> selectedTracks = _tracksPanel.getSelectedTracks();
		if (!selectedTracks.isEmpty()) {
			targetTrackIdx = selectedTracks.get(0).getTrackIndex();
			if (down) {
				targetTrackIdx += 1;
			} else {
				targetTrackIdx -= 1;
			}
		}
		if (targetTrackIdx < 0 || targetTrackIdx >= _tracksPanel.getNumTracks()) {
			return;
		}
		_tracksPanel.selectTrack(targetTrackIdx);
		_tracksPanel.showTrack(targetTrackIdx);
	}

	//------------------------------------------------------------------------
	// Actions
	//------------------------------------------------------------------------

	public boolean addTrack() {
		// Initial target track where we want to add the new track
		int index = _player.getSequenceInfo().getTrackCount();
		// Without a selection the new track goes at the end (index = track count); otherwise it
		// goes right after the selected track, so selecting track 2 inserts at 3.
		TrackInfo selectedTrack = _tracksPanel.getSelectedTrack();
		if (selectedTrack != null) {
			index = selectedTrack.getTrackIndex() + 1;
		}
		try {
			// setSequence must run before saveSequenceHistory, because the history records the
			// player's current sequence; errors are reported, yet the method still returns true.
			Sequence seq = MidiUtils.addTrack(_player.getSequence(), index, 0, 0);
			setSequence(seq, true);
			saveSequenceHistory();
			// The panel is laid out again before the new row is selected and scrolled into view.
			_tracksPanel.validate();
			// Set the cursor to the added track (below original track)
			_tracksPanel.selectTrack(index);
			_tracksPanel.showTrack(index);
		} catch (Exception ex) {
			showException(this, "MidiYodi.addTrack", ex, false);
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns false when nothing is selected or the user declines; the prompt lists the tracks
	 * with 1-based numbers.
	 */
	public boolean removeTracks() {
		ArrayList<TrackInfo> selectedTracks = _tracksPanel.getSelectedTracks();
		if (selectedTracks.isEmpty()) {
			return false;
		}
		StringBuffer trackNames = new StringBuffer();
		for (TrackInfo ti : selectedTracks) {
			trackNames.append("\n" + (ti.getTrackIndex() + 1) + " - " + ti.getTrackName());
		}
		int answer = showYesNoDialog(this, YodiEnv.getString("mnw.msg.remove_tracks") + trackNames.toString());
		if (answer != JOptionPane.YES_OPTION) {
			return false;
		}
		try {
			// The player removes the tracks itself, so no new sequence is installed;
			// drawSequence(true) rebuilds the rows and listeners for the smaller count.
			_player.removeTracks(selectedTracks);
			drawSequence(true);
			saveSequenceHistory();
		} catch (Exception ex) {
			showException(this, "MidiYodi.removeSelectedTracks", ex, false);
			ex.printStackTrace();
		}
		return true;
	}

	public boolean copyTrack() {
		TrackInfo selectedTrack = _tracksPanel.getSelectedTrack();
		if (selectedTrack == null) {
			return false;
		}
		// The copy lands right after the source, so selecting index + 1 moves the cursor to it.
		int targetIdx = selectedTrack.getTrackIndex() + 1;
		try {
			Sequence seq = MidiUtils.copyTrack(_player.getSequence(), selectedTrack.getTrackIndex());
			setSequence(seq, true);
			saveSequenceHistory();
			_tracksPanel.validate();
			// Set the cursor to the track below original track
			_tracksPanel.selectTrack(targetIdx);
			_tracksPanel.showTrack(targetIdx);
		} catch (Exception ex) {
			showException(this, "MidiYodi.copyTrack", ex, false);
			ex.printStackTrace();
		}
		return true;
	}

	public boolean moveTrack(boolean moveDown) {
		TrackInfo selectedTrack = _tracksPanel.getSelectedTrack();
		if (selectedTrack == null) {
			return false;
		}
		int sourceIdx = selectedTrack.getTrackIndex();
		int targetIdx = (moveDown ? sourceIdx + 1 : sourceIdx - 1);
		int trackCnt = _player.getSequenceInfo().getTrackCount();

		// Both indices must lie in 0..count-1: moving track 0 up gives -1 and returns false
		// without touching the sequence.
		if ((sourceIdx < 0 || sourceIdx >= trackCnt) || (targetIdx < 0 || targetIdx >= trackCnt)) {
			return false;
		}
		try {
			// A move is a swap with the neighbouring track; selection follows the moved track to
			// its new index.
			Sequence seq = MidiUtils.swapTracks(_player.getSequence(), sourceIdx, targetIdx);
			setSequence(seq, true);
			saveSequenceHistory();
			_tracksPanel.validate();
			// Set the cursor to the moved track
			_tracksPanel.selectTrack(targetIdx);
			_tracksPanel.showTrack(targetIdx);
		} catch (Exception ex) {
			showException(this, "MidiYodi.moveTrack", ex, false);
			ex.printStackTrace();
		}
		return true;
	}

	private void removeSection() {
		SequenceRange ss = _player.getSequenceInfo().getSequenceSelection();
		if (ss == null) {
			return;
		}
		long from = ss.getStartTick();
		long to = ss.getStopTick();
		// With snap-to-beat the stop tick is pulled back by one, so a selection of 0..960 removes
		// 0..959 and the tick where the next range begins is kept.
		if (_player.getSnapToBeat()) {
			to -= 1; // Remove the gap between two adjacent ranges!
		}

		int answer = showYesNoDialog(this, YodiEnv.getString("mnw.msg.remove_section"));
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			// Only InvalidMidiDataException is handled here; other exceptions propagate to
			// actionPerformed and skip the selection reset below.
			_player.removeSection(from, to);
			saveSequenceHistory();
			drawSequence(false);
		} catch (InvalidMidiDataException ex) {
			showException(this, "MidiYodi.removeSection()", ex, false);
		}
		// After a removal attempt the selection and its highlight are cleared; declining the
		// prompt returns before this and keeps them.
		_player.getSequenceInfo().setSequenceSelection(null);
		getTracksPanel().highlightSection(0, 0);
	}

	public void undo() throws Exception {
		// Steps back in the undo handler and installs a clone of that entry; comparing track
		// counts decides whether track rows and listeners are rebuilt. No history entry is added.
		Sequence seq = MidiUtils.cloneSequence(YodiEnv.getUndoHandler().getPreviousSequence());
		boolean numTracksChanged = (seq.getTracks().length != YodiEnv.getSequencePlayer().getSequence().getTracks().length);
		setSequence(seq, numTracksChanged);
	}

	public void redo() throws Exception {
		// Mirrors undo with the next entry; the handler's hasNextSequence drives the redo
		// controls.
		Sequence seq = MidiUtils.cloneSequence(YodiEnv.getUndoHandler().getNextSequence());
		boolean numTracksChanged = (seq.getTracks().length != YodiEnv.getSequencePlayer().getSequence().getTracks().length);
		setSequence(seq, numTracksChanged);
	}

	//------------------------------------------------------------------------
	// File Drop Listener
	//------------------------------------------------------------------------

	@Override
	public void filesDropped(File[] files, DropTargetDropEvent event) {
		// Only the first dropped file is loaded, through the same path as Open, trial limit
		// included.
		if (files != null && files.length > 0) {
			loadMidiFile(files[0], true);
		}
	}

	//------------------------------------------------------------------------
	// Playback Methods
	//------------------------------------------------------------------------

	// Maps the navigation combo entry to a MIDI meta message type
	private int getNavigationType() {
		// Index -1 (no selection) or any unmatched index yields 0, which the player receives as
		// the meta type.
		switch (_navigationCmb.getSelectedIndex()) {
		case 0: return MetaMessageUtils.MARKER_TEXT;
		case 1: return MetaMessageUtils.TIME_SIGNATURE;
		case 2: return MetaMessageUtils.KEY_SIGNATURE;
		case 3: return MetaMessageUtils.TEMPO;
		case 4: return MetaMessageUtils.LYRIC_TEXT;
		case 5: return MetaMessageUtils.TEXT;
		}
		return 0;
	}

	private void navigate(String action) {
		if (action.equals("next")) {
			_player.goToNextMetaTick(getNavigationType());
		} else if (action.equals("prev")) {
			_player.goToPreviousMetaTick(getNavigationType());
		} else if (action.equals("home")) {
			// Home jumps to tick 0 and End to the full tick length; prev and next search for the
			// meta type picked in the combo.
			_player.setTickPosition(0);
		} else if (action.equals("end")) {
			_player.setTickPosition(_player.getTickLength());
		}
	}

	/**
	 * Splits the player's sequence into tracks, records history, then redraws with the track count
	 * treated as changed, and marks the file as type 1 for later saves and the title.
	 */
	private void trackify() throws Exception {
		_player.trackify();
		saveSequenceHistory();
		setSequence(_player.getSequence(), true);
		_midiFile.setType(1);
		setTitle();
	}

	/**
	 * Each selected track flips its own mute or solo state, so with mixed states they do not end
	 * up uniform.
	 */
	private void muteSoloSelectedTracks(String actionCommand) {
		for (TrackInfo ti : _tracksPanel.getSelectedTracks()) {
			int trackIdx = ti.getTrackIndex();
			if (actionCommand.equals("mute")) {
				boolean isMute = _player.isTrackMute(trackIdx);
				_player.setTrackMute(trackIdx, !isMute);
			} else {
				boolean isSolo = _player.isTrackSolo(trackIdx);
				_player.setTrackSolo(trackIdx, !isSolo);
			}
		}
	}

	//------------------------------------------------------------------------
	// Notification Methods
	//------------------------------------------------------------------------

	@Override
	public void actionPerformed(AppActionEvent event) {
		// All three event types only refresh the controls; these are exactly the types
		// drawSequence registers for.
		if (event.getType() == AppActionEvent.SEQ_PLAYBACK_CHANGED) {
			setSensitivity();
		} else if (event.getType() == AppActionEvent.TRACK_SELECTION_CHANGED) {
			setSensitivity();
		} else if (event.getType() == AppActionEvent.SEQUENCE_SELECTION_CHANGED) {
			setSensitivity();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The wait cursor is reset and setSensitivity runs in the finally block, so both
			// happen after failed actions and early returns too.
			setCursor(new Cursor(Cursor.WAIT_CURSOR));

			String action = e.getActionCommand();
			if (action.equals("open")) {
				openMidiFile();
			} else if (action.equals("explore")) {
				exploreMidiFiles();
			} else if (action.equals("save")) {
				saveMidiFile();
			} else if (action.equals("saveAs")) {
				saveNewMidiFile();
			} else if (action.equals("split")) {
				splitMidiFile();
			} else if (action.equals("play")) {
				_player.play();
			} else if (action.equals("stop")) {
				_player.stop();
			} else if (action.equals("repeat")) {
				_player.setRepeat(((JToggleButton) e.getSource()).isSelected());
			} else if (action.equals("snap")) {
				// Inverted on purpose: the snap toggle's selected state means snap is off.
				_player.setSnapToBeat(!((JToggleButton) e.getSource()).isSelected());
			} else if (action.equals("next")) {
				navigate("next");
			} else if (action.equals("prev")) {
				navigate("prev");
			} else if (action.equals("home")) {
				navigate("home");
			} else if (action.equals("end")) {
				navigate("end");
			} else if (action.equals("trackify")) {
				trackify();
			} else if (action.equals("cut section")) {
				removeSection();
			} else if (action.equals("undo")) {
				undo();
			} else if (action.equals("redo")) {
				redo();
			} else if (action.equals("track_add")) {
				addTrack();
			} else if (action.equals("track_copy")) {
				copyTrack();
			} else if (action.equals("track_remove")) {
				removeTracks();
			} else if (action.equals("track_down")) {
				moveTrack(true);
			} else if (action.equals("track_up")) {
				moveTrack(false);
			} else if (action.equals("showabout")) {
				showAbout();
			} else if (action.equals("show_karaooke")) {
				showKaraooke();
			} else if (action.equals("help")) {
				// The help page opens in the system browser when the desktop supports browsing;
				// otherwise the address is shown in an error dialog.
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(
							new URI("https://docs.music-tools.example/wiki/display/MYDOC"));
				} else {
					showError(this, "Opening a browser does not seem to be supported on your system!\n"
							+ "Please visit the following URL for MidiYodi User Guide:\n"
							+ "https://docs.music-tools.example/wiki/display/MYDOC");
				}
			} else if (action.equals("showpref")) {
				showPreferences();
			} else if (action.equals("autoscroll")) {
				_tracksPanel.setAutoScroll(_autoScrollBtn.isSelected());
			} else if (action.equals("showee")) {
				showExaminer("showee");
			} else if (action.equals("showke")) {
				showExaminer("showke");
			} else if (action.equals("showse")) {
				showExaminer("showse");
			} else if (action.equals("showjukebox")) {
				showPlaylist();
			} else if (action.equals("exit")) {
				// If exit returns false (Back or a failed save), the window simply stays open.
				exit();
			} else if (action.equals("add_event")) {
				// Only the first selected track gets the editor, though the menu is enabled for
				// exactly one selection.
				if (!_tracksPanel.getSelectedTracks().isEmpty()) {
					_tracksPanel.showEventEditor(_tracksPanel.getSelectedTracks().get(0));
				}
			} else if (action.equals("change_channel")) {
				if (!_tracksPanel.getSelectedTracks().isEmpty()) {
					_tracksPanel.showChannelEditor(_tracksPanel.getSelectedTracks().get(0));
				}
			} else if (action.equals("mute")) {
				muteSoloSelectedTracks("mute");
			} else if (action.equals("solo")) {
				muteSoloSelectedTracks("solo");
			}
		} catch (Exception ex) {
			showException(_frame, "Failure!", ex, false);
			ex.printStackTrace();
			return;
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			setSensitivity();
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The transpose spinner sends deltas: moving from 0 to 2 transposes by +2, and then from 2
		// to 1 by -1; _currentKey tracks what has been applied.
		if (e.getSource().equals(_transposeSpinner)) {
			SpinnerNumberModel model = (SpinnerNumberModel) _transposeSpinner.getModel();
			int newKey = (int) model.getValue();

			_player.transpose(newKey - _currentKey, true);

			_currentKey = newKey;

		} else if (e.getSource().equals(_tempoSpinner)) {
			SpinnerNumberModel model = (SpinnerNumberModel) _tempoSpinner.getModel();
			int newTempo = (int) model.getValue();

			// The tempo value, in BPM, goes to the player on every spinner change, including the
			// reset done by setSequence.
			_player.setTempo(newTempo);

		} else if (e.getSource().equals(_hSlider)) {
			_tracksPanel.setMeasureWidth(_hSlider.getValue());
		}
	}

	private void showEventListeners() {
		YodiEnv.showEventListeners();
	}

	/**
	 * Reads player, undo handler, licence and track selection on every call and sets each
	 * control's enabled state; it also rewrites the start/stop buttons' icon, text and command.
	 */
	private void setSensitivity() {
		boolean hasSequence = _player.hasSequence();
		boolean isRunning = _player.isRunning();
		boolean hasSectionSelection = (_player.getSequenceInfo().getSequenceSelection() != null);

		_startStopBtn.setEnabled(hasSequence);
		_startStopBtn.setIcon(isRunning ? YodiEnv.getIcon("media_stop24.png") : YodiEnv.getIcon("media_play24.png"));
		_startStopBtn.setToolTipText(isRunning ? YodiEnv.getString("tp.stop") : YodiEnv.getString("tp.start"));
		_startStopBtn.setActionCommand(isRunning ? "stop" : "play");

		_startStopMi.setEnabled(hasSequence);
		_startStopMi.setText(isRunning ? YodiEnv.getString("mnw.stop") : YodiEnv.getString("mnw.start"));
		_startStopMi.setIcon(isRunning ? YodiEnv.getIcon("media_stop16.png") : YodiEnv.getIcon("media_play16.png"));
		_startStopMi.setActionCommand(isRunning ? "stop" : "play");

		// Saving requires both a sequence and a valid licence key.
		_saveMi.setEnabled(hasSequence && YodiEnv.getPreferences().isLicenseKeyValid());
		_saveAsMi.setEnabled(hasSequence && YodiEnv.getPreferences().isLicenseKeyValid());
		_saveBtn.setEnabled(hasSequence && YodiEnv.getPreferences().isLicenseKeyValid());
		_saveAsBtn.setEnabled(hasSequence && YodiEnv.getPreferences().isLicenseKeyValid());

		// Short-circuit order matters: _midiFile.getType() is reached only after hasSequence is
		// true.
		_splitMi.setEnabled(hasSequence && _midiFile.getType() == 1 && YodiEnv.getPreferences().isLicenseKeyValid());
		// Trackify is offered only when the sequence both needs trackifying and has a
		// multi-channel track.
		_trackifyMi.setEnabled(hasSequence && _player.getSequenceInfo().needTrackifying() && _player.getSequenceInfo().hasMultiChannelTrack());

		_undoMi.setEnabled(YodiEnv.getUndoHandler().hasPreviousSequence());
		_redoMi.setEnabled(YodiEnv.getUndoHandler().hasNextSequence());
		_undoBtn.setEnabled(YodiEnv.getUndoHandler().hasPreviousSequence());
		_redoBtn.setEnabled(YodiEnv.getUndoHandler().hasNextSequence());

		_navHomeMi.setEnabled(hasSequence);
		_navPrevMi.setEnabled(hasSequence);
		_navNextMi.setEnabled(hasSequence);
		_navEndMi.setEnabled(hasSequence);
		_navHomeBtn.setEnabled(hasSequence);
		_navPrevBtn.setEnabled(hasSequence);
		_navNextBtn.setEnabled(hasSequence);
		_navEndBtn.setEnabled(hasSequence);
		_navigationCmb.setEnabled(hasSequence);

		_transposeSpinner.setEnabled(hasSequence);
		_tempoSpinner.setEnabled(hasSequence);
		_snapBtn.setEnabled(hasSequence);
		_autoScrollBtn.setEnabled(hasSequence);
		_repeatBtn.setEnabled(hasSequence);

		_cutSectionMi.setEnabled(hasSectionSelection);
		_cutSectionBtn.setEnabled(hasSectionSelection);
		_hSlider.setEnabled(hasSequence);

		_showKaraookeMi.setEnabled(hasSequence && _player.getSequenceInfo().getLyricsTrackIndex() >= 0);

		ArrayList<TrackInfo> selTracks = _tracksPanel.getSelectedTracks();
		boolean trackSelected = !selTracks.isEmpty();
		// Copy, add-event and channel changes need exactly one selected track; remove, mute, solo
		// and the examiners accept any non-empty selection.
		boolean oneTrackSelected = (trackSelected && selTracks.size() == 1);

		_muteMi.setEnabled(trackSelected);
		_soloMi.setEnabled(trackSelected);

		_keyExamMi.setEnabled(trackSelected);
		_eventExamMi.setEnabled(trackSelected);
		_scoreExamMi.setEnabled(trackSelected);
		_keyExamBtn.setEnabled(trackSelected);
		_eventExamBtn.setEnabled(trackSelected);
		_scoreExamBtn.setEnabled(trackSelected);

		_addTrackBtn.setEnabled(hasSequence);
		_addTrackMi.setEnabled(hasSequence);

		_removeTrackBtn.setEnabled(trackSelected);
		_removeTrackMi.setEnabled(trackSelected);

		_copyTrackBtn.setEnabled(oneTrackSelected);
		_copyTrackMi.setEnabled(oneTrackSelected);

		// Moving requires a type 1 file and exactly one selected track that is not already first
		// (up) or last (down).
		boolean up = hasSequence && _midiFile.getType() == 1 && oneTrackSelected && selTracks.get(0).getTrackIndex() > 0;
		boolean down = hasSequence && _midiFile.getType() == 1 && oneTrackSelected
				&& selTracks.get(0).getTrackIndex() < _player.getSequenceInfo().getTrackCount() - 1;
		_moveTrackUpBtn.setEnabled(up);
		_moveTrackUpMi.setEnabled(up);
		_moveTrackDownBtn.setEnabled(down);
		_moveTrackDownMi.setEnabled(down);

		_addEventMi.setEnabled(oneTrackSelected);
		// Changing channel also requires the selected track to use at least one channel.
		_changeChannelMi.setEnabled(oneTrackSelected && selTracks.get(0).getChannelCount() > 0);

		_addEventBtn.setEnabled(oneTrackSelected);
		_changeChannelBtn.setEnabled(oneTrackSelected && selTracks.get(0).getChannelCount() > 0);
	}

	/**
	 * Call after the player holds the edited sequence; it pushes that sequence to the undo handler
	 * and marks the file as changed.
	 */
	public void saveSequenceHistory() {
		assert (_player.getSequence() != null);

		YodiEnv.getUndoHandler().addSequenceHistory(_player.getSequence());
		_hasUnsavedChanges = true;
		setSensitivity();
	}

	public TracksPanel getTracksPanel() {
		return _tracksPanel;
	}

	public static Image getYodiIconImage() {
		try {
			// Loaded from the class path; any exception is printed and null is returned.
			return Toolkit.getDefaultToolkit().getImage(MidiYodi.class.getClassLoader().getResource("images/Yodi64x64.png"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Dialog text is the caller's message followed by the exception message, with the full stack
	 * trace appended only when showStackTrace is true.
	 */
	public static void showException(Component parent, String msg, Exception ex, boolean showStackTrace) {
		String message = msg + "\n" + ex.getMessage();
		if (showStackTrace) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			message = message + "\n" + sw.toString();
		}
		JOptionPane.showMessageDialog(parent, message, "Exception", JOptionPane.ERROR_MESSAGE);
	}

	public static void showError(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, YodiEnv.getString("gen.message"), JOptionPane.ERROR_MESSAGE);
	}

	public static void showInformation(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, YodiEnv.getString("gen.message"), JOptionPane.INFORMATION_MESSAGE);
	}

	public static int showYesNoDialog(Component parent, String msg) {
		return JOptionPane.showConfirmDialog(parent, msg, YodiEnv.getString("gen.confirmation"), JOptionPane.YES_NO_OPTION);
	}

	public static void showTrialMessage() {
		JOptionPane pane = new JOptionPane("<html>" + YodiEnv.getString("trial.rules"),
				JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, YodiEnv.getIcon("Yodi256x256.png"));
		pane.createDialog(_frame, YodiEnv.getString("trial.title")).setVisible(true);
	}

	public static void log(String msg) {
		System.out.println(msg);
	}

	public static void log(Object obj, String msg) {
		System.out.println(obj.getClass().getName() + ": " + msg);
	}

	public static void logError(String method, String msg) {
		System.err.println(method + ": " + msg);
	}

	public static void logError(String msg, Exception ex) {
		// Prints the stack frames as one array string, not the exception message.
		System.err.println(msg + ": " + Arrays.toString(ex.getStackTrace()));
	}

	public static void main(String[] args) {
		try {
			// Environment and preferences are initialized before the look and feel is chosen,
			// because the stored look-and-feel name comes from the preferences.
			YodiEnv.initialize();

			//
			// Set Look and Feel
			//

			UIManager.LookAndFeelInfo[] installedLookAndFeels;
			installedLookAndFeels = UIManager.getInstalledLookAndFeels();
			// The first installed look and feel whose display name equals the stored name is
			// applied; with no match the default stays.
			for (UIManager.LookAndFeelInfo lf : installedLookAndFeels) {
				if (YodiEnv.getPreferences().getLookAndFeel().equals(lf.getName())) {
					UIManager.setLookAndFeel(lf.getClassName());
					break;
				}
			}

			//
			// Launch Main Window
			//

			String defFilename = YodiEnv.getPreferences().getStartupFilename();
			final MidiYodi main = new MidiYodi(defFilename);
			// Closing does nothing by itself; the listener sends it through exit, which can still
			// cancel.
			main.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			GUIUtils.setPositionAndSize(main, YodiEnv.getPreferences().getMainWindowRectangle());
			main.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					main.exit();
				}
			});
			main.setVisible(true);

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any startup failure shows the full stack trace and exits with status 1.
			showException(null, "Failed to initialize MIDI environment!", ex, true);
			System.exit(1);
		}
	}
}
