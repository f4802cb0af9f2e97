package com.torralia.yodi;

import com.torralia.midi.MidiUtils;
import com.torralia.midi.PlaylistEntry;
import com.torralia.midi.PlaylistFile;
import com.torralia.midi.SequenceInfo;
import com.torralia.midi.SequencePlayer;
import com.torralia.midi.SysexMessageUtils;
import com.torralia.midi.TempoMessage;
import com.torralia.misc.FileDrop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Jukebox is an internal MIDI player that can play a playlist of MIDI Files with
 * per-file values of playback tranposition, tempo and volume.
 */
public class Jukebox extends JFrame implements ActionListener, AppAction, ListSelectionListener, FileDrop.Listener
{              
    public final static String TITLE = "jbw.title";
    public final static String ICON16 = "jukebox16.png";
    public final static String ICON24 = "jukebox24.png";
    public final static String ICON32 = "jukebox32.png";
    public final static String ICON48 = "jukebox48.png";
    public final static String HELP_PAGE = "jukebox.html";
    
    private final static int COL_FILENAME = 0;
    private final static int COL_DURATION = 1;
    private final static int COL_KEY = 2;
    private final static int COL_TEMPO = 3;
    private final static int COL_VOLUME = 4;
    
    private final static int PLAYMODE_LOOP = 1;
    private final static int PLAYMODE_ONCE = 2;
        
    private JButton _openBtn;
    private JButton _newBtn;
    private JButton _saveAsBtn;
    private JButton _saveBtn;
    private JButton _startBtn;
    private JButton _stopBtn;
    private JButton _addBtn;
    private JButton _removeBtn;
    private JButton _upBtn;
    private JButton _downBtn;
    private JTable _table;
    private JLabel _playingLbl;
    private JLabel _durationLbl;
    private JProgressBar _progressBar;
    private JComboBox _playModeCombo;
    private PlaylistModel _model;
    
    private JFileChooser _midiFileChooser;
    private JFileChooser _playlistChooser;
    
    private int _playingRow=-1;
    private PlaylistFile _playlistFile=null;
    
    private Timer _timer;
    
	/**
	 * Standard constructor.
	 */
	public Jukebox()
	{
		super();
		
		setIconImage(MidiYodi.getYodiIconImage());
		
		// Create the playlist file chooser
		String path = YodiEnv.getPreferences().getPlaylistPath();
        _playlistChooser = new JFileChooser(path);
        _playlistChooser.setFileFilter(new FileNameExtensionFilter("MidiYodi Playlist (.mpl)","mpl"));
		_playlistChooser.setMultiSelectionEnabled(false);
		
		// Create the midi file chooser with the list of midi file extensions
		path = YodiEnv.getPreferences().getMidiFilePath();
	    _midiFileChooser = new JFileChooser(path);
	    _midiFileChooser.setFileFilter(new FileNameExtensionFilter("Midi Files","mid","midi"));
	    _midiFileChooser.setMultiSelectionEnabled(true);

	    // Create a panel to mount the toolbar, the list and the info area. 
 		JPanel pnl = new JPanel(new BorderLayout());
 		setContentPane(pnl);
	    
	    // Add the toolbar, the list and the info area.
 		pnl.add(createToolBar(), BorderLayout.PAGE_START);
 		pnl.add(createPlaylistPanel(),BorderLayout.CENTER);
 		pnl.add(createPlaybackPanel(),BorderLayout.PAGE_END);
 		pack();
 		
 		// Allow drag-drop from the system
        new FileDrop( pnl , this);
 		
		// Set up the initial state
 		updateTitle();
		setSensitivity();		
		registerActionKeys();
		
		// Create the timer that updates the progress bar
		_timer = new Timer(1000, this);

	}    
     
	private JToolBar createToolBar()
	{
		JToolBar tb = new JToolBar();
		
	    // Create and add the Playlist controls
	    tb.setFloatable(false);
		JButton btn = new JButton(YodiEnv.getIcon("playlist_open24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("open"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_open"));
		tb.add(btn);
		_openBtn = btn;
	    
		btn = new JButton(YodiEnv.getIcon("playlist_new24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("new"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_new"));
		tb.add(btn);
		_newBtn = btn;
	    
	    tb.addSeparator();	//-----------------------
	    
		btn = new JButton(YodiEnv.getIcon("save24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("save"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_save"));
		tb.add(btn);
		_saveBtn = btn;

		btn = new JButton(YodiEnv.getIcon("saveas24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("saveAs"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_save_as"));
		tb.add(btn);
		_saveAsBtn = btn;
	    
	    tb.addSeparator();	//-----------------------

		btn = new JButton(YodiEnv.getIcon("media_play24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("play"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_start"));
		tb.add(btn);
		_startBtn = btn;
	    
		btn = new JButton(YodiEnv.getIcon("media_stop24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("stop"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_stop"));
		tb.add(btn);
		_stopBtn = btn;

	    tb.addSeparator();	//-----------------------

	    Object[] items = { 	YodiEnv.getIcon("element_down24.png"),
	    					YodiEnv.getIcon("element_refresh24.png"),
	    					YodiEnv.getIcon("element_next24.png") };
		
	    _playModeCombo = new JComboBox(items);
	    Dimension btnSize = _stopBtn.getPreferredSize();
		Dimension comboSize = _playModeCombo.getPreferredSize();
		// Makes the combo two pixels shorter than the buttons and caps it at that size so the
		// toolbar cannot stretch it.
		comboSize.setSize(comboSize.getWidth(), btnSize.getHeight()-2);
		_playModeCombo.setMaximumSize(comboSize);	// so the toolbar does not stretch it
		_playModeCombo.setToolTipText(YodiEnv.getString("jbw.tp.playback_mode"));
	    tb.add(_playModeCombo);
	    
	    tb.add(Box.createHorizontalGlue());
	    
	    // Create and add the Track edition controls
	    btn = new JButton(YodiEnv.getIcon("document_add24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("add"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_add"));
		tb.add(btn);
		_addBtn = btn;

	    btn = new JButton(YodiEnv.getIcon("document_delete24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("remove"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_remove"));
		tb.add(btn);
		_removeBtn = btn;
		
	    btn = new JButton(YodiEnv.getIcon("document_up24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("up"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_up"));
		tb.add(btn);
		_upBtn = btn;
	    
	    btn = new JButton(YodiEnv.getIcon("document_down24.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("down"); 
		btn.addActionListener(this);
		btn.setToolTipText(YodiEnv.getString("jbw.tp.playlist_down"));
		tb.add(btn);
		_downBtn = btn;

		return tb;
	}
	
	private JScrollPane createPlaylistPanel()
	{
		// Initialize list model
		_model = new PlaylistModel();
	    
		// Initialize table
		_table = new JTable();
    	_table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_table.setModel(_model);
		_table.setRowHeight(25);
		_table.setSelectionBackground(YodiEnv.getPreferences().getSelectionBg());
	    
	    JScrollPane scrollPane = new JScrollPane(_table);
		scrollPane.setPreferredSize(new Dimension(640, 300));
		
		// Viewer is mandatory!!!
		PlaylistRenderer mfr = new PlaylistRenderer();
	    TableColumnModel tcm = _table.getColumnModel();
	    tcm.getColumn(COL_FILENAME).setCellRenderer(mfr);
	    tcm.getColumn(COL_DURATION).setCellRenderer(mfr);
	    tcm.getColumn(COL_KEY).setCellRenderer(mfr);
	    tcm.getColumn(COL_TEMPO).setCellRenderer(mfr);
	    tcm.getColumn(COL_VOLUME).setCellRenderer(mfr);
	    
	    // Set up the editor for Volume Slider
	    TableColumn col = _table.getColumnModel().getColumn(COL_VOLUME);
	    // Volume range is 0 to 16380 with a default of 16380, the same value stopPlayback sends to
	    // restore full volume.
	    col.setCellEditor(new SliderEditor(0, 16380, 16380));
	    
	    // Define column widths
	    TableColumnModel cm = _table.getColumnModel();
	    cm.getColumn(COL_FILENAME).setPreferredWidth(300);
	    cm.getColumn(COL_DURATION).setPreferredWidth(60);
	    cm.getColumn(COL_KEY).setPreferredWidth(80);
	    cm.getColumn(COL_TEMPO).setPreferredWidth(80);
	    cm.getColumn(COL_VOLUME).setPreferredWidth(120);
	    
		// Register the list selection listener
		_table.getSelectionModel().addListSelectionListener(this);
		
		return scrollPane;
	}
	
	private JPanel createPlaybackPanel()
	{
		JPanel pnl = new JPanel(new BorderLayout(5,5));
		pnl.setBorder(new CompoundBorder(new TitledBorder(YodiEnv.getString("jbw.now_playing")),new EmptyBorder(3,3,3,3)));
		
		_playingLbl = new JLabel(YodiEnv.getIcon("jukebox24.png"));
		_playingLbl.setHorizontalAlignment(JLabel.LEFT);
		
		_progressBar = new JProgressBar();
		_progressBar.setStringPainted(true);
		_progressBar.setString("");
		_progressBar.addMouseListener(new MouseAdapter() {
			public void mouseClicked( MouseEvent e )
			{
				if ( isPlaying())
				{
					// clicked point / total width = fraction of the song to move to
					double x = e.getPoint().getX();
					double width = e.getComponent().getWidth();					
					moveProgress( x/width );
				}
			}
		}) ;
		
		_durationLbl = new JLabel("0:00");
		
		pnl.add(_playingLbl,BorderLayout.PAGE_START);
		pnl.add(_progressBar,BorderLayout.CENTER);
		pnl.add(_durationLbl,BorderLayout.LINE_END);
		
		return pnl;
	}
	
   	private void registerActionKeys()
   	{
   		JPanel pnl = (JPanel) getContentPane();
	    // WHEN_IN_FOCUSED_WINDOW lets the shortcuts work whichever child component has focus.
	    InputMap inputMap = pnl.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
	    ActionMap actionMap = pnl.getActionMap();
   		
	    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
	    actionMap.put("close", new HotKeyAction("close"));
	    
	    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "open");
	    actionMap.put("open", new HotKeyAction("open"));
	    
	    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "new");
	    actionMap.put("new", new HotKeyAction("new"));
	    
	    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "save");
	    actionMap.put("save", new HotKeyAction("save"));
	    
	    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "saveAs");
	    actionMap.put("saveAs", new HotKeyAction("saveAs"));
	    
	    // Escape toggles playback: it stops if a song is playing, otherwise it starts.
	    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "play");
	    actionMap.put("play", new HotKeyAction("play"));
   	}	
   	
	class HotKeyAction extends AbstractAction 
	{
		private String actionCommand;

		public HotKeyAction(String ac) 
		{
			actionCommand = ac;
		}

		public void actionPerformed(ActionEvent e) 
		{
			// Hot keys run even when the matching toolbar button is disabled, so each case repeats
			// that button's enabling condition.
			switch (actionCommand) 
			{
			case "close":
				setVisible(false);
				break;
				
			case "open":
				if(!isPlaying())
					openPlaylist(null);
				break;
				
			case "new":
				if(!isPlaying())
					newPlaylist();
				break;
				
			case "save":
				if( !isPlaying() && _playlistFile != null && YodiEnv.getPreferences().isLicenseKeyValid())
					savePlaylist(_playlistFile.getFile());
				break;
				
			case "saveAs":
				if( !isPlaying() && YodiEnv.getPreferences().isLicenseKeyValid())
					saveNewPlaylist();
				break;								
				
			case "play":
				if(isPlaying())
					stopPlayback();
				else
					startPlayback();
				break;
			}
		}
	}

	/**
	 * @see java.awt.Window#setVisible(boolean)
	 */
	public void setVisible(boolean vis)
	{
		super.setVisible(vis);
		// Hiding the window, including with the close hot key, also stops playback.
		if ( !vis)
			stopPlayback();
	}
    
	/**
	 * Sets the sensitivity of menu items and toolbar buttons.
	 */
	private void setSensitivity()
	{
		int[] row = _table.getSelectedRows();
		boolean singleSelect = row.length == 1;
		
		_openBtn.setEnabled( !isPlaying());
		_newBtn.setEnabled( !isPlaying());
		_saveBtn.setEnabled( !isPlaying() && _playlistFile != null && YodiEnv.getPreferences().isLicenseKeyValid());		
		_saveAsBtn.setEnabled( !isPlaying() && YodiEnv.getPreferences().isLicenseKeyValid());		
		
		// Start needs at least one row; getNextPlayableRow may still find nothing to play, in
		// which case startPlayback does nothing.
		_startBtn.setEnabled( (! isPlaying()) && 
				 (_table.getRowCount() > 0 ));
		_stopBtn.setEnabled(isPlaying());
		_playModeCombo.setEnabled( !isPlaying());
		
		_addBtn.setEnabled( !isPlaying());
		_removeBtn.setEnabled( (! isPlaying()) && (row.length > 0));
		// row[0] is read only when exactly one row is selected, because && short-circuits, so an
		// empty selection never indexes the array.
		_upBtn.setEnabled( (! isPlaying()) && singleSelect && ( row[0] > 0 ));
		_downBtn.setEnabled( (! isPlaying()) && singleSelect && ( row[0] < _table.getRowCount() - 1 ));
	}	
	
	/**
	 * Set the Jukebox Window title
	 */
	private void updateTitle()
	{
		String title = "MidiYodi " + YodiEnv.getString(TITLE);
		
		if (_playlistFile != null)
		{		
			title += ": " + _playlistFile.getFile().getName();
		}
		
		setTitle(title);
	}	
	
	/**
	 * Open the given Playlist File, or the one selected in the _playlistChooser
	 * if no file is given.
	 */
	private void openPlaylist(File file)
	{
		if (hasPlaylistChanged())
		{
			if ( !showConfirm(YodiEnv.getString("jbw.msg.playlist_changed")))
				return;
		}
		
		if (file == null)
		{
			int res = _playlistChooser.showOpenDialog(this);
			if(res != JFileChooser.APPROVE_OPTION)
				return;
			else
				file = _playlistChooser.getSelectedFile();
		}
		
		// Try to read & parse the playlist file
		PlaylistFile playlist = null;
		try
		{
			playlist = new PlaylistFile(file);
			playlist.readPlaylist();
		}
		catch (Exception ex)
		{
			MidiYodi.showError(this, YodiEnv.getString("jbw.msg.playlist_invalid")+"\n"+ex.getMessage());
			return;
		}
		
		// The file is valid, lets place it in current list				
		_playlistFile = playlist;
		_model.removeAll();
		StringBuffer sb = new StringBuffer();
		ArrayList<PlaylistEntry> entries = _playlistFile.getPlaylistEntries();
		for(PlaylistEntry ple:entries)
		{
			// Invalid files are left out of the table but remain in _playlistFile, and their paths
			// are collected into a single error message.
			if(ple.isValidMidiFile()) 	// only open real midi files
				_model.addEntry(ple,_table.getRowCount());
			else
				sb.append("\n"+ple.getAbsolutePath());
		}		
		
		if(sb.length() > 0)
		{
			MidiYodi.showError(this, YodiEnv.getString("jbw.msg.midifile_invalid")+":" + sb);
		}						
		
		updateTitle();
		
		// remember the last path used
		YodiEnv.getPreferences().setPlaylistPath(_playlistChooser.getCurrentDirectory().getAbsolutePath());
	}
	
	/**
	 * Clear the current list and start a new Playlist.
	 */
	private void newPlaylist()
	{
		// Prompt user to confirm discarding a modified list
		if (hasPlaylistChanged())
		{
			if ( !showConfirm(YodiEnv.getString("jbw.msg.playlist_changed")))
				return;
		}
		
		_playlistFile = null;
		_model.removeAll();
		
		updateTitle();
	}	
	
	/**
	 * Save the playlist to the specified file.
	 */
	private void savePlaylist(File file)
	{
		try
		{
			PlaylistFile playlist = new PlaylistFile(file);
			
			playlist.setPlaylistEntries(new ArrayList<PlaylistEntry>(_model.getEntries()));
			
			playlist.writePlaylist();
			
			_playlistFile = playlist;
			updateTitle();
		}
		catch (IOException ex)
		{
			MidiYodi.showError(this, ex.getMessage());
		}
	}
	
	/**
	 * Lets the user enter the name of the Playlist File to be created 
	 * and save the current list.
	 */
	private void saveNewPlaylist()
	{
		int res = _playlistChooser.showSaveDialog(this);
		if(res != JFileChooser.APPROVE_OPTION)
			return;
		
		File file = _playlistChooser.getSelectedFile();
		// Adds the .mpl extension only when the name contains no dot at all, so a name such as
		// "a.b" is saved without it.
		if (file.getName().indexOf('.') == -1)
			file = new File(file.getAbsolutePath() + "." + "mpl");

		savePlaylist(file);
		
		// remember the last path used
		YodiEnv.getPreferences().setPlaylistPath(_playlistChooser.getCurrentDirectory().getAbsolutePath());
		
	}	
			
	/**
	 * Add a list of selected files to the tracks list. Invalid
	 * Files are detected and ignored, matching list of failed 
	 * files are displayed. Duplicate entries are permitted.
	 * @param files Array of selected Files
	 */
	private void addMidiFiles(File[] files)
	{
		StringBuffer sb = new StringBuffer();	// storage for Failed Files list
		for(int i=0; i<files.length; i++)
		{	
			PlaylistEntry pfe = new PlaylistEntry(files[i]);	// Create a PlaylistEntry
			if(pfe.isValidMidiFile())									// if the file is a valid
				_model.addEntry(pfe,_table.getRowCount());		// midi file add it to the list
			else
				sb.append("\n"+pfe.getAbsolutePath());						// else append it to the Failed list
		}

		if(sb.length() > 0)	// Display failed files, if any
		{
			MidiYodi.showError(this, YodiEnv.getString("jbw.msg.midifile_invalid") + ":" + sb);
		}
	}
	
	/**
	 * Move the Row to new position.
	 * @param down Row must be moved down (true) or up (false).
	 */
	private void moveSelectedRow(boolean down)
	{
		// Relies on a single selected row that is not at the moved-to edge, which setSensitivity
		// enforces for the buttons.
		int row = _table.getSelectedRow();
		_model.moveEntry(row,down);
		row = down ? row+1 : row-1;
		_table.setRowSelectionInterval(row,row);
	}
	
	/**
	 * Remove list of selected tracks.
	 */
	private void removeSelectedRows()
	{
		int[] rows = _table.getSelectedRows();
		// Selected rows come in ascending order and each removal shifts later rows up by one. For
		// example, selection {1, 3}: remove row 1, then the old row 3 is now at index 3-1 = 2.
		for(int i=0; i < rows.length; i++)	// each remove shifts the following rows up,
			_model.removeEntry( rows[i]-i );     // so we decrement the index
	}
	
	/**
	 * Start the playback of the currently selected file or the first.
	 */
	private void startPlayback()
	{
		// With no selection, playback starts from the first playable row.
		int row = _table.getSelectedRow();
		row = (row == -1) ? 0 : row;
		row = getNextPlayableRow(row);
		if (row != -1)	// start playback
		{
			playSong(row);
			_timer.start();
		}
	}
	
	/**
	 * This method is called by the timer to update the progress bar and to 
	 * identify the end of the current song. In the end of the song, the Playlist
	 * Mode is used to determine the next song to be played.
	 */
	private void trackPlayback()
	{
		// Runs once a second from the timer. The song counts as finished only when the tick
		// position has reached exactly the tick length.
		updateProgress();
		if (YodiEnv.getSequencePlayer().getTickPosition() == YodiEnv.getSequencePlayer().getTickLength())
		{
			_timer.stop();
			// Combo index 0 is neither loop nor once: it moves on to the next playable row and
			// stops after the last one. Index 1 wraps round to the top, and index 2 stops after
			// each song.
			int playmode = _playModeCombo.getSelectedIndex();
			if (playmode == PLAYMODE_ONCE)
			{
				// Captures the row before stopPlayback resets _playingRow. The next row is only
				// selected, not played, so Start resumes from there.
				int nextRow =_playingRow+1;
				stopPlayback();
				if (nextRow < _table.getRowCount())
					_table.setRowSelectionInterval(nextRow, nextRow);
				return;
			}
			
			// Rows that are invalid or muted are skipped. When looping, the search restarts at row
			// 0 only if nothing playable follows the current row.
			int row = getNextPlayableRow(_playingRow+1);
			if (row == -1 && playmode == PLAYMODE_LOOP)
			{
				row = getNextPlayableRow(0);
			}
			if (row != -1)	// start another playback
			{
				playSong(row);
				_timer.start();
			}
			else
				stopPlayback();
		}
	}
	
	/**
	 * Selects, setup and start playback the song at the given row.
	 * @param row Position of the song to be played in the Playlist.
	 */
	private void playSong(int row)
	{
		try
		{
			PlaylistEntry pe = _model.getEntry(row);
			YodiEnv.getMidiYodi().loadMidiFile(pe.getFile(),false);			
			
			SequencePlayer sp = YodiEnv.getSequencePlayer();
			// Transposition and tempo are applied only when they differ from the file. Volume is
			// sent every time, so the previous song's level never carries over.
			if(pe.getPlaybackTransposition() != 0)
			{
				sp.transpose(pe.getPlaybackTransposition(),true);
			}
			
			if (pe.getPlaybackTempo() != pe.getOriginalTempo())
			{
				sp.setTempo(pe.getPlaybackTempo());
			}
			
			sp.sendMidiMessage(SysexMessageUtils.getMasterVolumeMessage(pe.getPlaybackVolume()));
			
			// The previous entry must be cleared before _playingRow changes, because
			// getPlayingEntry still reads the old row at this point.
			YodiEnv.getSequencePlayer().play();
			if (isPlaying())
				getPlayingEntry().setIsPlaying(false);
			pe.setIsPlaying(true);
			_playingRow = row;
			_model.fireTableDataChanged();
			_table.setRowSelectionInterval(row, row);
			_table.scrollRectToVisible(new Rectangle(_table.getCellRect(row, 0, true)));

			setProgressInfo();
		}
		catch (Exception ex)
		{
			MidiYodi.showException(this, "JukeBox.playSong()", ex, false);
		}		
	}
	
	/**
	 * Update the progress bar values for the current song.
	 */
	private void setProgressInfo()
	{
		_progressBar.setValue(0);
		_progressBar.setString("");
		if(isPlaying())
		{
			PlaylistEntry pe = getPlayingEntry();
			SequenceInfo seqInfo = YodiEnv.getSequencePlayer().getSequenceInfo();
			_playingLbl.setText(pe.getAbsolutePath());
			_durationLbl.setText(MidiUtils.durationToString(seqInfo.getSongDuration()));
			_progressBar.setMaximum(seqInfo.getSongDuration());
		}
		else
		{
			_playingLbl.setText("");
			_durationLbl.setText("0:00");
			_progressBar.setMaximum(0);
		}				
	}
	
	/**
	 * Move the playback position in the midi file according to a % position in the bar.
	 */
	private void moveProgress(double factor)
	{
		SequenceInfo seqInfo = YodiEnv.getSequencePlayer().getSequenceInfo();
		// The factor is the click position divided by the bar width. Example: a click at x=150 on
		// a 300-pixel bar gives 0.5, and with a tick length of 9600 the player moves to tick 4800.
		long newPos = (long) (seqInfo.getTickLength()*factor);
		YodiEnv.getSequencePlayer().setTickPosition(newPos);
		updateProgress();
	}
	
	/**
	 * Updates the progress of the progress bar according to the current value 
	 * of TickPosition.
	 */
	private void updateProgress()
	{
		SequenceInfo seqInfo = YodiEnv.getSequencePlayer().getSequenceInfo();
		// The bar works in seconds, not ticks. Its maximum is the song duration, set in
		// setProgressInfo.
		int progressSec = seqInfo.getDurationAtTick(YodiEnv.getSequencePlayer().getTickPosition());
		_progressBar.setValue(progressSec);
		_progressBar.setString(MidiUtils.durationToString(progressSec));
	}
	
	/**
	 * Stop the song playback and reset the playlist and progress bar.
	 */
	private void stopPlayback()
	{
		_timer.stop();
		YodiEnv.getSequencePlayer().stop();
		// Keeps the row that was playing so it can be reselected once _playingRow has been reset
		// to -1.
		int playedRow = -1;
		if(isPlaying())
		{
			getPlayingEntry().setIsPlaying(false);
			playedRow = _playingRow;
		}
		
		_playingRow=-1;
		_model.fireTableDataChanged();
		setProgressInfo();
		if (playedRow != -1)
			_table.setRowSelectionInterval(playedRow, playedRow);
		// 0x3FFC is 16380, the slider maximum. After stopping, the master volume is restored to
		// full so a per-song volume does not persist.
		YodiEnv.getSequencePlayer().sendMidiMessage(SysexMessageUtils.getMasterVolumeMessage(0x3FFC));
	}
	
	/**
	 * Determines if a track is being played.
	 * @return true if a track is currently playing.
	 */
	private boolean isPlaying()
	{
		if(_playingRow != -1)
			return true;
		
		return false;
	}
	
	/**
	 * Returns the PlaylistEntry currently playing.
	 * @return currently playing entry or NULL if no entry is playing.
	 */
	private PlaylistEntry getPlayingEntry()
	{
		// Returns null when nothing is playing; callers check isPlaying first.
		return isPlaying() ? _model.getEntry(_playingRow) : null;
	}
	
	/**
	 * Determines and return the next playable entry in the list,
	 * if any.
	 * @param row Row to start the search.
	 * @return The next playable row number or -1 if there is none.
	 */
	private int getNextPlayableRow(int row)
	{
		// Returns -1 when the start row is past the end. The row must not be negative. Entries
		// that are not valid MIDI files or are muted are skipped.
		if(row >= _table.getRowCount())
			return -1;
		
		PlaylistEntry pe = _model.getEntry(row);
		while( !pe.isValidMidiFile() || pe.isMuteAtPlayback())
		{
			row++;
			if(row == _table.getRowCount())
				return -1;
			
			pe = _model.getEntry(row);
		}		
		
		return row;
	}
	
	/**
	 * Determines if a list of Tracks has changed.
	 * @return true if the list of currently opened list if different from
	 * the list in the current _playlistfile.
	 */
	private boolean hasPlaylistChanged()
	{
		// Only the number of entries is compared, so reordering or editing values is not detected.
		// Entries skipped as invalid when the playlist was opened also make the counts differ.
		if (_playlistFile == null)
		{
			if (_model.getRowCount() > 0)
				return true;
			return false;
		}

		if (_model.getRowCount() != _playlistFile.getPlaylistEntries().size())
			return true;

		return false;
	}
	
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The timer uses this window as its listener, so it is recognised by its event source, not
		// by an action command.
		if(e.getSource() instanceof Timer)
		{
			trackPlayback();
			setSensitivity();
			return;
		}
		
		String action = e.getActionCommand();
		switch(action)
		{
			case "open": // Open Playlist 
				openPlaylist(null);
				break;
				
			case "new": // Create a new Playlist 
				newPlaylist();
				break;
			
			case "save": // Saves current Playlist
				savePlaylist(_playlistFile.getFile());
				break;
				
			case "saveAs": 	// Saves current Playlist
				saveNewPlaylist();
				break;
							
			case "add": // Open MIDI file 
				int res = _midiFileChooser.showOpenDialog(this);
				if(res != JFileChooser.APPROVE_OPTION)				
					return;
				
				addMidiFiles(_midiFileChooser.getSelectedFiles());
				break;
				
			case "remove": // Delete Selected tracks
				removeSelectedRows();
				break;
				
			case "up":	// Move track UP in the list
				moveSelectedRow(false);
				break;
				
			case "down":	// Move track DOWN in the list
				moveSelectedRow(true);
				break;
				
			case "play": // Start playback
				startPlayback();
				break;
				
			case "stop": // Stop playback
				stopPlayback();
				break;
		}
		
		setSensitivity();
	}	

	/**
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		// Waits for the final selection event so the buttons are updated only once per change.
		if (event.getValueIsAdjusting())	// discard first event
			return;

		setSensitivity();
	}

	/**
	 * @see com.torralia.misc.FileDrop.Listener#filesDropped(java.io.File[], java.awt.dnd.DropTargetDropEvent)
	 */
	@Override
	public void filesDropped(File[] files, DropTargetDropEvent event)
	{
		if ( files == null || files.length == 0)
			return;

		// Only the first dropped file decides the branch. If it ends in .mpl it is opened as a
		// playlist and the other files are ignored; otherwise all files are added as MIDI files.
		if(files[0].getName().endsWith(".mpl"))
			openPlaylist(files[0]);
		else
			addMidiFiles(files);
	}
	
	/**
	 * Displays a dialog with a given message with YES and NO options.
	 * @param question Msg to display.
	 * @return true is user answers YES, false otherwise.
	 */
	private boolean showConfirm(String question)
	{			
		int answer = MidiYodi.showYesNoDialog(this,question);
		if (answer == JOptionPane.YES_OPTION)
			return true;
			
		return false;
	}
	
    /**
     * Table model over a list of PlaylistEntry objects; row index equals list index, and
     * getEntries hands out that same list, so savePlaylist writes exactly what the table shows.
     */
    public class PlaylistModel extends AbstractTableModel
    {
    	private ArrayList<PlaylistEntry> _data = new ArrayList<PlaylistEntry>();
    	
    	public PlaylistModel()
    	{
    		super();
    	}

    	/**
    	 * Adds an entry to the list.
    	 * @param data Data to be added.
    	 * @param row Position to add
    	 */
    	public void addEntry(PlaylistEntry data, int row)
    	{
    		_data.add(row, data);
    		fireTableRowsInserted(row, row);
    	}
    	
    	/**
    	 * Returns current playlist entries.
    	 * @return ArrayList containing data
    	 */
    	public ArrayList<PlaylistEntry> getEntries()
    	{
    		return _data;
    	}
    	
    	/**
    	 * Returns the data in the requested row
    	 * @param row Row to be returned
    	 * @return Data from the row specified.
    	 */
    	public PlaylistEntry getEntry(int row)
    	{
    		return _data.get(row);
    	}
    	
    	/**
    	 * Moves the specified row UP or DOWN one position.
    	 * @param sourceRow Position to be moved.
    	 * @param down UP (false) or DOWN (true).
    	 */
    	public void moveEntry(int sourceRow, boolean down)
    	{
    		// Callers must make sure the neighbour exists: the up and down buttons are enabled
    		// only for a single selection that is not already at that edge.
    		int targetRow = down ? sourceRow+1 : sourceRow-1;
    		PlaylistEntry sourceData = _data.get(sourceRow);
    		PlaylistEntry targetData = _data.get(targetRow);
    		_data.set(targetRow,sourceData);
    		_data.set(sourceRow,targetData);
    		// Both rows change content, so the update covers the lower to the higher index
    		// whichever way the move goes.
    		if(sourceRow < targetRow)
    			fireTableRowsUpdated(sourceRow,targetRow);
    		else
    			fireTableRowsUpdated(targetRow,sourceRow);
    	}
    	
    	/**
    	 * Removes an entry from the list.
    	 * @param row Position to remove
    	 */
    	public void removeEntry(int row)
    	{
    		_data.remove(row);
    		fireTableRowsDeleted(row,row);
    	}
    
		public void removeAll()
		{
			_data.clear();
			fireTableDataChanged();
			
		}

		/*************************************************************************
		 * Table Interface (TableModel, AbstractTableModel)
		 ************************************************************************/
		/**
		 * @return the number of rows in the table.
		 */
		public int getRowCount()
		{
			if (_data == null)
				return 0;
			return _data.size();
		}

		/**
		 * @return the number of columns in the table.
		 */
		public int getColumnCount()
		{
			// Must match the five COL_ constants; the constructor installs renderers on columns 0
			// to 4 by index.
			return 5;
		}

		/**
		 * @return the header names.
		 */
		public String getColumnName(int col)
		{
			switch (col)
			{
				case COL_FILENAME:
					return YodiEnv.getString("jbw.filename");
				case COL_DURATION:
					return YodiEnv.getString("jbw.duration");
				case COL_KEY:
					return YodiEnv.getString("jbw.key");
				case COL_TEMPO:
					return YodiEnv.getString("jbw.tempo");
				case COL_VOLUME:
					return YodiEnv.getString("jbw.volume");
				default:
					return "Column Error";
			}
		}

		/**
		 * @return the data type for the specific column.
		 */
		public Class<?> getColumnClass(int col)
		{
			switch(col)
			{
				case COL_FILENAME:
					return String.class;
				case COL_DURATION:
					return String.class;
				case COL_KEY:
					return Integer.class;
				case COL_TEMPO:
					return Integer.class;
				case COL_VOLUME:
					return Integer.class;
				default:
					return String.class;
			}
		}

		/**
		 * @return Object containing data.
		 */
		public Object getValueAt(int row, int col)
		{
			switch (col)
			{
				case COL_FILENAME:
					return _data.get(row).getFilename();
				case COL_DURATION:
					return _data.get(row).getDuration();
				case COL_KEY:
					return new Integer(_data.get(row).getPlaybackTransposition());
				case COL_TEMPO:
					return new Integer(_data.get(row).getPlaybackTempo());
				case COL_VOLUME:
					return new Integer(_data.get(row).getPlaybackVolume());
				default:
					return _data.get(row);
			}
		}

		/**
		 * @return boolean to represent if the cell is editable.
		 */
		public boolean isCellEditable(int row, int col)
		{
			// Only file name and duration are read-only; key, tempo and volume are edited in
			// place.
			switch(col)
			{
			case COL_FILENAME:
			case COL_DURATION:
				return false;
			}
			
			return true;
		}

		/**
		 * Stores an edited transposition, tempo or volume value.
		 */
		public void setValueAt(Object obj, int row, int col)
		{
			switch(col)
			{
				// Out-of-range values are ignored rather than clamped, so the cell keeps its
				// previous value. Transposition is accepted from -128 to 128, tempo from 10 to
				// 500.
				case COL_KEY:
					int key = ((Integer)obj).intValue();
					if(key >= -128 && key <= 128)
						_data.get(row).setPlaybackTransposition(((Integer)obj).intValue());
					break;
				case COL_TEMPO:
					int tempo = ((Integer)obj).intValue();
					if(tempo >= TempoMessage.MIN_TEMPO_BPM && tempo <= TempoMessage.MAX_TEMPO_BPM)
					{
						_data.get(row).setPlaybackTempo(((Integer)obj).intValue());
						// Tempo edits refresh the row because the renderer shows the new tempo
						// next to the original one. Volume edits rely on SliderEditor to trigger
						// the repaint.
						fireTableRowsUpdated(row,row);
					}
					break;
				case COL_VOLUME:
					_data.get(row).setPlaybackVolume(((Integer)obj).intValue());
					break;
			}
		}
    }
    
	private class PlaylistRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col)
		{
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, col);
			
			PlaylistModel pm = (PlaylistModel) table.getModel();
			PlaylistEntry pfd = pm.getEntry(row);
			setIcon(null);
			setBackground(this, table, row, isSelected);
			setForeground(table.getForeground());			
			setToolTipText(null);
			setHorizontalAlignment(SwingConstants.LEFT);
			setHorizontalTextPosition(SwingConstants.RIGHT);
			
			if ( ! pfd.isValidMidiFile())
			{
				setForeground(Color.GRAY);
			}			
			else if(pfd.isMuteAtPlayback() )
			{
				setForeground(Color.GRAY);
			}

			String suffix = "";
			switch (col)
			{
				case COL_FILENAME:
					setHorizontalTextPosition(SwingConstants.LEFT);
					if ( ! pfd.isValidMidiFile())
					{
						setIcon(YodiEnv.getIcon("document_error16.png"));
					}
					else if(pfd.isPlaying())
					{
						setIcon(YodiEnv.getIcon("notes16.png"));
					}
					else if(pfd.isMuteAtPlayback())
					{
						setIcon(YodiEnv.getIcon("speaker_no_sound16.png"));
					}
					setValue(pfd.getFilename());
					setToolTipText(pfd.getAbsolutePath());
					break;
					
				case COL_DURATION:
					setValue(pfd.getDuration());
					setHorizontalAlignment(SwingConstants.CENTER);
					break;
					
				case COL_KEY:
					setHorizontalTextPosition(SwingConstants.LEFT);
					if(pfd.getPlaybackTransposition() > 0)
					{
						suffix = " (+"+pfd.getPlaybackTransposition()+")";
						setIcon(YodiEnv.getIcon("nav_up_green16.png"));
					}
					else if(pfd.getPlaybackTransposition() < 0)
					{
						suffix = " ("+pfd.getPlaybackTransposition()+")";
						setIcon(YodiEnv.getIcon("nav_down_red16.png"));
					}
					setValue(pfd.getOriginalKey()+suffix);
					break;
					
				case COL_TEMPO:
					setHorizontalTextPosition(SwingConstants.LEFT);
					setHorizontalAlignment(SwingConstants.RIGHT);
					if(pfd.getPlaybackTempo() > pfd.getOriginalTempo())
					{
						suffix = " ("+pfd.getPlaybackTempo()+")";
						setIcon(YodiEnv.getIcon("nav_up_green16.png"));
					}
					else if(pfd.getPlaybackTempo() < pfd.getOriginalTempo())
					{
						suffix = " ("+pfd.getPlaybackTempo()+")";
						setIcon(YodiEnv.getIcon("nav_down_red16.png"));
					}
					setValue(pfd.getOriginalTempo()+suffix);
					break;
					
				// Returns a separate JSlider instead of this label, so the cell shows the volume
				// graphically; 0 to 16380 matches the SliderEditor range.
				case COL_VOLUME:
					JSlider sl = new JSlider(0, 16380, pfd.getPlaybackVolume());
					setBackground(sl, table, row, isSelected);
					return sl;

			}			
			
			return this;
		}
		
		private void setBackground(JComponent comp, JTable table, int row, boolean isSelected)
		{
			if (isSelected)
				comp.setBackground(table.getSelectionBackground());
			else
			{
				// Unselected rows alternate: even rows use the preference colour, odd rows white.
				if ((row % 2) == 0)
					comp.setBackground(YodiEnv.getPreferences().getTrackBg());
				else
					comp.setBackground(Color.WHITE);
			}			
		}
		
	}
	
	/**
	 * Volume editor. It stops editing as soon as the user releases the slider, so the new value is
	 * committed without having to click another cell.
	 */
	public class SliderEditor extends AbstractCellEditor
	implements TableCellEditor, ChangeListener 
	{
		private JSlider _slider;

		public SliderEditor(int min, int max, int value) 
		{
			_slider = new JSlider(min, max, value);
			_slider.addChangeListener(this);
		}

		public Object getCellEditorValue() 
		{
			return _slider.getValue();
		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) 
		{
			_slider.setValue(((Integer) value).intValue());
			_slider.setBackground(isSelected ? table.getSelectionBackground()
					: table.getBackground());
			return _slider;
		}

		public void stateChanged(ChangeEvent event) 
		{
			// Ignores intermediate drag values; only the final position ends the edit and reaches
			// setValueAt.
			if (_slider.getValueIsAdjusting())
				return;

			fireEditingStopped();
			// Repaints every row because the renderer draws a new slider from the stored volume.
			_model.fireTableDataChanged();
		}
	}	

}
