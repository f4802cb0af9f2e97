/*
 * Lets the user edit the application preferences: language, look and feel, theme, default
 * examiner, MIDI output device, startup file, license key, and which meta message types each view
 * shows. It writes them back to the shared YodiPreferences object obtained from YodiEnv. The
 * constructor builds two settings panels and then fills the MIDI device list, which also applies
 * the chosen device to the sequence player at once. Each time the dialog is shown, displayConfig
 * copies the stored preferences into the widgets. OK runs setPrefs and closes only when it
 * succeeds, while Cancel just hides. The nested table model keeps the meta-type check boxes as a
 * three-by-six boolean grid that converts to and from bit flags per view.
 */
package com.torralia.yodi;

import com.torralia.midi.MetaMessageUtils;
import com.torralia.misc.NameValue;
import com.torralia.yodi.YodiPreferences.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiDevice.Info;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Acts as its own listener for the OK, Cancel and file browse buttons, dispatching on the action
 * command string.
 */
public class PreferenceDialog extends JDialog implements ActionListener {
	
	/**
	 * Resource key and icon file names, looked up through YodiEnv.
	 */
	public static final String TITLE		= "prw.title";
	public static final String ICON16		= "preferences16.png";
	public static final String ICON24		= "preferences24.png";
	public static final String ICON48		= "preferences48.png";
	public static final String HELP_PAGE	= "preferences.html";
	
	/**
	 * Holds MidiDevice.Info entries for non-sequencer devices that report receivers; filled by
	 * initializeMidiCombo, not by the panel builder.
	 */
	private JComboBox<Info> _midiDeviceCmb;

	private JTextArea		_midiDeviceInfo;

	private JComboBox<NameValue> _examinerCmb;

	private JComboBox<NameValue> _langCmb;
	
	private JComboBox<Theme> _themeCmb;
	
	private JComboBox<String> _lookAndFeelCmb;
	
	/**
	 * Password field, so the license key is masked on screen; setPrefs trims surrounding spaces
	 * before checking it.
	 */
	private JPasswordField _licenseKeyFld;

	private JTextField _startupFileFld;

	/**
	 * Backs the check box grid; read by setPrefs and refilled by displayConfig.
	 */
	private MetaInfoModel _metaModel;
	
	/**
	 * Numbered 1 to 6 in the same order as the meta-type columns of the table built in
	 * createShownMetaInfoPanel.
	 */
	public static final int MARKER			= 1;
	public static final int TIME_SIGNATURE	= 2;
	public static final int KEY_SIGNATURE	= 3;
	public static final int TEMPO			= 4;
	public static final int LYRICS			= 5;
	public static final int TEXT			= 6;

	public PreferenceDialog(JFrame parent) throws Exception {
		super(parent);
		
		setIconImage(MidiYodi.getYodiIconImage());
		setTitle("MidiYodi " + YodiEnv.getString(TITLE));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setResizable(false);
		
		// Grid with the large icon in column 0 and the two settings panels stacked in column 1,
		// rows 0 and 1.
		JPanel main = new JPanel(new GridBagLayout());
		main.setBorder(new CompoundBorder(
			new EmptyBorder(10, 10, 10, 10), new EtchedBorder()));
		
		JLabel lbl = new JLabel(YodiEnv.getIcon(ICON48));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(10, 10, 10, 10);
		main.add(lbl, gbc);
		
		JPanel startupPnl = createGeneralSettingsPanel();
		startupPnl.setBorder(new CompoundBorder(
			new TitledBorder(YodiEnv.getString("prw.general_settings")),
			new EmptyBorder(7, 7, 7, 7)));
	    gbc = new GridBagConstraints();
	    gbc.gridx = 1;
	    gbc.gridy = 0;
	    gbc.fill = GridBagConstraints.BOTH;
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    gbc.insets = new Insets(10, 10, 10, 10);
	    main.add(startupPnl, gbc);

		JPanel runtimePnl = createShownMetaInfoPanel();
		runtimePnl.setBorder(new CompoundBorder(
			new TitledBorder(YodiEnv.getString("prw.shown_meta_info")),
			new EmptyBorder(7, 7, 7, 7)));
	    gbc = new GridBagConstraints();
	    gbc.gridx = 1;
	    gbc.gridy = 1;
	    gbc.fill = GridBagConstraints.BOTH;
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    gbc.insets = new Insets(10, 10, 10, 10);
	    main.add(runtimePnl, gbc);

		JPanel btnPnl = new JPanel();
		JButton btn = new JButton(YodiEnv.getString("gen.ok"), 
			YodiEnv.getIcon("check16.png"));
		btn.setActionCommand("ok");
		btn.addActionListener(this);
		btnPnl.add(btn);
		// Makes Enter trigger OK, which goes through the setPrefs checks.
		getRootPane().setDefaultButton(btn);
		
		btn = new JButton(YodiEnv.getString("gen.cancel"), 
			YodiEnv.getIcon("delete16.png"));
		btn.setActionCommand("cancel");
		btn.addActionListener(this);
		btnPnl.add(btn);
		
		JPanel workPnl = new JPanel(new BorderLayout());
		workPnl.add(main, BorderLayout.CENTER);
		workPnl.add(btnPnl, BorderLayout.SOUTH);
		
	    // Must run after createGeneralSettingsPanel, which creates the combo this fills; an
	    // exception from the MIDI system here fails the whole constructor.
	    initializeMidiCombo();
	    
		this.setContentPane(workPnl);
		// The dialog is not resizable, so pack fixes its size from the preferred sizes of the
		// panels.
		pack();
	}
	
	/**
	 * Create panel.
	 *  
	 * @return the panel.
	 */
	private JPanel createGeneralSettingsPanel() {
		// Each label/control pair takes the next grid row; y++ moves down one row, so the order of
		// blocks here is the order on screen.
		int y = 0;
		JPanel pnl = new JPanel(new GridBagLayout());
		JLabel lbl = new JLabel(YodiEnv.getString("prw.language"));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = y++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 5, 5);
		pnl.add(lbl, gbc);
		_langCmb = new JComboBox<NameValue>();
		// Each entry pairs a display name with the language code that is stored; displayConfig
		// matches on that code.
		_langCmb.addItem(new NameValue(
				YodiEnv.getString("prw.language.english"), "en"));
		_langCmb.addItem(new NameValue(
				YodiEnv.getString("prw.language.french"), "fr"));
		_langCmb.addItem(new NameValue(
				YodiEnv.getString("prw.language.norwegian"), "no"));
		_langCmb.addItem(new NameValue(
				YodiEnv.getString("prw.language.swedish"), "sv"));
		gbc.gridx = 1;
		pnl.add(_langCmb, gbc);
		
		lbl = new JLabel(YodiEnv.getString("prw.look_and_feel"));
		gbc.gridx = 0;
		gbc.gridy = y++;
		pnl.add(lbl, gbc);
		_lookAndFeelCmb = new JComboBox<String>();
		// Lists names of the look and feels installed in this JVM; the chosen name string itself
		// is stored, so it must match one of these to be reselected.
		for(LookAndFeelInfo lf : UIManager.getInstalledLookAndFeels()) {
			_lookAndFeelCmb.addItem(lf.getName());
		}
		gbc.gridx = 1;
		pnl.add(_lookAndFeelCmb, gbc);
		
		lbl = new JLabel(YodiEnv.getString("prw.theme"));
		gbc.gridx = 0;
		gbc.gridy = y++;
		pnl.add(lbl, gbc);
		_themeCmb = new JComboBox<Theme>();
		Theme themes[] = YodiPreferences.getAvailableThemes();
		for(int i = 0; i < themes.length; i++)
			_themeCmb.addItem(themes[i]);
		gbc.gridx = 1;
		pnl.add(_themeCmb, gbc);

		lbl = new JLabel(YodiEnv.getString("prw.default_examiner"));
		gbc.gridx = 0;
		gbc.gridy = y++;
		gbc.anchor = GridBagConstraints.WEST;
		pnl.add(lbl, gbc);
		_examinerCmb = new JComboBox<NameValue>();
		// Stored values are the codes Event, Key and Score; the display titles come from
		// resources.
		_examinerCmb.addItem(
			new NameValue(YodiEnv.getString("exw.title"), "Event"));
		_examinerCmb.addItem(
			new NameValue(YodiEnv.getString("kxw.title"), "Key"));
		_examinerCmb.addItem(
			new NameValue(YodiEnv.getString("sxw.title"), "Score"));
		gbc.gridx = 1;
		pnl.add(_examinerCmb, gbc);

		// MIDI Output.
		lbl = new JLabel(YodiEnv.getString("prw.midi_out"));
		gbc.gridx = 0;
		gbc.gridy = y++;
		pnl.add(lbl, gbc);
		// Left empty here; initializeMidiCombo adds the devices once the panel exists.
		_midiDeviceCmb = new JComboBox<Info>();
		gbc.gridx = 1;
		pnl.add(_midiDeviceCmb, gbc);
		
		// Startup file.
		lbl = new JLabel(YodiEnv.getString("prw.startup_filename"));
		gbc.gridx = 0;
		gbc.gridy = y++;
		pnl.add(lbl, gbc);
		_startupFileFld = new JTextField(20);
		gbc.gridx = 1;
		pnl.add(_startupFileFld, gbc);
		JButton startupFileBtn = new JButton("...");
		// A fixed 18×18 size keeps the browse button small next to the text field.
		startupFileBtn.setPreferredSize(new Dimension(18, 18));
		startupFileBtn.addActionListener(this);
		startupFileBtn.setActionCommand("open");
		gbc.gridx = 2;
		pnl.add(startupFileBtn, gbc);
		
		// License Key.
		lbl = new JLabel(YodiEnv.getString("prw.license_key"));
		gbc.gridx = 0;
		gbc.gridy = y++;
		pnl.add(lbl, gbc);
		_licenseKeyFld = new JPasswordField(10);
		gbc.gridx = 1;
		// Set only on the last row; the constraint object is reused, so no earlier control is
		// added with this horizontal weight.
		gbc.weightx = 1.0;
		pnl.add(_licenseKeyFld, gbc);
		
		return pnl;
	}
	
	/**
	 * Create panel.
	 *  
	 * @return the panel.
	 */
	private JPanel createShownMetaInfoPanel() {
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		Color tmp = pnl.getBackground();
		Color bg  = new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue() - 1);
		
		_metaModel = new MetaInfoModel();
		// Added straight to the panel without a scroll pane, so no JTable header shows; row 0 of
		// the model serves as the header, drawn with icons by the renderer.
		JTable table = new JTable(_metaModel);
		table.setCellSelectionEnabled(false);
		// Selection is turned off, so clicks only toggle check boxes and no row highlight appears.
		table.setRowSelectionAllowed(false);
		table.setBackground(bg);
		table.setRowHeight(25);
		MetaInfoRenderer mir = new MetaInfoRenderer();
		TableColumnModel tcm = table.getColumnModel();
		// Columns 1–6 share one renderer; column 0 keeps the default String renderer for the view
		// names.
		tcm.getColumn(1).setCellRenderer(mir);
		tcm.getColumn(2).setCellRenderer(mir);
		tcm.getColumn(3).setCellRenderer(mir);
		tcm.getColumn(4).setCellRenderer(mir);
		tcm.getColumn(5).setCellRenderer(mir);
		tcm.getColumn(6).setCellRenderer(mir);
		// Widest column for the view names, 30 pixels for each icon/check box column.
		tcm.getColumn(0).setPreferredWidth(150);
		tcm.getColumn(1).setPreferredWidth(30);
		tcm.getColumn(2).setPreferredWidth(30);
		tcm.getColumn(3).setPreferredWidth(30);
		tcm.getColumn(4).setPreferredWidth(30);
		tcm.getColumn(5).setPreferredWidth(30);
		tcm.getColumn(6).setPreferredWidth(30);
		pnl.add(table);
		return pnl;
	}

    /**
     * Get devices and set up combo box.
     * @throws Exception 
     */
    private void initializeMidiCombo() throws Exception {
        // Checks every installed device; sequencers are skipped, and only devices whose
        // getMaxReceivers is not 0 (−1 means unlimited) are offered as outputs.
        Info[] mdi = MidiSystem.getMidiDeviceInfo();
        MidiDevice synt;
        MidiDevice defMd = null;
        for(int i = 0; i < mdi.length; i++) {
            MidiDevice md = MidiSystem.getMidiDevice(mdi[i]);
            if(md instanceof Sequencer)
                continue;
            if(md.getMaxReceivers() != 0) {
                _midiDeviceCmb.addItem(mdi[i]);
                // A device whose name equals the stored synthesizer name becomes the default; if
                // several match, the last one wins.
                if(mdi[i].getName().equals(YodiEnv.getPreferences().getSynthesizer())) {
                	defMd = md;
                }
            }
        }
        // Falls back to the system default synthesizer when no listed device matches the stored
        // name, for example when no name has been saved yet.
        synt = defMd == null ? MidiSystem.getSynthesizer() : defMd;
        
        if(synt != null) {
        	// On a non-editable combo, an Info that is not among the items added above leaves the
        	// current selection unchanged.
        	_midiDeviceCmb.setSelectedItem(synt.getDeviceInfo());
        	// Applies the device to the player right away and stores its name, so the stored name
        	// matches the active output.
        	setMidiOut(synt);
        } else
           	JOptionPane.showMessageDialog(this, 
           			"Failed to load default synthesizer!\n", 
           			"Error", 
           			JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Routes playback to the device through the sequence player, then records its name as the
     * synthesizer preference; the name is stored only if the player call does not throw.
     */
    private void setMidiOut(MidiDevice device)  
    throws Exception {
        YodiEnv.getSequencePlayer().setMidiOut(device);
        YodiEnv.getPreferences().setSynthesizer(device.getDeviceInfo().getName());
    }

	/**
	 * Copies every widget into YodiPreferences and returns true on success. Values set before the
	 * license check are already stored when that check fails; the false return keeps the dialog
	 * open.
	 */
	private boolean setPrefs() {
	    YodiPreferences prefs = YodiEnv.getPreferences();
	    NameValue nv = (NameValue)_langCmb.getSelectedItem();
	    prefs.setLanguage(nv.getValueString());
		prefs.setStartupFilename(_startupFileFld.getText().trim());
	    nv = (NameValue)_examinerCmb.getSelectedItem();
	    prefs.setExaminer(nv.getValueString());
		prefs.setLookAndFeel((String)_lookAndFeelCmb.getSelectedItem());
		Theme theme = (Theme)_themeCmb.getSelectedItem();
	    prefs.setTheme(theme.themeID);
	    prefs.setShownMetaInfo("Main",  _metaModel.getFlags(MetaInfoModel.MAIN_ROW));
	    prefs.setShownMetaInfo("Key", _metaModel.getFlags(MetaInfoModel.KEYBOARD_ROW));
	    prefs.setShownMetaInfo("Score", _metaModel.getFlags(MetaInfoModel.SCORE_ROW));
	    // An empty or blank key skips validation and is stored as an empty string, replacing any
	    // saved key.
	    String key = new String(_licenseKeyFld.getPassword());
	    key = key.trim();
	    if(!key.isEmpty()) {
	    	if(!YodiEnv.getPreferences().isValidLicenseKey(key)) {
	    		MidiYodi.showError(this, YodiEnv.getString("prw.msg.invalid_key"));
		    	return false;
	    	}
	    }
	    prefs.setLicenseKey(key);
		try {
			// With no device listed, the output is left as it is and true is returned.
			if(_midiDeviceCmb.getSelectedItem() != null)
				setMidiOut(MidiSystem.getMidiDevice((Info)_midiDeviceCmb.getSelectedItem()));
		    return true;
		} catch (Exception ex) {
	    	JOptionPane.showMessageDialog(this, 
	    		"Failed to set output device!\n" + ex.getMessage(), 
	    		"Exception", 
	    		JOptionPane.ERROR_MESSAGE);
	    	ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies stored preferences into the widgets; each combo is searched for the stored value and
	 * keeps its current selection when nothing matches.
	 */
	public void displayConfig() {
	    YodiPreferences prefs = YodiEnv.getPreferences();
	    String lang = prefs.getLanguage();
	    for(int i = 0; i < _langCmb.getItemCount(); i++) {
	    	NameValue nv = _langCmb.getItemAt(i);
	    	if(nv.getValueString().equals(lang)) {
	    		_langCmb.setSelectedIndex(i);
	    		break;
	    	}
	    }
	    
	    _startupFileFld.setText(YodiEnv.getPreferences().getStartupFilename());
	    
	    String exam = prefs.getExaminer();
	    for(int i = 0; i < _examinerCmb.getItemCount(); i++) {
	    	NameValue nv = _examinerCmb.getItemAt(i);
	    	if(nv.getValueString().equals(exam)) {
	    		_examinerCmb.setSelectedIndex(i);
	    		break;
	    	}	    
	    }
		for(int i = 0; i < _lookAndFeelCmb.getItemCount(); i++) {
			String item = _lookAndFeelCmb.getItemAt(i);
			if(item.equals(prefs.getLookAndFeel())) {
				_lookAndFeelCmb.setSelectedIndex(i);
				break;
			}	    
		}
		Theme selTheme = prefs.getTheme();
		for(int i = 0; i < _themeCmb.getItemCount(); i++) {
			Theme cmbTheme = _themeCmb.getItemAt(i);
			if(cmbTheme.themeID.equals(selTheme.themeID)) {
				_themeCmb.setSelectedIndex(i);
				break;
			}	    
		}
	    int itemCnt = _midiDeviceCmb.getItemCount();
	    // There is no break here, so if several devices share the stored name, the last one is
	    // selected.
	    for(int i = 0; i < itemCnt; i++) {
	    	MidiDevice.Info mdi = _midiDeviceCmb.getItemAt(i);
	    	if(mdi.getName().equals(prefs.getSynthesizer())) {
	    		_midiDeviceCmb.setSelectedIndex(i);
	    	}
	    }
	    _licenseKeyFld.setText(YodiEnv.getPreferences().getLicenseKey());
	    // Each view's stored bit flags are split into the six booleans of its row.
	    _metaModel.setData(MetaInfoModel.MAIN_ROW, 
				prefs.getShownMetaInfo("Main")); 
	    _metaModel.setData(MetaInfoModel.KEYBOARD_ROW, 
				prefs.getShownMetaInfo("Key")); 
	    _metaModel.setData(MetaInfoModel.SCORE_ROW, 
				prefs.getShownMetaInfo("Score")); 
	}
	
	/**
	 * Reloading from preferences on every show makes Cancel discard edits, since hidden changes
	 * are overwritten on the next show.
	 */
	@Override
	public void setVisible(boolean vis) {
		if(vis)
			displayConfig();
		super.setVisible(vis);
	}
	
	/*
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		// OK closes only when setPrefs returns true; on error the dialog stays open with the
		// user's edits.
		if(action.equals("ok")) {
			if(setPrefs()) {
				setVisible(false);
			}
		} else if(action.equals("cancel")) {
			setVisible(false);
		} else if(action.equals("midiout")) {
			Info mdi = (Info)_midiDeviceCmb.getSelectedItem();
			_midiDeviceInfo.setText(mdi.getDescription() + "\n" + mdi.getVendor());
		} else if(action.equals("open")) {
			// Opens at the stored MIDI file path and shows only .mid and .midi files; an approved
			// choice fills the field with its absolute path, which is saved only on OK.
			JFileChooser fc = new JFileChooser(
				YodiEnv.getPreferences().getMidiFilePath());
			fc.setFileFilter(new FileNameExtensionFilter("Midi Files", "mid", "midi"));
			if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				_startupFileFld.setText(fc.getSelectedFile().getAbsolutePath());
			}			
		}
	}

    /**
     * Table model for the table showing which meta messages to display.
     * 
     *  @see MetaInfoRenderer
     */
	public class MetaInfoModel extends AbstractTableModel {
		
		/**
		 * Row numbers as the table sees them; row 0 is the icon header, so data row r lives in
		 * _data[r - 1].
		 */
		public static final int MAIN_ROW = 1;
		public static final int KEYBOARD_ROW = 2;
		public static final int SCORE_ROW = 3;

		/**
		 * Indexed [view][meta type]: three views by six types, in column order marker, time
		 * signature, key signature, tempo, lyrics, text.
		 */
		private boolean[][] _data;
		
		public MetaInfoModel() {
			super();
			_data = new boolean[3][6];
		}
			
		/**
		 * Builds the mask by OR-ing one flag per checked box; with marker and tempo checked in
		 * MAIN_ROW the result is META_MARKER_FLAG | META_TEMPO_FLAG. Row must be 1–3, or the array
		 * index throws.
		 */
		public int getFlags(int row) {
			int idx = row - 1;
			int flags = 0;
			if(_data[idx][0]) flags |= YodiPreferences.META_MARKER_FLAG;
			if(_data[idx][1]) flags |= YodiPreferences.META_TIME_SIGNATURE_FLAG;
			if(_data[idx][2]) flags |= YodiPreferences.META_KEY_SIGNATURE_FLAG;
			if(_data[idx][3]) flags |= YodiPreferences.META_TEMPO_FLAG;
			if(_data[idx][4]) flags |= YodiPreferences.META_LYRICS_FLAG;
			if(_data[idx][5]) flags |= YodiPreferences.META_TEXT_FLAG;
			return flags;
		}
		
		/**
		 * Inverse of getFlags: each flag bit present in flags turns its column on and each absent
		 * bit turns it off. No change event is fired; displayConfig calls this before
		 * super.setVisible, so the table paints the new values when shown.
		 */
		public void setData(int row, int flags) {
			int idx = row - 1;
			_data[idx][0] = ((flags & YodiPreferences.META_MARKER_FLAG) != 0);
			_data[idx][1] = ((flags & YodiPreferences.META_TIME_SIGNATURE_FLAG) != 0);
			_data[idx][2] = ((flags & YodiPreferences.META_KEY_SIGNATURE_FLAG) != 0);
			_data[idx][3] = ((flags & YodiPreferences.META_TEMPO_FLAG) != 0);
			_data[idx][4] = ((flags & YodiPreferences.META_LYRICS_FLAG) != 0);
			_data[idx][5] = ((flags & YodiPreferences.META_TEXT_FLAG) != 0); 			
		}
		
		@Override
		public int getRowCount() {
			// Three data rows plus the header row 0, giving 4.
			return _data.length + 1;
		}
		
		@Override
		public int getColumnCount() {
			// One name column plus six meta-type columns.
			return 7;
		}

		/**
		 * Get the column name.
		 * 
		 * @param col The column index (zero based).
		 * 
		 * @return Column name.
		 */
		@Override
		public String getColumnName(int col) {
			// Maps columns 1–6 to meta types in the same order as _data and the renderer; the text
			// comes from the type's resource key.
			int metaType = 0;
			switch(col) {
			case 0:
				return "";
			case 1:
				metaType = MetaMessageUtils.MARKER_TEXT;
				break;
			case 2:
	    		metaType = MetaMessageUtils.TIME_SIGNATURE;
			    break;
			case 3:
			    metaType = MetaMessageUtils.KEY_SIGNATURE;
				break;
			case 4:
			    metaType = MetaMessageUtils.TEMPO;
				break;
			case 5:
			    metaType = MetaMessageUtils.LYRIC_TEXT;
			    break;
			case 6:
			    metaType = MetaMessageUtils.TEXT;
			    break;
			}
			return YodiEnv.getString(MetaMessageUtils.getTypePropertyName(metaType));
		}
	
		/**
		 * Only return String class for the first column, Boolean for the rest.
		 * 
		 * @param col The column index (zero based).
		 * 
		 * @return Class object.
		 */
		@Override
		public Class<?> getColumnClass(int col) {
			// Boolean for columns 1–6 makes JTable use its check box editor, whose Boolean values
			// setValueAt stores.
			if(col == 0)
				return String.class;
			return Boolean.class;
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Column 0 holds view titles (null on row 0); other columns read _data shifted by one
			// row and one column, and row 0 returns null because the renderer draws icons there.
			if(col == 0) {
				switch(row) {
				case 0:
					return null;
				case MAIN_ROW:
					return YodiEnv.getString("mnw.title");
				case KEYBOARD_ROW:
					return YodiEnv.getString("kxw.title");
				case SCORE_ROW:
					return YodiEnv.getString("sxw.title");
				}
			} else if (row > 0) {
				return _data[row - 1][col - 1];
			} else {
				return null;
			}
			return null;
		}

		/**
		 * Only cells outside the first row and column are editable.
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			// Row 0 (icons) and column 0 (titles) are read-only; only the three-by-six check box
			// cells can be edited.
			return col == 0 || row == 0 ? false : true;
		}
	
		@Override
		public void setValueAt(Object obj, int row, int col) {
			// Reached only for editable cells, so row and col are both at least 1 and the shift by
			// one stays in range.
			_data[row - 1][col - 1] = (Boolean)obj;
		}
	}

	/**
	 * Renderer for the meta type columns. The header row shows the icon 
	 * of the meta type, the other rows are rendered as check boxes.
	 * 
	 * @see MetaInfoModel 
	 */
	private class MetaInfoRenderer extends DefaultTableCellRenderer {

	    @Override
	    public Component getTableCellRendererComponent(JTable table, 
	    		Object value, boolean isSelected, boolean hasFocus, 
	    		int row, int col) {
	        
	         // Runs the default setup first, so the label takes the table's colours and the
	         // value's text.
	         super.getTableCellRendererComponent(
	        		table, value, isSelected, hasFocus, row, col);
		     if(col == 0) {
		    	 return this;
		     }
		     // One renderer instance draws every cell, so an icon left from a header cell must be
		     // cleared before any other cell is drawn.
		     setIcon((Icon)null);
		     setHorizontalAlignment(SwingConstants.CENTER);
		     if(row != 0) {
		    	 // Data rows get a fresh, centred check box on each paint, showing the Boolean
		    	 // value.
		    	 JCheckBox cb = new JCheckBox("", (boolean) value);
		    	 cb.setHorizontalAlignment(SwingConstants.CENTER);
				 return cb;
		     }
		     int metaType = 0;
		     // Header row: picks the meta type for this column with the same mapping as
		     // getColumnName, and shows its icon when one is named.
		     switch(col) {
		     case 0:
		    	 return this;
		     case 1:
		    	 metaType = MetaMessageUtils.MARKER_TEXT;
		    	 break;
		     case 2:
		    	 metaType = MetaMessageUtils.TIME_SIGNATURE;
		    	 break;
		     case 3:
		    	 metaType = MetaMessageUtils.KEY_SIGNATURE;
		    	 break;
		     case 4:
		    	 metaType = MetaMessageUtils.TEMPO;
		    	 break;
		     case 5:
		    	 metaType = MetaMessageUtils.LYRIC_TEXT;
		    	 break;
		     case 6:
		    	 metaType = MetaMessageUtils.TEXT;
		    	 break;
		     }
		     String iconName = MetaMessageUtils.getIconName(metaType);
		     if(iconName != null) {
		    	 setIcon(YodiEnv.getIcon(iconName));
		     }
	         return this;
	    }
	}
}
