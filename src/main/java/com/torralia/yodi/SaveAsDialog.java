/*
 * Extends the standard file chooser for saving MIDI files with a side panel that can offer a MIDI
 * file type choice (type 0 or 1) and a PPQ resolution spinner. Passing -1 for fileType or
 * resolution leaves that control out, and the getters read back the user's choices after the
 * chooser closes.
 */
package com.torralia.yodi;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SaveAsDialog extends JFileChooser {

	private JComboBox<String> _fileTypeCmb;
	private SpinnerNumberModel _resolutionModel;
	
	public SaveAsDialog(String path, int fileType, int resolution) {
		super(path);
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		setFileFilter(new FileNameExtensionFilter(
				"Midi Files", "mid", "midi"));
		setMultiSelectionEnabled(false);
	    JPanel panel = new JPanel(new GridBagLayout());
	    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	    setAccessory(panel);
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.gridy = 0;
	    gbc.anchor = GridBagConstraints.NORTHWEST;
		// The combo's index is the MIDI file type, so fileType must be 0 or 1 here.
		if(fileType != -1) {
	        gbc.insets = new Insets(0, 0, 0, 0);
		    JLabel lbl = new JLabel(YodiEnv.getString("mnw.midi_file_type"));
		    panel.add(lbl, gbc);
		    gbc.gridy++;
		    gbc.insets = new Insets(2, 0, 0, 0);
		    // When no spinner follows, the combo takes the spare vertical space, so the controls
		    // stay at the top.
		    if(resolution == -1)
		    	gbc.weighty = 1.0;
		    // MIDI file type drop down box
		    _fileTypeCmb = new JComboBox<String>();
		    _fileTypeCmb.addItem(YodiEnv.getString("mnw.type") + " 0");
		    _fileTypeCmb.addItem(YodiEnv.getString("mnw.type") + " 1");
		    _fileTypeCmb.setSelectedIndex(fileType);
		    panel.add(_fileTypeCmb, gbc);
		}
		if(resolution != -1) {
			// The upper limit is 4096, or twice the given value when that is 4096 or more: 480
			// gives 4096, 5000 gives 10000.
			int maxResolution = resolution < 4096 ? 4096 : resolution * 2;
		    gbc.gridy++;
		    gbc.insets = new Insets(5, 0, 0, 0);
		    JLabel lbl = new JLabel(YodiEnv.getString("mnw.ppq_resolution"));
		    panel.add(lbl, gbc);
		    // int value, int min, int max, int step.
		    _resolutionModel = new SpinnerNumberModel(resolution, 1, maxResolution, 1);
		    gbc.gridy++;
		    gbc.weighty = 1.0;
		    gbc.insets = new Insets(2, 0, 0, 0);
		    panel.add(new JSpinner(_resolutionModel), gbc);
		}
	}
	
	public int getMidiFileType() {
		// Valid only if the dialog was built with a fileType other than -1, since only then does
		// the combo exist.
		return _fileTypeCmb.getSelectedIndex();
	}
	
	public int getPPQResolution() {
		return _resolutionModel.getNumber().intValue();
	}
}
