/*
 * Header for one track, built from the sequence player's track info. It shows a bold title that
 * swaps with a text field for renaming, and tracks that have a channel also get mute and solo
 * buttons, a volume slider and an instrument list. Changes to the name, volume and instrument are
 * written to the track info, and then trackChanged saves history and dispatches an event for the
 * track. Mute and solo clicks go to the sequence player, and the buttons' selected look is set
 * only by the mute and solo events received for this track.
 */
package com.torralia.yodi;

import com.torralia.event.AppActionEvent;
import com.torralia.event.AppActionListener;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.TrackInfo;
import com.torralia.misc.GradientPanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The header left of a track's lane: its number and name, mute and solo buttons, its instrument
 * and its volume. The name can be edited in place.
 */
public class TrackControlPanel extends GradientPanel implements AppActionListener {

	private static final long serialVersionUID = 1L;

	private final int _trackIdx;
	private final TrackInfo _trackInfo;
	private final JLabel _nameLbl;
	private final JTextField _nameFld;
	private JButton _muteBtn;
	/**
	 * Both stay null for a track without a channel, and actionPerformed relies on that.
	 */
	private JButton _soloBtn;

	public TrackControlPanel(int trackIndex) {
		super(new GridBagLayout());
		_trackIdx = trackIndex;
		_trackInfo = YodiEnv.getSequencePlayer().getSequenceInfo().getTrackInfo(trackIndex);

		_nameLbl = new JLabel(getTrackTitle());
		_nameLbl.setForeground(YodiEnv.getPreferences().getTrackNameFg());
		_nameLbl.setFont(_nameLbl.getFont().deriveFont(Font.BOLD));
		_nameFld = new JTextField();
		_nameFld.setVisible(false);
		_nameFld.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				commitTrackName();
			}
		});
		_nameFld.addKeyListener(new NameKeyListener());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 3, 0, 3);
		add(_nameLbl, gbc);
		// The label and the field share one grid cell, and setTrackEdit keeps only one of them
		// visible.
		add(_nameFld, gbc);

		// A track without channel events shows its name only.
		if (_trackInfo.getChannel() >= 0) {
			addChannelControls();
		}

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicking anywhere on the header selects this track in the tracks panel.
				YodiEnv.getMidiYodi().getTracksPanel().setSelectedTrackIndex(_trackIdx);
			}
		});

		YodiEnv.addEventListener(this, AppActionEvent.TRACK_MUTE_CHANGED);
		YodiEnv.addEventListener(this, AppActionEvent.TRACK_SOLO_CHANGED);
	}

	private void addChannelControls() {
		_muteBtn = createButton("M", "voice_mute16.png");
		_muteBtn.setSelected(YodiEnv.getSequencePlayer().isTrackMute(_trackIdx));
		_muteBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button does not toggle itself on a click, so the request is the inverse of
				// the shown state, and the button's look changes only in actionPerformed.
				YodiEnv.getSequencePlayer().setTrackMute(_trackIdx, !_muteBtn.isSelected());
			}
		});
		_soloBtn = createButton("S", "voice_solo16.png");
		_soloBtn.setSelected(YodiEnv.getSequencePlayer().isTrackSolo(_trackIdx));
		_soloBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				YodiEnv.getSequencePlayer().setTrackSolo(_trackIdx, !_soloBtn.isSelected());
			}
		});

		final JSlider volumeSlider = new JSlider(0, 127, _trackInfo.getVolume());
		volumeSlider.setOpaque(false);
		volumeSlider.setFocusable(false);
		volumeSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Volume is stored only when the drag ends, so one drag writes one history entry
				// instead of one for every step.
				if (!volumeSlider.getValueIsAdjusting()) {
					_trackInfo.setVolume(volumeSlider.getValue());
					trackChanged(AppActionEvent.TRACK_VOLUME_CHANGED);
				}
			}
		});

		String[] names = MidiUtils.getInstrumentNames();
		final JComboBox<String> instrumentCmb = new JComboBox<String>();
		for (int i = 0; i < names.length; i++) {
			// The combo index equals the program number, labelled from 1: index 0 shows "001 - "
			// followed by the first name.
			instrumentCmb.addItem(String.format("%03d - %s", i + 1, names[i]));
		}
		// Set before the listener is added, as is the slider's starting value, so the initial
		// state records no history and dispatches no event.
		instrumentCmb.setSelectedIndex(_trackInfo.getProgram());
		instrumentCmb.setFocusable(false);
		instrumentCmb.setFont(instrumentCmb.getFont().deriveFont(10f));
		instrumentCmb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_trackInfo.setProgram(instrumentCmb.getSelectedIndex());
				trackChanged(AppActionEvent.TRACK_PROGRAM_CHANGED);
			}
		});

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 3, 0, 0);
		gbc.gridx = 0;
		add(_muteBtn, gbc);
		gbc.gridx = 1;
		add(_soloBtn, gbc);
		gbc.gridx = 2;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(volumeSlider, gbc);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 3;
		gbc.insets = new Insets(0, 3, 0, 3);
		add(instrumentCmb, gbc);
		shrink(volumeSlider);
	}

	private JButton createButton(String text, String selectedIcon) {
		JButton btn = new JButton(text, YodiEnv.getIcon("voice_normal16.png"));
		btn.setSelectedIcon(YodiEnv.getIcon(selectedIcon));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setFocusPainted(false);
		btn.setFocusable(false);
		return btn;
	}

	private static void shrink(JComponent comp) {
		Dimension size = comp.getPreferredSize();
		// Fixes the width at 60 pixels and caps the height at 22: a preferred height of 30 becomes
		// 22, and one of 18 stays 18.
		comp.setPreferredSize(new Dimension(60, Math.min(size.height, 22)));
	}

	private String getTrackTitle() {
		// Numbers tracks from 1, so index 0 named "Bass" reads "1 - Bass".
		return (_trackIdx + 1) + " - " + _trackInfo.getTrackName();
	}

	/**
	 * Shows a text field in place of the name, for renaming the track.
	 */
	public void setTrackEdit(boolean edit) {
		if (edit) {
			_nameFld.setText(_trackInfo.getTrackName());
			// Selecting the whole name lets the first keystroke replace it.
			_nameFld.selectAll();
		}
		_nameLbl.setVisible(!edit);
		_nameFld.setVisible(edit);
		revalidate();
		repaint();
		if (edit) {
			// Focus is requested only after the field is made visible, because a hidden component
			// cannot take it.
			_nameFld.requestFocusInWindow();
		}
	}

	private void commitTrackName() {
		// The label is rebuilt from the track info and edit mode is closed before history is saved
		// and the change is announced.
		_trackInfo.setTrackName(_nameFld.getText());
		_nameLbl.setText(getTrackTitle());
		setTrackEdit(false);
		trackChanged(AppActionEvent.TRACK_NAME_CHANGED);
	}

	private void trackChanged(int type) {
		YodiEnv.getMidiYodi().saveSequenceHistory();
		YodiEnv.dispatchEvent(new AppActionEvent(type, _trackIdx));
	}

	@Override
	public void actionPerformed(AppActionEvent event) {
		// Ignores events for other tracks and for name-only headers, which have no buttons.
		if (_muteBtn == null || event.getTrackIndex() != _trackIdx) {
			return;
		}
		if (event.getType() == AppActionEvent.TRACK_MUTE_CHANGED) {
			// An event value of 1 means on, and any other value shows the button as off.
			_muteBtn.setSelected(event.getValue() == 1);
		} else if (event.getType() == AppActionEvent.TRACK_SOLO_CHANGED) {
			_soloBtn.setSelected(event.getValue() == 1);
		}
	}

	/**
	 * Keeps the window's one-letter shortcuts from firing while a name is typed; Escape leaves the
	 * name unchanged.
	 */
	private class NameKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Leaves edit mode without writing the field's text, so the track keeps its old
				// name.
				setTrackEdit(false);
				e.consume();
				return;
			}
			char c = e.getKeyChar();
			boolean printable = c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c);
			if (printable && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown()) {
				// Consuming the key press stops key bindings, including the window's shortcuts,
				// from running, while the character still reaches the field through its key-typed
				// event. Keys held with Control, Alt or Meta pass through.
				e.consume();
			}
		}
	}
}
