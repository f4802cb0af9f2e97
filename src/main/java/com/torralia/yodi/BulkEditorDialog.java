/*
 * Lets the user pick MIDI files from an explorer listing and apply one tempo, one time signature
 * and a per-channel instrument set to all of them, writing edited copies. The constructor builds
 * two tabs: a file table whose BulkEditModel wraps each incoming MidiFileData with a tick flag,
 * and an options tab with two text fields and a 16-row ChannelConfigModel edited through an
 * instrument combo box. On save, actionPerformed runs validateInput first and calls bulkEditFiles
 * only when it returns null. bulkEditFiles then rereads the same fields and tables, so both steps
 * depend on the widgets still holding the values that were checked.
 */
package com.torralia.yodi;

import com.torralia.midi.MidiFile;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.TempoMessage;
import com.torralia.midi.TimeSignatureMessage;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BulkEditorDialog extends JDialog implements AppAction, ActionListener {

    public static final String TITLE = "bed.title";
    public static final String ICON16 = "edit16.png";
    public static final String ICON24 = "edit24.png";
    public static final String ICON48 = "edit48.png";
    /**
     * Name of the subfolder created beside each source file. Edited copies go there under the
     * original file name, and the source file is not overwritten.
     */
    public static final String BULK_DIR = "bulkedit";

    /**
     * Column indexes for the file table. The model's switch statements and the width settings in
     * createSongSelectionPanel all use them.
     */
    private static final int COL_FILE_EDIT = 0;
    private static final int COL_FILE_NAME = 1;

    /**
     * Column indexes for the channel table, used the same way by ChannelConfigModel and by the
     * combo-box editor setup.
     */
    private static final int COL_CHANNEL = 0;
    private static final int COL_INSTRUMENT = 1;

    private JTextField _tempoFld;
    private JTextField _timeSignatureFld;
    private JTable _fileTable;
    private JTable _channelTable;
    private JCheckBox _selectCb;

    /**
     * mfd supplies one row per element. With an empty array the table is empty, and a save that
     * passes validation writes nothing but still reports success.
     */
    public BulkEditorDialog(MidiFileExplorer.MidiFileData[] mfd) {

        setIconImage(MidiYodi.getYodiIconImage());
        setTitle("MidiYodi " + YodiEnv.getString(TITLE));
        // Application-modal, so the rest of the application is blocked until this dialog is
        // disposed by Cancel, the window close button or a successful save.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JTabbedPane tabPane = new JTabbedPane();
        tabPane.addTab(YodiEnv.getString("bed.song_selection"), createSongSelectionPanel(mfd));
        tabPane.addTab(YodiEnv.getString("bed.edit_options"), createConfigurationPanel());

        JPanel buttonPanel = new JPanel();

        JButton btn = new JButton(YodiEnv.getString("bed.save_files"), YodiEnv.getIcon("save16.png"));
        btn.setEnabled(YodiEnv.getPreferences().isLicenseKeyValid()); // disable in demo version
        btn.setActionCommand(SAVE);
        btn.addActionListener(this);
        buttonPanel.add(btn);

        btn = new JButton(YodiEnv.getString("gen.cancel"), YodiEnv.getIcon("delete16.png"));
        btn.setActionCommand(CLOSE);
        btn.addActionListener(this);
        buttonPanel.add(btn);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(tabPane, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.PAGE_END);

        setContentPane(contentPanel);
        pack();
    }

    /**
     * The select-all box starts ticked to match BulkEditData, which ticks every row whose filetype
     * is not -1.
     */
    private JPanel createSongSelectionPanel(MidiFileExplorer.MidiFileData[] mfd) {

        JPanel panel = new JPanel(new BorderLayout());

        // select all
        _selectCb = new JCheckBox(YodiEnv.getString("bed.select_all"), true);
        _selectCb.setActionCommand(SELECT_ALL);
        _selectCb.addActionListener(this);
        panel.add(_selectCb, BorderLayout.PAGE_START);

        // file table
        _fileTable = new JTable();
        // Rows cannot be selected. The only interaction is toggling the check box in the Boolean
        // column 0.
        _fileTable.setCellSelectionEnabled(false);
        _fileTable.setRowSelectionAllowed(false);

        // model
        _fileTable.setModel(new BulkEditModel(mfd));
        _fileTable.setRowHeight(20);

        // set column widths
        TableColumnModel tcm = _fileTable.getColumnModel();
        tcm.getColumn(COL_FILE_EDIT).setPreferredWidth(20);
        tcm.getColumn(COL_FILE_NAME).setPreferredWidth(400);

        JScrollPane scrollPane = new JScrollPane(_fileTable);
        scrollPane.setPreferredSize(new Dimension(600, 400));
        scrollPane.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new TitledBorder(YodiEnv.getString("bed.source_files"))));
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    private JPanel createConfigurationPanel() {

        JPanel panel = new JPanel(new BorderLayout());

        // top          
        // tempo
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topPanel.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new TitledBorder(YodiEnv.getString("bed.song_config"))));

        topPanel.add(new JLabel(YodiEnv.getString("bed.set_tempo"), YodiEnv.getIcon("tempo16.png"), SwingConstants.LEFT));
        _tempoFld = new JTextField(5);
        topPanel.add(_tempoFld);

        // time signature
        topPanel.add(new JLabel(YodiEnv.getString("bed.set_time_signature"), YodiEnv.getIcon("time16.png"), SwingConstants.LEFT));
        _timeSignatureFld = new JTextField(5);
        topPanel.add(_timeSignatureFld);

        // channel table
        _channelTable = new JTable();
        _channelTable.setCellSelectionEnabled(false);
        _channelTable.setRowSelectionAllowed(false);

        // model
        _channelTable.setModel(new ChannelConfigModel());
        _channelTable.setRowHeight(20);

        // set column widths
        TableColumnModel tcm = _channelTable.getColumnModel();
        tcm.getColumn(COL_CHANNEL).setPreferredWidth(25);
        tcm.getColumn(COL_INSTRUMENT).setPreferredWidth(400);

        JScrollPane scrollPane = new JScrollPane(_channelTable);
        scrollPane.setPreferredSize(new Dimension(600, 400));
        scrollPane.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new TitledBorder(YodiEnv.getString("bed.channel_config"))));

        panel.add(topPanel, BorderLayout.PAGE_START);
        panel.add(scrollPane, BorderLayout.CENTER);

        // instrument combo box
        JComboBox<String> comboBox = new JComboBox<String>();
        // Item "-" is the no-change choice, which ChannelConfigModel.setValueAt maps back to
        // program -1. The other items come from formatInstrumentString, so that method can split
        // their text again.
        comboBox.addItem("-");

        String[] instruments = MidiUtils.getInstrumentNames();
        for (int i = 0; i < instruments.length; i++) {
            comboBox.addItem(formatInstrumentString(i, instruments[i]));
        }
        TableColumn instrumentColumn = _channelTable.getColumnModel().getColumn(COL_INSTRUMENT);
        instrumentColumn.setCellEditor(new DefaultCellEditor(comboBox));

        return panel;
    }

    /**
     * Shows a zero-based patch as a 1-based, three-digit number: patch 0 with name N becomes "001
     * - N". The prefix stays six characters while patchId + 1 has at most three digits, and the
     * substring(6) in ChannelConfigModel.setValueAt relies on that.
     */
    private String formatInstrumentString(int patchId, String instrumentName) {
        return String.format("%03d - %s", patchId + 1, instrumentName);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        switch (ae.getActionCommand()) {

            case CLOSE:
                dispose();
                break;

            case SAVE:

                try {
                    // A null result means at least one option is set and every filled field
                    // parsed. Any other result is the message to show, and no file is touched.
                    String inputMsg = validateInput();

                    if (inputMsg == null) {
                        bulkEditFiles();
                        MidiYodi.showInformation(this, YodiEnv.getString("bed.files_saved") + "\n");
                        dispose();
                    } else {
                        MidiYodi.showError(this, inputMsg);
                    }
                } catch (Exception ex) {
                    MidiYodi.showException(this, YodiEnv.getString("mnw.msg.save_fail"), ex, false);
                }
                break;

            // Applies the checkbox state to every row whose filetype is not -1, then redraws the table.
            case SELECT_ALL:

                BulkEditModel model = (BulkEditModel) _fileTable.getModel();
                BulkEditData[] data = model.getData();
                for (int i = 0; i < data.length; i++) {
                    data[i].editTarget = _selectCb.isSelected() && data[i].fileData.filetype != -1;
                }
                model.fireTableDataChanged();
                break;
        }
    }

    /**
     * Returns null when the input is usable, otherwise a localized error message. Empty fields are
     * skipped, so the user may set any subset of tempo, time signature and instruments, but isSet
     * must end true for at least one of them.
     */
    private String validateInput() {

        boolean isSet = false;

        // tempo
        String value = _tempoFld.getText().trim();
        if (!value.isEmpty()) {
            try {
                // Example: "120" passes if it lies within the TempoMessage bounds. "abc" throws
                // NumberFormatException and returns the same message as an out-of-range value.
                int bpm = Integer.parseInt(value);
                if (bpm < TempoMessage.MIN_TEMPO_BPM || bpm > TempoMessage.MAX_TEMPO_BPM) {
                    return YodiEnv.getString("bed.invalid_tempo");
                }
            } catch (Exception ex) {
                return YodiEnv.getString("bed.invalid_tempo");
            }
            isSet = true;
        }

        // time signature
        value = _timeSignatureFld.getText().trim();
        if (!value.isEmpty()) {
            // The message object serves only as a parser here: setTimeSignature throws on text it
            // can't accept, and the object is then dropped.
            TimeSignatureMessage tsm = new TimeSignatureMessage();
            try {
                tsm.setTimeSignature(value);
                isSet = true;
            } catch (Exception ex) {
                return YodiEnv.getString("bed.invalid_time_signature");
            }
        }

        // instruments
        ChannelConfigData[] ccd = ((ChannelConfigModel) _channelTable.getModel()).getData();
        // Any channel row with a program other than -1 counts as a set value, and the loop stops
        // at the first one.
        for (int ci = 0; ci < ccd.length; ci++) {

            if (ccd[ci].program != -1) {
                isSet = true;
                break;
            }
        }

        if (!isSet) {
            return YodiEnv.getString("bed.no_value_set");
        }
        return null;
    }

    /**
     * Assumes validateInput has passed. The tempo text is parsed again without a check, so
     * unvalidated text would throw NumberFormatException in the middle of the loop.
     */
    private void bulkEditFiles() throws Exception {

        BulkEditData[] bed = ((BulkEditModel) _fileTable.getModel()).getData();
        ChannelConfigData[] ccd = ((ChannelConfigModel) _channelTable.getModel()).getData();

        for (int i = 0; i < bed.length; i++) {
            if (bed[i].editTarget) {
                File file = bed[i].fileData.file;
                // Each ticked file is loaded fresh, edited in memory and written once. Unticked
                // rows are never opened.
                MidiFile mf = new MidiFile(bed[i].fileData.file);

                // apply changes
                String value = _tempoFld.getText().trim();
                if (!value.isEmpty()) {
                    mf.setTempo(Integer.parseInt(value));
                }

                value = _timeSignatureFld.getText().trim();
                if (!value.isEmpty()) {
                    mf.setTimeSignature(value);
                }

                // The row index ci is the zero-based channel, matching ChannelConfigData.channel,
                // so the row shown as channel 1 sets channel 0.
                for (int ci = 0; ci < ccd.length; ci++) {
                    if (ccd[ci].program != -1) {
                        mf.setInstrument(ci, ccd[ci].program);
                    }
                }

                // save 
                mf.saveAs(new File(getBulkDirectoryPath(file.getParent()) + File.separator + file.getName()));
            }
        }
    }

    /**
     * Returns the absolute path of the bulk subfolder under parentPath and creates the folder when
     * it is missing. A plain file with that name makes this throw IOException, which
     * actionPerformed reports as a save failure.
     */
    private String getBulkDirectoryPath(String parentPath) throws IOException {

        File dir = new File(parentPath + File.separator + BULK_DIR);
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("A file exist with the same name as the target bulk editor directory:\n" + dir.getAbsolutePath());
            }
        } else {
            dir.mkdir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * One row of the file table: the explorer data plus whether that file is to be edited.
     */
    public class BulkEditData {

        public MidiFileExplorer.MidiFileData fileData;
        public boolean editTarget;

        public BulkEditData(MidiFileExplorer.MidiFileData mfd) {
            fileData = mfd;
            // Rows whose filetype is -1 start unticked, and isCellEditable keeps them that way.
            editTarget = mfd.filetype != -1;
        }
    }

    public class BulkEditModel extends AbstractTableModel {

        BulkEditData[] _data = new BulkEditData[0];

        public BulkEditModel(MidiFileExplorer.MidiFileData[] data) {

            _data = new BulkEditData[data.length];
            for (int i = 0; i < data.length; i++) {
                _data[i] = new BulkEditData(data[i]);
            }
        }

        public BulkEditData[] getData() {
            return _data;
        }

        @Override
        public int getRowCount() {
            return _data.length;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {

            switch (col) {
                case COL_FILE_EDIT:
                    return YodiEnv.getString("bed.update");

                case COL_FILE_NAME:
                    return YodiEnv.getString("bed.filename");
            }
            return "Column Error";
        }

        @Override
        public Class<?> getColumnClass(int col) {

            Class<?> cls;
            switch (col) {
                case COL_FILE_EDIT:
                    cls = Boolean.class;
                    break;
                case COL_FILE_NAME:
                default:
                    cls = String.class;
            }
            return cls;
        }

        @Override
        public Object getValueAt(int row, int col) {

            Object val = null;
            switch (col) {
                case COL_FILE_EDIT:
                    val = new Boolean(_data[row].editTarget);
                    break;
                case COL_FILE_NAME:
                    val = _data[row].fileData.filename;
                    break;
            }
            return val;
        }

        @Override
        public void setValueAt(Object obj, int row, int col) {

            switch (col) {
                // Writes the tick back into the row. Only column 0 is editable, so edits to other
                // columns never reach this method.
                case 0:
                    _data[row].editTarget = (Boolean) obj;
                    break;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {

            // Only the tick column of a row whose filetype is not -1 can be edited. This matches
            // the rule the select-all handler applies.
            if (col == COL_FILE_EDIT
                    && _data[row].fileData.filetype != -1) {

                return true;
            }
            return false;
        }
    }

    /**
     * One channel row. Program -1 means leave that channel's instrument unchanged, and any other
     * value is a zero-based patch number.
     */
    public class ChannelConfigData {

        public int channel;
        public int program = -1;

        public ChannelConfigData(int ch, int prg) {
            channel = ch;
            program = prg;
        }
    }

    public class ChannelConfigModel extends AbstractTableModel {

        ChannelConfigData[] _data;

        public ChannelConfigModel() {

            // Sixteen rows, one for each MIDI channel 0 to 15, all starting with no change.
            _data = new ChannelConfigData[16];
            for (int i = 0; i < _data.length; i++) {
                _data[i] = new ChannelConfigData(i, -1);
            }
        }

        public ChannelConfigData[] getData() {
            return _data;
        }

        @Override
        public int getRowCount() {
            return _data.length;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {

            switch (col) {
                case COL_CHANNEL:
                    return YodiEnv.getString("bed.channel");

                case COL_INSTRUMENT:
                    return YodiEnv.getString("bed.instrument");
            }
            return "Column Error";
        }

        @Override
        public Class<?> getColumnClass(int col) {

            Class<?> cls;
            switch (col) {
                case COL_CHANNEL:
                    cls = Integer.class;
                    break;
                case COL_INSTRUMENT:
                default:
                    cls = String.class;
            }
            return cls;
        }

        @Override
        public Object getValueAt(int row, int col) {

            Object val = null;
            switch (col) {
                case COL_CHANNEL:
                    // Channels are stored as 0 to 15 and shown as 1 to 16.
                    val = new Integer(_data[row].channel + 1);
                    break;
                case COL_INSTRUMENT:
                    if (_data[row].program == -1) {
                        val = "-";
                    } else {
                        // Rebuilds the same text the combo box lists, so the editor selects the
                        // current item when it opens.
                        val = formatInstrumentString(_data[row].program, MidiUtils.getInstrumentName(_data[row].program));
                    }
                    break;
            }
            return val;
        }

        @Override
        public void setValueAt(Object obj, int row, int col) {

            switch (col) {

                case COL_INSTRUMENT:
                    String value = (String) obj;
                    if (value.equals("-")) {
                        _data[row].program = -1;
                    } else {
                        // Strips the six-character number prefix from the combo text: "001 - N"
                        // becomes "N", which getInstrumentPatch turns back into a patch number.
                        _data[row].program = MidiUtils.getInstrumentPatch(value.substring(6));
                    }
                    break;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {

            if (col == COL_INSTRUMENT) {
                return true;
            }
            return false;
        }
    }
}
