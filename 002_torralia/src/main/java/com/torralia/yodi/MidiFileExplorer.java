package com.torralia.yodi;

import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.SequenceInfo;
import com.torralia.midi.TrackInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiFileFormat;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class MidiFileExplorer extends JFrame implements AppAction, ActionListener, MouseListener, PropertyChangeListener {

	public static final String TITLE = "few.title";
	public static final String ICON16 = "folder_view16.png";
	public static final String ICON24 = "folder_view24.png";
	public static final String ICON48 = "folder_view48.png";
	public static final String HELP_PAGE = "file_explorer.html";
	
	private static final int COL_FILENAME = 0;
	private static final int COL_TYPE = 1;
	private static final int COL_KEY = 2;
	private static final int COL_TIME = 3;
	private static final int COL_TEMPO = 4;
	private static final int COL_DURATION = 5;
	private static final int COL_NUM_MEASURES = 6;
	private static final int COL_NUM_TRACKS = 7;
	private static final int COL_NUM_INSTRUMENTS = 8;
	private static final int COL_LYRICS = 9;

	private MidiYodi _my;
	private JFileChooser _fileChooser;
	private JTable _table;
	private MidiFileModel _model;
	private JCheckBox _autoExploreCb;
	
	@SuppressWarnings("serial")
	public MidiFileExplorer(String path, MidiYodi my) {
		setIconImage(MidiYodi.getYodiIconImage());
		setTitle("MidiYodi "+YodiEnv.getString(TITLE));
		_my = my;
		// construir ui
		JPanel topPnl = new JPanel(new BorderLayout());
		
		// file chooser
		_fileChooser = new JFileChooser(path);
		_fileChooser.setFileFilter(new FileNameExtensionFilter("Midi Files","mid","midi"));
		_fileChooser.setControlButtonsAreShown(false);
		_fileChooser.setMultiSelectionEnabled(true);
		_fileChooser.setPreferredSize(new Dimension(100,250));
		_fileChooser.setMinimumSize(new Dimension(100,200));
		_fileChooser.addActionListener(this);
		_fileChooser.addPropertyChangeListener(this);
		topPnl.add(_fileChooser, BorderLayout.CENTER);
		// buttons
	    JPanel btnPnl = new JPanel(new GridBagLayout());
	    topPnl.add(btnPnl, BorderLayout.WEST);
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    int y = 0;
	    gbc.insets = new Insets(10,10,5,5);
	    gbc.gridy = y++;
	    btnPnl.add(new JLabel(YodiEnv.getIcon(ICON48)), gbc);
	    gbc.insets = new Insets(5,10,5,5);
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.gridy = y++;
	    _autoExploreCb = new JCheckBox(YodiEnv.getString("few.auto_explore"));
	    _autoExploreCb.setSelected(YodiEnv.getPreferences().getAutoExplore());
	    _autoExploreCb.addActionListener(this);
	    _autoExploreCb.setActionCommand("auto_explore");
	    btnPnl.add(_autoExploreCb, gbc);
	    gbc.gridy = y++;
	    JButton btn = new JButton(YodiEnv.getString("few.explore"), YodiEnv.getIcon("view16.png"));
	    btn.addActionListener(this);
	    btn.setActionCommand("examine");
	    btnPnl.add(btn, gbc);
	    gbc.gridy = y++;
	    // The extra vertical weight on the last button pushes the stack to the top of the panel.
	    gbc.weighty=1.0;
	    btn = new JButton(YodiEnv.getString("gen.cancel"), YodiEnv.getIcon("delete16.png"));
	    btn.addActionListener(this);
	    btn.setActionCommand("cancel");
	    btnPnl.add(btn, gbc);
		// table
		_model = new MidiFileModel();
		_table = new JTable();
		_table.setCellSelectionEnabled(false);
		_table.setRowSelectionAllowed(true);
		_table.setModel(_model);
		_table.addMouseListener(this);
		_table.setRowHeight(20);
		JScrollPane scrollPane = new JScrollPane( _table );
		scrollPane.setPreferredSize(new Dimension(800,250));
		
		// column renderers
		MidiFileRenderer mfr = new MidiFileRenderer();
		// One renderer serves all columns; every column index must be handled in its switch, or
		// the cell keeps the previous text.
		TableColumnModel tcm = _table.getColumnModel();
		tcm.getColumn(COL_FILENAME	).setCellRenderer(mfr);
		tcm.getColumn(COL_TYPE   	).setCellRenderer(mfr);
		tcm.getColumn(COL_DURATION  ).setCellRenderer(mfr);
		tcm.getColumn(COL_KEY  		).setCellRenderer(mfr);
		tcm.getColumn(COL_TIME		).setCellRenderer(mfr);
		tcm.getColumn(COL_TEMPO		).setCellRenderer(mfr);
		tcm.getColumn(COL_NUM_MEASURES).setCellRenderer(mfr);
		tcm.getColumn(COL_NUM_TRACKS).setCellRenderer(mfr);
		tcm.getColumn(COL_NUM_INSTRUMENTS).setCellRenderer(mfr);
		tcm.getColumn(COL_LYRICS	).setCellRenderer(mfr);

		// set column widths
		setColumnSize(_table, COL_FILENAME, 200);
		setColumnSize(_table, COL_TYPE, 25);
		setColumnSize(_table, COL_DURATION, 25);
		setColumnSize(_table, COL_KEY, 25);
		setColumnSize(_table, COL_TIME, 25);
		setColumnSize(_table, COL_TEMPO, 25);
		setColumnSize(_table, COL_NUM_MEASURES, 25);
		setColumnSize(_table, COL_NUM_TRACKS, 25);
		setColumnSize(_table, COL_NUM_INSTRUMENTS, 25);
		setColumnSize(_table, COL_LYRICS, 25);
		
		// add components
		JSplitPane contentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topPnl, scrollPane);
		setContentPane(contentPane);
	}
	
	/**
	 * Showing the window may read every MIDI file in the current directory when auto-explore is
	 * on.
	 */
	public void setVisible(boolean visible){
		super.setVisible(visible);
		if(visible) {
			_fileChooser.rescanCurrentDirectory();
			// Rescanning first picks up files added while the window was hidden before
			// auto-explore reads them.
			if (_autoExploreCb.isSelected()) {
				File dir = _fileChooser.getCurrentDirectory();
				examineFiles(getFiles(dir));
			}
		} else {
			// The auto-explore setting is stored only when the window is hidden, so closing by
			// other means may not save it.
			YodiEnv.getPreferences().setAutoExplore(_autoExploreCb.isSelected());
		}
	}

	private void setColumnSize(JTable table, int col, int size) {
		table.getColumnModel().getColumn(col).setPreferredWidth(size);
	}

	public void examineFiles(File[] files) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		_model.setFiles(files);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public void actionPerformed(ActionEvent ae) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		String action = ae.getActionCommand();
		if (action.equals("examine")) {
			File[] files = _fileChooser.getSelectedFiles();
			// With no file selected, the whole current directory is examined.
			if (files.length > 0) {
				examineFiles(files);
			} else {
				File dir = _fileChooser.getCurrentDirectory();
			    examineFiles(getFiles(dir));
			}
		} else if(action.equals("auto_explore")) {
			if (_autoExploreCb.isSelected()) {
				File dir = _fileChooser.getCurrentDirectory();
			    examineFiles(getFiles(dir));
			}
		} else if(action.equals("cancel")) {
			setVisible(false);
		} else if(action.equals("ApproveSelection")) {
			// load file
			File file = _fileChooser.getSelectedFile();
			// ApproveSelection fires when the user double-clicks or presses Enter in the chooser,
			// as its own buttons are hidden.
			if(file != null) {
				// The folder is remembered as the last MIDI path only when loading succeeds, and
				// the window stays open if it fails.
				if (_my.loadMidiFile(file, true)) {
					YodiEnv.getPreferences().setMidiFilePath(_fileChooser.getCurrentDirectory().getAbsolutePath());
					setVisible(false);
				}
			}
		}
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Rescans only while auto-explore is checked, when the chooser changes directory or file
	 * filter.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if (! _autoExploreCb.isSelected()) {
			return;
		}
		String prop = e.getPropertyName();
		if(JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop) || JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(prop)) {
			File dir = _fileChooser.getCurrentDirectory();
		    examineFiles(getFiles(dir));
		}
	}
	
	/**
	 * The filenames are matched here without the chooser, because a FileNameExtensionFilter also
	 * lets directories through; any other filter lists every plain file in the directory.
	 */
	private File[] getFiles(File dir) {
	    if(_fileChooser.getFileFilter() instanceof FileNameExtensionFilter) {
			return dir.listFiles(new FilenameFilter() {
				
				public boolean accept(File dir, String name) {
					// The extension test ignores case, so "SONG.MID" is included.
					if (name.toLowerCase().endsWith(".mid") || name.toLowerCase().endsWith(".midi") ) {
						return true;
					} 
					return false;
				}
			});
		} else {
			return dir.listFiles(new FileFilter() {

				public boolean accept(File file) {
					return !file.isDirectory();
				}
			});
		}
	}

	public class MidiFileModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		
		MidiFileData[] _data;
		
		/**
		 * Reads each file twice, once for its format type and once for the full sequence; this
		 * runs on the calling thread, so a large directory blocks the window until done.
		 */
		public void setFiles(File[] files) {
			
			// File.listFiles returns null when the directory cannot be read; that case shows an
			// empty table instead of failing.
			if (files == null) {
				_data = new MidiFileData[0];
				return;
			}
			
			_data = new MidiFileData[files.length];
			for (int i = 0; i < files.length; i++) {
				try {
					MidiFileFormat mff = MidiSystem.getMidiFileFormat(files[i]);
					Sequence seq = MidiSystem.getSequence(files[i]);
					
					SequenceInfo seqInfo = new SequenceInfo();
					seqInfo.setSequence(seq);
					_data[i] = new MidiFileData();
					_data[i].file = files[i];
					_data[i].filename = files[i].getName();
					_data[i].filetype = mff.getType();
					_data[i].numMeasures = seqInfo.getNumMeasures();
					_data[i].numTracks = seqInfo.getTrackCount();
					_data[i].lyricsTrackIdx = seqInfo.getLyricsTrackIndex();
					_data[i].duration = MidiUtils.durationToString(seqInfo.getSongDuration());

					MidiEvent event = seqInfo.getInitialKeyEvent();
					if(event != null) {
						_data[i].keySignature = MetaMessageUtils.getDataString((MetaMessage)event.getMessage());
					}
					event = seqInfo.getInitialTimeSignatureEvent();
					if(event != null) {
						_data[i].timeSignature = MetaMessageUtils.getDataString((MetaMessage)event.getMessage());
					}
					event = seqInfo.getInitialTempoEvent();
					if(event != null) {
						_data[i].tempo = MetaMessageUtils.getDataString((MetaMessage)event.getMessage());
					}

					// The tracks are split up only after the initial key, time and tempo events
					// are read, so those values come from the sequence as loaded.
					if(seqInfo.needTrackifying()) {
						seqInfo.trackify();
					}

					_data[i].tooltip.append(YodiEnv.getString("few.instruments")+":");
					for (TrackInfo ti : seqInfo.getTrackInfos()) {
						ArrayList<MidiEvent> progEvents = ti.getChannelEvents(ShortMessage.PROGRAM_CHANGE);
						for (int progIdx = 0;  progIdx < progEvents.size(); progIdx++) {
							ShortMessage sm = (ShortMessage) progEvents.get(progIdx).getMessage();
							int program = sm.getData1();
							// Channels are shown 1-based, so the MIDI channel 9 used for
							// percussion appears as 10 and is named as drums instead of by program
							// number.
							int channel = sm.getChannel()+1;
							// The count includes every program change, so one channel switching
							// instruments twice counts twice.
							_data[i].numInstruments++;
							_data[i].tooltip.append("<br>"+channel+" - ");
							if (channel == 10) {
								_data[i].tooltip.append(YodiEnv.getString("mnw.drums"));
							} else {
								_data[i].tooltip.append(MidiUtils.getInstrumentName(program));
							}
						}
					}
				} catch (Exception ex) {
					// Any failure while reading a file still produces a row, so row indexes keep
					// matching the files array; filetype -1 marks the row as unreadable and the
					// exception message becomes its tooltip.
					_data[i] = new MidiFileData();
					_data[i].filename = files[i].getName();
					_data[i].filetype = -1;
					_data[i].tooltip.append(ex.getMessage());
				}
			}
			fireTableDataChanged();
		}

		public int getRowCount() {
			if (_data == null) {
				return 0;
			}
			return _data.length;
		}

		public int getColumnCount() {
			// Must stay equal to the number of COL_ constants, which also index getColumnName and
			// getColumnClass.
			return 10;
		}
		
		public String getColumnName(int col) {
			switch (col) {
		        case 0: return YodiEnv.getString("few.filename");
		        case 1: return YodiEnv.getString("few.type");
		        case 2: return YodiEnv.getString("few.key");
		        case 3: return YodiEnv.getString("few.time");
		        case 4: return YodiEnv.getString("few.tempo");
		        case 5: return YodiEnv.getString("few.duration");
		        case 6: return YodiEnv.getString("few.measures");
		        case 7: return YodiEnv.getString("few.tracks");
		        case 8: return YodiEnv.getString("few.instruments");
		        case 9: return YodiEnv.getString("few.lyrics");
		        default: return "Column Error";
			}
		}
		
		public Class<?> getColumnClass(int col) {
			switch (col) {
				case 0: return String.class;
				case 1: return Integer.class;
				case 2: return String.class;
				case 3: return String.class;
				case 4: return Integer.class;
				case 5: return String.class;
				case 6: return Integer.class;
				case 7: return Integer.class;
				case 8: return Integer.class;
				case 9: return String.class;
				default: return String.class;
			}
		}
		
		public Object getValueAt(int row, int col) {
			// Every column gets the whole MidiFileData row object, not a single field; the
			// renderer casts it and picks the field by column index, so getColumnClass only
			// affects sorting and default lookup, never the value.
			return _data[row];
		}

	}
	
	public class MidiFileData {
		public File file;
		public String filename;
		public int filetype;
		public int numMeasures;
		public int numTracks;
		public int numInstruments;
		public String duration;
		public StringBuffer tooltip;
		public String keySignature;
		public String timeSignature;
		public String tempo;
		public int lyricsTrackIdx = -1;
		
		public MidiFileData() {
			// Starts the tooltip with the html tag so the "<br>" breaks added later render as line
			// breaks.
			filename = "";
			tooltip = new StringBuffer("<html>");
		}
	}

	private class MidiFileRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {

			JLabel lbl = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			MidiFileData mfd = (MidiFileData)value;

			// The renderer component is shared between cells, so colors, icon, tooltip and
			// alignment are reset for every cell.
			setForeground(mfd.filetype==-1 ? Color.GRAY : Color.BLACK);
			setBackground(row%2==0 ? YodiEnv.getPreferences().getTrackBg() : Color.WHITE);
			setToolTipText(mfd.tooltip.toString());
			setIcon(null);
    		switch (col) {
    	        case COL_FILENAME: {
    	        	setIcon(mfd.filetype==-1? YodiEnv.getIcon("document_error16.png") : YodiEnv.getIcon("document_ok16.png"));
    	        	setValue(mfd.filename);
    	        	setHorizontalAlignment(LEFT);
    	        	break;
    	        }
    	        case COL_TYPE:{
    	        	setValue(mfd.filetype);
    	        	setHorizontalAlignment(CENTER);
    	        	break;
    	        }
    	        case COL_KEY: {
    	        	setValue(mfd.keySignature);
    	        	setHorizontalAlignment(CENTER);
    	        	break;
    	        }
    	        case COL_TIME:{
    	        	setValue(mfd.timeSignature);
    	        	setHorizontalAlignment(CENTER);
    	        	break;
    	        }
    	        case COL_TEMPO   :{
    	        	setValue(mfd.tempo);
    	        	setHorizontalAlignment(RIGHT);
    	        	break;
    	        }
    	        case COL_DURATION: {
    	        	setValue(mfd.duration);
    	        	setHorizontalAlignment(RIGHT);
    	        	break;
    	        }
    	        case COL_NUM_MEASURES   :{
    	        	setValue(mfd.numMeasures);
    	        	setHorizontalAlignment(RIGHT);
    	        	break;
    	        }
    	        case COL_NUM_TRACKS   :{
    	        	setValue(mfd.numTracks);
    	        	setHorizontalAlignment(RIGHT);
    	        	break;
    	        }
    	        case COL_NUM_INSTRUMENTS: {
    	        	setValue(mfd.numInstruments);
    	        	setHorizontalAlignment(RIGHT);
    	        	break;
    	        }
    	        case COL_LYRICS: {
    	        	setValue("");
    	        	// Shows the lyrics track as a 1-based number, so track index 0 appears as 1;
    	        	// -1 means no lyrics track.
    	        	if (mfd.lyricsTrackIdx != -1) {
	    	        	setIcon(YodiEnv.getIcon("microphone16.png"));
	    	        	setValue(mfd.lyricsTrackIdx +1);
    	        	}
    	        	setHorizontalAlignment(CENTER);
    	        	break;
    	        }
    			default:
    				break;
    		}
	        // mark unreadable files
    		if(col != COL_FILENAME && mfd.filetype==-1) {
    			setHorizontalAlignment(CENTER);
	        	setValue("?");
    		}
	        // set trial version message
    		if(col != COL_FILENAME && row>2 && ! YodiEnv.getPreferences().isLicenseKeyValid()) {
    			setHorizontalAlignment(CENTER);
	        	setValue("<trial>");
    		}

			return lbl;
		}
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() != 2) {
			return;
		}
		JTable target = (JTable)e.getSource();
		// Uses the selected row, not the clicked point, so it relies on the first click of the
		// double click having selected the row.
		int row = target.getSelectedRow();
		if (row < 0) {
			return;
		}
		// The column argument is ignored by the model; any index returns the same row data.
		MidiFileData mfd = (MidiFileData)_model.getValueAt(row, 0);
		// Rows for unreadable files have no file set, so double-clicking them does nothing.
		if (mfd == null || mfd.file == null) {
			return;
		}
		if (_my.loadMidiFile(mfd.file, true)) {
			YodiEnv.getPreferences().setMidiFilePath(_fileChooser.getCurrentDirectory().getAbsolutePath());
		}
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}
	
}
