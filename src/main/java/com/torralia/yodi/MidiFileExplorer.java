/*
 * Swing window that lists MIDI files with their key, time signature, tempo, duration and track
 * facts, filters them, and lets the user open, drag or bulk-edit them. Files enter by three paths:
 * the embedded chooser's current directory (when the window is shown or the directory changes), a
 * recursive walk on "explore", or a drop onto the table. All three end in exploreFiles, which
 * hands the array to MidiFileModel.setFiles. That method parses each file with MidiSystem and
 * SequenceInfo and keeps only the rows that pass the current filter. The renderer, the transfer
 * handler and the double-click handler read the model's row array through the table's row sorter,
 * and a double-click passes the file to the MidiYodi instance.
 */
package com.torralia.yodi;

import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.SequenceInfo;
import com.torralia.midi.TrackInfo;
import com.torralia.misc.FileDrop;
import com.torralia.misc.FileFinder;
import com.torralia.misc.FileTransferable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiFileFormat;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

//------------------------------------------------------------------------------
public class MidiFileExplorer extends JFrame
                              implements AppAction,
                                         ActionListener,
                                         MouseListener,
                                         ListSelectionListener,
                                         PropertyChangeListener,
                                         FileDrop.Listener
{
  /**
   * Resource key resolved through YodiEnv.getString, not the displayed title itself.
   */
  public static final String TITLE = "few.title";
  public static final String ICON16 = "midi_explorer16.png";
  public static final String ICON24 = "midi_explorer24.png";
  public static final String ICON48 = "midi_explorer48.png";
  public static final String HELP_PAGE = "file_explorer.html";

  /**
   * Column indices used by the constructor, the model's switch statements and the renderer; they
   * must stay 0 to 10 so they match getColumnCount's 11.
   */
  private static final int COL_FILENAME        = 0;
  private static final int COL_FOLDER          = 1;
  private static final int COL_TYPE            = 2;
  private static final int COL_KEY             = 3;
  private static final int COL_TIME            = 4;
  private static final int COL_TEMPO           = 5;
  private static final int COL_DURATION        = 6;
  private static final int COL_NUM_MEASURES    = 7;
  private static final int COL_NUM_TRACKS      = 8;
  private static final int COL_NUM_INSTRUMENTS = 9;
  private static final int COL_LYRICS          = 10;
  
  private MidiYodi _my; // needed to load files when double clicking

  /**
   * Used only as a directory navigator; its current directory drives the non-recursive listing,
   * the deep walk and the saved MIDI file path preference.
   */
  private JFileChooser       _fileChooser;
  private JTable             _table;
  private JTextField         _filenameFld;
  private JTextField         _typeFld;
  private JTextField         _timeFld;
  private JTextField         _tempoFld;
  private JTextField         _keyFld;
  private JLabel             _filesCntLbl;

  /**
   * Owns the parsed rows, the unfiltered file array and the active filter.
   */
  private MidiFileModel      _model;

  //----------------------------------------------------------------------------
  public MidiFileExplorer(String path, MidiYodi my)
  {
    // set Icons
    setIconImage(MidiYodi.getYodiIconImage());

    setTitle("MidiYodi " +  YodiEnv.getString(TITLE));
    
    _my = my;
    
    // Top panel: icon, explore button and counter on the west, chooser in the center, filter form
    // on the east; the table fills the center and the close and bulk-edit buttons sit at the
    // bottom.
    JPanel topPnl = new JPanel(new BorderLayout());
    JPanel topleftPnl = new JPanel(new GridBagLayout());
    topPnl.add(topleftPnl, BorderLayout.WEST);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(10,10,5,5);
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    topleftPnl.add(new JLabel(YodiEnv.getIcon(ICON48)), gbc);
    gbc.insets = new Insets(5,10,5,5);
    gbc.gridy = 2;
    JButton btn = new JButton(YodiEnv.getString("few.explore"), YodiEnv.getIcon("find_again24.png"));
    btn.addActionListener(this);
    btn.setActionCommand("explore");
    topleftPnl.add(btn, gbc);
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridy = 3;
    gbc.anchor = GridBagConstraints.PAGE_END;
    // Extra vertical weight on the last cell pushes the file counter label to the bottom of the
    // left column.
    gbc.weighty = 1.0;
    _filesCntLbl = new JLabel();
    topleftPnl.add(_filesCntLbl, gbc);
    
    // File Chooser
    _fileChooser = new JFileChooser(path);
    // Directories only, with no approve or cancel buttons, so a directory change does the work
    // through propertyChange rather than through a chosen file.
    _fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    _fileChooser.setControlButtonsAreShown(false);
    _fileChooser.setMultiSelectionEnabled(false);
    _fileChooser.setPreferredSize(new Dimension(100, 250));
    _fileChooser.setMinimumSize(new Dimension(100, 200));
    _fileChooser.addActionListener(this);
    _fileChooser.addPropertyChangeListener(this);
    topPnl.add(_fileChooser, BorderLayout.CENTER);

    // Filter
    JPanel filterPnl = new JPanel(new GridBagLayout());
    filterPnl.setBorder(new TitledBorder(YodiEnv.getString("few.filter")));
    topPnl.add(filterPnl, BorderLayout.EAST);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(5,5,5,5);
    // y advances once per filter row; labels go in grid column 1 and their fields in column 2.
    int y = 0;
    gbc.gridy = y++; gbc.gridx = 1; 
    filterPnl.add(new JLabel(YodiEnv.getString("mnw.midi_file_type"), YodiEnv.getIcon("branch16.png"), JLabel.LEFT), gbc);
    gbc.gridx = 2; 
    // The constructor argument is the field's width in columns, not a length limit on the input.
    filterPnl.add(_typeFld = new JTextField(2), gbc);
    gbc.gridy = y++; gbc.gridx = 1; 
    filterPnl.add(new JLabel(YodiEnv.getString("few.filename"), YodiEnv.getIcon("palette_text16.png"), JLabel.LEFT), gbc);
    gbc.gridx = 2; 
    filterPnl.add(_filenameFld = new JTextField(15), gbc);
    gbc.gridy = y++; gbc.gridx = 1; 
    filterPnl.add(new JLabel(YodiEnv.getString("mm.key_signature"), YodiEnv.getIcon("key16.png"), JLabel.LEFT), gbc);
    gbc.gridx = 2; 
    filterPnl.add(_keyFld = new JTextField(3), gbc);
    gbc.gridy = y++; gbc.gridx = 1; 
    filterPnl.add(new JLabel(YodiEnv.getString("mm.time_signature"), YodiEnv.getIcon("time16.png"), JLabel.LEFT), gbc);
    gbc.gridx = 2; 
    filterPnl.add(_timeFld = new JTextField(6), gbc);
    gbc.gridy = y++; gbc.gridx = 1; 
    filterPnl.add(new JLabel(YodiEnv.getString("few.tempo"), YodiEnv.getIcon("tempo16.png"), JLabel.LEFT), gbc);
    gbc.gridx = 2; 
    filterPnl.add(_tempoFld = new JTextField(4), gbc);
    btn = new JButton(YodiEnv.getString("few.filter_apply"), YodiEnv.getIcon("funnel_new24.png"));
    btn.setActionCommand("filter");
    btn.addActionListener(this);
    // PAGE_END plus weighty place the apply and reset buttons at the bottom of the filter panel.
    gbc.anchor = GridBagConstraints.PAGE_END;
    gbc.weighty = 1.0;
    gbc.gridy = y++; gbc.gridx = 1;
    filterPnl.add(btn, gbc);
    btn = new JButton(YodiEnv.getString("few.filter_reset"), YodiEnv.getIcon("funnel_delete24.png"));
    btn.setActionCommand("reset");
    btn.addActionListener(this);
    gbc.gridx = 2;
    filterPnl.add(btn, gbc);
    
    // Table
    _model = new MidiFileModel();
    _table = new JTable();
    // Rows are sorted by an auto-created sorter, so every lookup of MidiFileData from a view row
    // must go through convertRowIndexToModel.
    _table.setCellSelectionEnabled(false);
    _table.setRowSelectionAllowed(true);
    _table.setAutoCreateRowSorter(true);
    // Dragging a row exports its file through FileExplorerTransferHandler.
    _table.setDragEnabled(true);
    _table.setTransferHandler(new FileExplorerTransferHandler());
    _table.setRowHeight(20);
    // The model must be set before the column model is read below, because the table creates its
    // 11 columns from getColumnCount at this point.
    _table.setModel(_model);
    _table.addMouseListener(this);
    
    final JScrollPane scrollPane = new JScrollPane(_table);
    scrollPane.setPreferredSize(new Dimension(800, 250));
    
    // allow Drag&Drop
    new FileDrop(scrollPane, this);
    
    // renderers
    MidiFileRenderer mfr = new MidiFileRenderer();
    TableColumnModel tcm = _table.getColumnModel();
    tcm.getColumn(COL_FILENAME).setCellRenderer(mfr);
    tcm.getColumn(COL_FOLDER).setCellRenderer(mfr);
    tcm.getColumn(COL_TYPE).setCellRenderer(mfr);
    tcm.getColumn(COL_DURATION).setCellRenderer(mfr);
    tcm.getColumn(COL_KEY).setCellRenderer(mfr);
    tcm.getColumn(COL_TIME).setCellRenderer(mfr);
    tcm.getColumn(COL_TEMPO).setCellRenderer(mfr);
    tcm.getColumn(COL_NUM_MEASURES).setCellRenderer(mfr);
    tcm.getColumn(COL_NUM_TRACKS).setCellRenderer(mfr);
    tcm.getColumn(COL_NUM_INSTRUMENTS).setCellRenderer(mfr);
    tcm.getColumn(COL_LYRICS).setCellRenderer(mfr);
    // column widths
    tcm.getColumn(COL_FILENAME).setPreferredWidth(200);
    tcm.getColumn(COL_FOLDER).setPreferredWidth(100);
    tcm.getColumn(COL_TYPE).setPreferredWidth(25);
    tcm.getColumn(COL_DURATION).setPreferredWidth(25);
    tcm.getColumn(COL_KEY).setPreferredWidth(25);
    tcm.getColumn(COL_TIME).setPreferredWidth(25);
    tcm.getColumn(COL_TEMPO).setPreferredWidth(25);
    tcm.getColumn(COL_NUM_MEASURES).setPreferredWidth(25);
    tcm.getColumn(COL_NUM_TRACKS).setPreferredWidth(25);
    tcm.getColumn(COL_NUM_INSTRUMENTS).setPreferredWidth(25);
    tcm.getColumn(COL_LYRICS).setPreferredWidth(25);

    JPanel bottomPnl = new JPanel(new BorderLayout());
    bottomPnl.setBorder(new EmptyBorder(8,8,8,8));
    btn = new JButton(YodiEnv.getString("few.bulk_edit"), YodiEnv.getIcon("edit24.png"));
    btn.addActionListener(this);
    btn.setActionCommand("bulk_edit");
    btn.setToolTipText(YodiEnv.getString("few.tp.bulk_edit"));
    bottomPnl.add(btn, BorderLayout.WEST);
    btn = new JButton(YodiEnv.getString("gen.close"), YodiEnv.getIcon("delete24.png"));
    btn.addActionListener(this);
    btn.setActionCommand("cancel");
    bottomPnl.add(btn, BorderLayout.EAST);
    
    JPanel contentPnl = new JPanel(new BorderLayout());
    contentPnl.add(topPnl,     BorderLayout.NORTH);
    contentPnl.add(scrollPane, BorderLayout.CENTER);
    contentPnl.add(bottomPnl, BorderLayout.SOUTH);
    this.setContentPane(contentPnl);
    
    // Hides the row that holds the first text field found inside the chooser, leaving only its
    // navigation parts.
    disableTF(_fileChooser);
  }
  
  //----------------------------------------------------------------------------
  // Hide the panel holding the first text field found in the container tree
  public boolean disableTF(Container c) 
  {
    // Depth-first search; the first JTextField found stops the recursion by returning true up the
    // chain, and false means the tree holds none.
    for (Component cmp : c.getComponents()) 
    {
      if (cmp instanceof JTextField)
      {
        // The parent, not the field, is hidden so the whole row disappears along with the field.
        cmp.getParent().setVisible(false);
        cmp.getParent().setBackground(Color.RED);
        return true;
      } 
      else if (cmp instanceof Container) 
      {
        if (disableTF((Container) cmp))
          return true;
      }
    }
    return false;
  }  
  
  //----------------------------------------------------------------------------
  @Override
  public void setVisible(boolean bln)
  {
    // Runs the superclass first; only showing the window triggers work, and hiding just hides it.
    super.setVisible(bln);

    // once shown, twitch the file chooser to repopulate
    if (bln)
    {
      // A rescan and relisting on each show picks up files added or removed while the window was
      // hidden.
      _fileChooser.rescanCurrentDirectory();
      File dir = _fileChooser.getCurrentDirectory();
      exploreFiles(getFiles(dir));
    } // end-of-if
  } // end-of-setVisible()
  
  //----------------------------------------------------------------------------
  @Override
  public void actionPerformed(ActionEvent ae)
  {
    // The commands below run synchronously on the event thread, so the wait cursor stays until
    // parsing finishes.
    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

    String action = ae.getActionCommand();

    // Commands are those set in the constructor; the chooser also fires action events to this
    // listener, but their commands match no branch and only toggle the cursor.
    if (action.equals("explore"))
      doDeepExplore();
    else if (action.equals("filter"))
      applyFilter();
    else if (action.equals("reset"))
      resetFilter();
    else if (action.equals("bulk_edit"))
      doBulkEdit();
    else if (action.equals("cancel"))
      setVisible(false);

    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  } // end-of-actionPerformed()  
  
  //----------------------------------------------------------------------------
  // so-called deep exploration
  private void doDeepExplore()
  {
    // The starting directory is saved to preferences before the walk, so it is kept even if the
    // walk fails.
    File dir = _fileChooser.getCurrentDirectory();
    YodiEnv.getPreferences().setMidiFilePath(dir.getAbsolutePath());
    
    // The pattern names .mid and .midi only, while the non-recursive getFiles listing also accepts
    // .kar.
    FileFinder ff = new FileFinder("*.{mid,midi}");
    try
    {
      Files.walkFileTree(dir.toPath(), ff);
      exploreFiles(ff.getMatchedFiles());
    }
    catch (IOException ex)
    {
      // An IOException during the walk shows the error dialog and leaves the table unchanged.
      MidiYodi.showException(this, "Failed to navigate filder tree starting at " + dir.getAbsolutePath(), ex, false);
    } // end-of-try
  } // end-of-doDeepExplore()
  
  //----------------------------------------------------------------------------
  private void applyFilter()
  {
    MidiFileFilter mff = new MidiFileFilter();
    // An empty or non-numeric type field gives -1, which matchFilter treats as no type condition.
    try { mff.filetype = Integer.parseInt(_typeFld.getText()); } catch (NumberFormatException ex) { mff.filetype = -1; }
    // Blank text fields leave the filter member null, meaning no condition; for example type "1"
    // and tempo "120" with the other fields blank keep only type 1 files whose tempo data string
    // is exactly "120".
    String value = _filenameFld.getText().trim();
    if (!value.isEmpty()) mff.filename = value;
    value = _keyFld.getText().trim()  ;
    if (!value.isEmpty()) mff.keySignature = value;
    value = _timeFld.getText().trim() ;
    if (!value.isEmpty()) mff.timeSignature = value;
    value = _tempoFld.getText().trim();
    if (!value.isEmpty()) mff.tempo = value;
    
    // setFilter reparses every file from disk, so applying a filter costs as much as a fresh
    // listing.
    _model.setFilter(mff);
    updateMatchedFilesCounter();
  } // end-of-applyFilter()
  
  //----------------------------------------------------------------------------
  private void resetFilter()
  {
    _typeFld.setText("");
    _filenameFld.setText("");
    _keyFld.setText("");
    _timeFld.setText("");
    _tempoFld.setText("");
    
    // A null filter also readmits files that failed to parse, which setFiles drops while any
    // filter is set.
    _model.setFilter(null);
    updateMatchedFilesCounter();
  } // end-of-resetFilter()
  
  //----------------------------------------------------------------------------
  private void doBulkEdit()
  {
    // With no rows shown there is nothing to edit, so the dialog is not opened.
    if (_model.getRowCount() == 0)
    {
      JOptionPane.showMessageDialog(this, "No target files in lower list.");
      return;
    } // end-of-if
    
    // The editor receives the model's current row array, that is the filtered rows in model order,
    // whatever the sort or selection.
    BulkEditorDialog bed = new BulkEditorDialog(_model._data);
    bed.setVisible(true);
  } // end-of-doBulkEdit()
  
  //----------------------------------------------------------------------------
  private File[] getFiles(File dir)
  {
    // Non-recursive; File.listFiles returns null if dir is not a readable directory, and setFiles
    // turns null into an empty table.
    return dir.listFiles(new FilenameFilter() 
    {
      //------------------------------------------------------------------------
      @Override
      public boolean accept(File dir, String name)
      {
        // The suffix test ignores case, so "SONG.MID" and "tune.Kar" both pass.
        if (name.toLowerCase().endsWith(".mid") || 
            name.toLowerCase().endsWith(".midi") || 
            name.toLowerCase().endsWith(".kar"))
          return true;
        
        return false;
      } // end-of-accept()
    });
    
  } // end-of-getFiles()
   
  //----------------------------------------------------------------------------
  @Override
  public void propertyChange(PropertyChangeEvent e) 
  {
    String prop = e.getPropertyName();
    // Only directory and filter changes relist the table; selection and other chooser properties
    // are ignored.
    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop) || JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(prop))
    {
      File dir = _fileChooser.getCurrentDirectory(); 
      // The new directory is saved as the preferred MIDI path before listing.
      YodiEnv.getPreferences().setMidiFilePath(dir.getAbsolutePath());
      exploreFiles(getFiles(dir));
    } // end-of-if
  } // end-of-propertyChange()
  
  //----------------------------------------------------------------------------
  public void exploreFiles(File[] files)
  {
    // Public entry used by every listing path; the active filter stays set and is applied to the
    // new files.
    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    
    _model.setFiles(files);
    updateMatchedFilesCounter();
    
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  } // end-of-exploreFiles()
  
  //----------------------------------------------------------------------------
  private void updateMatchedFilesCounter()
  {
    // Shows shown rows, then all input files in parentheses; for example 12 of 40 dropped files
    // passing the filter gives ": 12 (40)".
    _filesCntLbl.setText(YodiEnv.getString("few.files_count") + ": " + _model.getRowCount() + " (" + _model.getAllCount() + ")");
  }
  
  //----------------------------------------------------------------------------
  @Override
  public void valueChanged(ListSelectionEvent e)
  {
    // Skips the intermediate events fired while a selection is still being dragged out.
    if (e.getValueIsAdjusting())
      return;

    System.out.println(_table.getSelectedRow());
  } // end-of-valueChanged(e)

  //----------------------------------------------------------------------------
  @Override
  public void mouseClicked(MouseEvent e)
  {
    // ignore if not 2 clicks
    if (e.getClickCount() != 2) return; 

    // get file
    JTable table = (JTable) e.getSource();
    // The selected view row is converted to a model index because sorting may have reordered the
    // rows.
    int row = table.getRowSorter().convertRowIndexToModel(table.getSelectedRow());
    MidiFileModel model = (MidiFileModel) table.getModel();
    MidiFileData[] data = model.getMidiFileData();
    MidiFileData mfd = data[row];
    // Rows from unparsable files carry no File, so double-clicking them does nothing.
    if (mfd == null || mfd.file == null) return;
    
    // load the blessed file
    if (_my.loadMidiFile(mfd.file, true))
      YodiEnv.getPreferences().setMidiFilePath(_fileChooser.getCurrentDirectory().getAbsolutePath());
  } //end-of-mouseClicked(e)

  //----------------------------------------------------------------------------
  @Override public void mousePressed(MouseEvent me){}
  /**
   * Empty bodies required by MouseListener; only clicks are handled.
   */
  @Override public void mouseReleased(MouseEvent me){}
  @Override public void mouseEntered(MouseEvent me){}
  @Override public void mouseExited(MouseEvent me){}
  
  //----------------------------------------------------------------------------
  @Override
  public void filesDropped(File[] files, DropTargetDropEvent event)
  {
    // ignore if drag from table
    if (event.isLocalTransfer()) return;
    
    // A local transfer is a drag from this JVM, such as a row dragged from the table, and must not
    // replace the list with that single file; a null or empty drop is also ignored.
    if (files != null && files.length > 0)
      exploreFiles(files);
  } // end-of-filesDropped()
  
//------------------------------------------------------------------------------
  public class MidiFileFilter
  {
    /**
     * -1 means no type condition; each null string member means no condition on that column.
     */
    public int        filetype      = -1;
    public String     filename;
    public String     keySignature;
    public String     timeSignature;
    public String     tempo;
} // end-of-class MidiFileFilter

//------------------------------------------------------------------------------
public class MidiFileData
{
  /**
   * file stays null and filetype is -1 for rows whose parse failed; the key, time and tempo
   * strings stay null when the sequence has no such event, and lyricsTrackIdx -1 means no lyrics
   * track.
   */
  public File          file;
  public String        filename;
  public String        folder;
  public int           filetype;
  public int           numMeasures;
  public int           numTracks;
  public int           numInstruments;
  public String        duration;
  public StringBuffer  tooltip;
  public String        keySignature;
  public String        timeSignature;
  public String        tempo;
  public int           lyricsTrackIdx = -1;
  
  public MidiFileData()
  { 
    // The tooltip starts with "<html>" so Swing renders the later "<br>" separators as line
    // breaks.
    filename = "";
    tooltip = new StringBuffer("<html>");
  } 
} // end-of-class MidiFileData

//------------------------------------------------------------------------------
public class MidiFileModel extends AbstractTableModel
{
  private static final long serialVersionUID = 1L;
  /**
   * _data holds only the rows that passed the filter, while _files keeps the unfiltered input so
   * setFilter can rebuild the rows.
   */
  private MidiFileData[] _data;
  private MidiFileFilter _filter;
  private File[]         _files;
  
  //----------------------------------------------------------------------------
  public MidiFileData[] getMidiFileData() { return _data; }
  
  //----------------------------------------------------------------------------
  public void setFiles(File[] files)
  {
    // Stored before the null check, so a later setFilter on a null listing also yields an empty
    // table.
    _files = files;
    
    if (files == null)
    {
      _data = new MidiFileData[0];
      this.fireTableDataChanged();
      return;
    } // end-of-if
    
    // fill and set data array
    Vector<MidiFileData> dataVec = new Vector<>();
    // Each file is read twice, once for its format and once for its sequence; any exception,
    // including parse or cast failures, falls to the catch block and yields a placeholder row.
    for (int i=0; i<files.length; i++)
    {
      try
      {
        MidiFileFormat mff = MidiSystem.getMidiFileFormat(files[i]);
        Sequence       seq = MidiSystem.getSequence(files[i]);
        SequenceInfo seqInfo = new SequenceInfo();
        seqInfo.setSequence(seq);
        
        MidiFileData data = new MidiFileData();
        data.file         = files[i];
        data.filename     = files[i].getName();
        data.folder       = files[i].getParentFile().getName();
        data.filetype     = mff.getType();
        data.numMeasures  = seqInfo.getNumMeasures();
        data.numTracks    = seqInfo.getTrackCount();
        data.lyricsTrackIdx = seqInfo.getLyricsTrackIndex();
        data.duration     = MidiUtils.durationToString(seqInfo.getSongDuration());
        // get first key event
        MidiEvent event = seqInfo.getInitialKeyEvent(); 
        // The filter compares against these data strings, so filter text must match
        // MetaMessageUtils.getDataString's format: exactly for time and tempo, ignoring case for
        // key.
        if (event != null)
          data.keySignature = MetaMessageUtils.getDataString((MetaMessage) event.getMessage());
        // get first time event
        event = seqInfo.getInitialTimeSignatureEvent(); 
        if (event != null)
          data.timeSignature = MetaMessageUtils.getDataString((MetaMessage) event.getMessage());
        // get first tempo event
        event = seqInfo.getInitialTempoEvent();
        if (event != null)
          data.tempo = MetaMessageUtils.getDataString((MetaMessage) event.getMessage());
        
        // The filter runs before the instrument scan, so files that fail it skip the tooltip work,
        // though they were already fully parsed.
        if (matchFilter(data))
        {
          dataVec.add(data);
          
          // tooltip
          if (seqInfo.needTrackifying()) 
            seqInfo.trackify();
          data.tooltip.append(data.file.getAbsolutePath() + "<br>");
          data.tooltip.append(YodiEnv.getString("few.instruments") + ":"); 
          for (TrackInfo ti : seqInfo.getTrackInfos())
          {
            // Every program change counts as one instrument; for example two changes on channel 1
            // and one on channel 10 give numInstruments 3 and three tooltip lines.
            ArrayList<MidiEvent> progEvents = ti.getChannelEvents(ShortMessage.PROGRAM_CHANGE);
            for (int progIdx=0; progIdx<progEvents.size(); progIdx++)
            {
              ShortMessage sm = (ShortMessage) progEvents.get(progIdx).getMessage();
              int program = sm.getData1(); 
              // Channels are 0-based in ShortMessage and shown 1-based, so 10 (index 9) is labeled
              // as drums instead of with an instrument name.
              int channel = sm.getChannel() + 1;
              data.numInstruments++;
              data.tooltip.append("<br>" + channel + " - ");
              if (channel == 10)
                data.tooltip.append(YodiEnv.getString("mnw.drums"));
              else
                data.tooltip.append(MidiUtils.getInstrumentName(program));
            } // end-of-for
          } // end-of-for
        } // end-of-if
      }
      catch (Exception ex)
      {
        // Placeholder row with filetype -1 and a null file; the exception message becomes its
        // tooltip.
        MidiFileData data = new MidiFileData();
        data.filename = files[i].getName();
        data.folder   = files[i].getParentFile().getName();
        data.filetype = -1;
        data.tooltip.append(ex.getMessage());
        // add files that couldn't be parsed only if no filter is set
        if (_filter == null)
          dataVec.add(data);
      } // end-of-try
    } // end-of-for
  
    // fireTableDataChanged makes the table and its row sorter rebuild from the new array.
    _data = dataVec.toArray(new MidiFileData[0]);
    
    this.fireTableDataChanged();
  } // end-of-setFiles()
  
  //------------------------------------------------------------------------------
  private void setFilter(MidiFileFilter filter)
  {
    // Rebuilds the rows from the stored file array with the new filter.
    _filter = filter;
    setFiles(_files);
  } // end-of-setFilter()
  
  //----------------------------------------------------------------------------
  private boolean matchFilter(MidiFileData data)
  {
    // A null filter accepts every parsed file; a set condition rejects rows whose matching value
    // is null.
    if (_filter == null) return true;
    if (_filter.filetype != -1 && data.filetype != _filter.filetype) return false;
    // The filename test is a case-insensitive substring test, so "bach" matches
    // "Bach_Prelude.mid"; key uses equalsIgnoreCase, and time and tempo need exact equality.
    if (_filter.filename != null && (data.filename == null || !data.filename.toLowerCase().contains(_filter.filename.toLowerCase()))) return false;
    if (_filter.keySignature != null && (data.keySignature == null || !data.keySignature.equalsIgnoreCase(_filter.keySignature))) return false;
    if (_filter.timeSignature != null && (data.timeSignature == null || !data.timeSignature.equals(_filter.timeSignature))) return false;
    if (_filter.tempo != null && (data.tempo == null || !data.tempo.equals(_filter.tempo))) return false;
    
    return true;
  } // end-of-matchFilter()
    
  //----------------------------------------------------------------------------
  public int getAllCount()
  {
    // Counts every input file, including ones that failed to parse or were filtered out.
    if (_data == null || _files == null) return 0;
    return _files.length;
  } // end-of-getAllCount()
  
  //----------------------------------------------------------------------------
  @Override
  public int getRowCount()
  {
    if (_data == null) return 0;
    return _data.length;
  } // end-of-getRowCount()

  //----------------------------------------------------------------------------
  @Override
  public int getColumnCount()
  { 
    // Must equal the number of COL_ constants.
    return 11;
  } // end-of-getColumnCount()

  //----------------------------------------------------------------------------
  @Override
  public String getColumnName(int col)
  {
    switch (col)
    {
      case COL_FILENAME       : return YodiEnv.getString("few.filename");
      case COL_FOLDER         : return YodiEnv.getString("few.folder");
      case COL_TYPE           : return YodiEnv.getString("few.type");
      case COL_KEY            : return YodiEnv.getString("few.key");
      case COL_TIME           : return YodiEnv.getString("few.time");
      case COL_TEMPO          : return YodiEnv.getString("few.tempo");
      case COL_DURATION       : return YodiEnv.getString("few.duration"); 
      case COL_NUM_MEASURES   : return YodiEnv.getString("few.measures");
      case COL_NUM_TRACKS     : return YodiEnv.getString("few.tracks");
      case COL_NUM_INSTRUMENTS: return YodiEnv.getString("few.instruments");
      case COL_LYRICS         : return YodiEnv.getString("few.lyrics");
    } // end-of-switch
    
    // Returned for an index outside 0 to 10.
    return "Column Error";
  } // end-of-getColumnName()

  //----------------------------------------------------------------------------
  @Override
  public Class<?> getColumnClass(int col)
  {
    // Integer classes make the row sorter compare numerically, so tempo 90 sorts before 120, where
    // string order would put "120" first.
    switch (col)
    {
      case COL_FILENAME       : return String.class;
      case COL_FOLDER         : return String.class;
      case COL_TYPE           : return Integer.class;
      case COL_KEY            : return String.class;
      case COL_TIME           : return String.class;
      case COL_TEMPO          : return Integer.class;
      case COL_DURATION       : return String.class; 
      case COL_NUM_MEASURES   : return Integer.class;
      case COL_NUM_TRACKS     : return Integer.class;
      case COL_NUM_INSTRUMENTS: return Integer.class;
      case COL_LYRICS         : return Integer.class;
    } // end-of-switch
    
    return String.class;
  } // end-of-getColumnClass()

  //----------------------------------------------------------------------------
  @Override
  public Object getValueAt(int row, int col)
  {
    switch (col)
    {
      case COL_FILENAME       : return _data[row].filename;
      case COL_FOLDER         : return _data[row].folder;
      case COL_TYPE           : return _data[row].filetype;
      case COL_KEY            : return _data[row].keySignature;
      case COL_TIME           : return _data[row].timeSignature;
      // The tempo is stored as its data string and converted here to match the Integer class
      // declared for this column.
      case COL_TEMPO          : return _data[row].tempo == null ? null : Integer.valueOf(_data[row].tempo);
      case COL_DURATION       : return _data[row].duration;
      case COL_NUM_MEASURES   : return _data[row].numMeasures;
      case COL_NUM_TRACKS     : return _data[row].numTracks;
      case COL_NUM_INSTRUMENTS: return _data[row].numInstruments;
      // Shows the lyrics track as 1-based, so index 0 displays as 1; null leaves the cell empty.
      case COL_LYRICS         : if (_data[row].lyricsTrackIdx != -1) return _data[row].lyricsTrackIdx + 1; else return null;
    } // end-of-switch
    
    return null;
  }
  
} // end-of-class MidiFileModel

//------------------------------------------------------------------------------
private class MidiFileRenderer
  extends DefaultTableCellRenderer
{
  private static final long serialVersionUID = 1L;
  //----------------------------------------------------------------------------
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
  {
    // The superclass sets the text and selection colors; the lines below override the colors and
    // alignment for every cell.
    JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

    // row is a view index and must be converted before indexing the model array.
    int idx = table.getRowSorter().convertRowIndexToModel(row);
    MidiFileModel model = (MidiFileModel) table.getModel();
    MidiFileData[] data = model.getMidiFileData();
    MidiFileData mfd = data[idx];

    // set attributes
    setForeground(mfd.filetype == -1 ? Color.GRAY : Color.BLACK);
    // Banding uses the view row, so the alternation stays regular after sorting.
    setBackground(row % 2 == 0 ? YodiEnv.getPreferences().getTrackBg() : Color.WHITE);
    setToolTipText(mfd.tooltip.toString());
    // The icon is cleared because this renderer is shared across all columns and cells.
    setIcon(null);
    switch (col)
    {
      case COL_FILENAME       : setIcon(mfd.filetype == -1 ? YodiEnv.getIcon("document_error16.png") : YodiEnv.getIcon("document_ok16.png")); setHorizontalAlignment(JLabel.LEFT); break;
      case COL_FOLDER         : setHorizontalAlignment(JLabel.LEFT); break;
      case COL_TYPE           : setHorizontalAlignment(JLabel.CENTER); break;
      case COL_KEY            : setHorizontalAlignment(JLabel.CENTER); break; 
      case COL_TIME           : setHorizontalAlignment(JLabel.CENTER); break;
      case COL_TEMPO          : setHorizontalAlignment(JLabel.RIGHT); break;
      case COL_DURATION       : setHorizontalAlignment(JLabel.RIGHT); break;
      case COL_NUM_MEASURES   : setHorizontalAlignment(JLabel.RIGHT); break;
      case COL_NUM_TRACKS     : setHorizontalAlignment(JLabel.RIGHT); break;
      case COL_NUM_INSTRUMENTS: setHorizontalAlignment(JLabel.RIGHT); break;
      case COL_LYRICS         : if (mfd.lyricsTrackIdx != -1) setIcon(YodiEnv.getIcon("microphone16.png")); setHorizontalAlignment(JLabel.CENTER); break;
    } // end-of-switch
    
    // replace numbers with ?
    if (mfd.filetype == -1 && col != COL_FILENAME && col != COL_FOLDER)
    {
      setHorizontalAlignment(JLabel.CENTER);
      setValue("?");
    } // end-of-if
    
    // replace all columns but name by <trial>
    if (col != COL_FILENAME && row > 2 && !YodiEnv.getPreferences().isLicenseKeyValid())
    {
      setHorizontalAlignment(JLabel.CENTER);
      setValue("<trial>");
    } // end-of-if

    return lbl;
  } // end-of-getTableCellRendererComponent()
} // end-of-class MidiFileRenderer

//------------------------------------------------------------------------------
private class FileExplorerTransferHandler
  extends TransferHandler
{
  //----------------------------------------------------------------------------
  @Override
  public int getSourceActions(JComponent c)
  {
    // Copy only: the row stays in the table after a drag.
    return TransferHandler.COPY;
  } // end-of-getSourceActions()

  //----------------------------------------------------------------------------
  @Override
  public Transferable createTransferable(JComponent c)
  {
    // Uses the outer table and its first selected row, so a multi-row selection exports only that
    // row's file.
    int row = _table.getRowSorter().convertRowIndexToModel(_table.getSelectedRow());
    MidiFileModel model = (MidiFileModel) _table.getModel();
    MidiFileData[] data = model.getMidiFileData();
    MidiFileData mfd = data[row];
    
    return new FileTransferable(mfd.file);
  } // end-of-createTransferable()
} // end-of-class FileExplorerTransferHandler

} // end-of-class MidiFileExplorer
