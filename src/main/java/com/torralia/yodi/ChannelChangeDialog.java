/*
 * Modal dialog that asks the sequence player to change the channel of a track. Spinners show
 * channels 1 to 16, while TrackInfo and changeChannel use values one lower. The from spinner
 * therefore starts at the stored channel plus one, and both values are reduced by one on OK. OK
 * applies the change, saves the sequence history and disposes the dialog; Cancel and the window
 * close button only dispose it.
 */
package com.torralia.yodi;

import com.torralia.midi.TrackInfo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class ChannelChangeDialog extends JDialog implements ActionListener
{
    /**
     * TITLE is a resource key passed to YodiEnv.getString; the ICON names are passed to
     * YodiEnv.getIcon.
     */
    public static final String TITLE = "ccw.title";
    public static final String ICON16 = "change_channel16.png";
    public static final String ICON24 = "change_channel24.png";
    public static final String ICON48 = "change_channel48.png";

    private JSpinner _fromSpinner;
    private JSpinner _toSpinner;
    private TrackInfo _trackInfo;

    public ChannelChangeDialog(JFrame parent, TrackInfo ti)
    {
        super(parent);
        _trackInfo = ti;
        setTitle(YodiEnv.getString(TITLE));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The default modality type is application-modal, so setVisible blocks the caller until
        // the dialog is disposed.
        setModalityType(DEFAULT_MODALITY_TYPE);
        setResizable(false);

		JPanel main = new JPanel(new GridBagLayout());
		main.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 10, 10), new EtchedBorder()));
        JLabel lbl = new JLabel(YodiEnv.getIcon(ICON48));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The icon spans both rows, so the two label and spinner pairs stack beside it in columns
        // 1 and 2.
        gbc.gridheight = 2;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 10, 10, 10);
        main.add(lbl, gbc);
        lbl = new JLabel(YodiEnv.getString("gen.from")+":");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
		gbc.insets = new Insets(10, 5, 5, 5);
		gbc.anchor = GridBagConstraints.NORTHWEST;
        main.add(lbl, gbc);
        // For example, a stored channel 9 shows as 10; the model limits entries to 1 through 16.
        _fromSpinner = new JSpinner(new SpinnerNumberModel(_trackInfo.getChannel()+1, 1, 16, 1));
        // The constraints are reused from the label, so the spinner keeps its row, insets and
        // anchor and only moves to column 2.
        gbc.gridx = 2;
        main.add(_fromSpinner, gbc);

        lbl = new JLabel(YodiEnv.getString("gen.to")+":");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
		gbc.insets = new Insets(5, 5, 10, 5);
		gbc.anchor = GridBagConstraints.NORTHWEST;
        main.add(lbl, gbc);
        // The target starts at 1 whatever the track's current channel is.
        _toSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 16, 1));
        gbc.gridx = 2;
        main.add(_toSpinner, gbc);

        JPanel btnPnl = new JPanel();

        JButton btn = new JButton(YodiEnv.getString("gen.ok"), YodiEnv.getIcon("check16.png"));
        btn.setActionCommand(AppAction.OK);
        btn.addActionListener(this);
        btnPnl.add(btn);
        // Making OK the default button lets Enter confirm the dialog.
        getRootPane().setDefaultButton(btn);

        btn = new JButton(YodiEnv.getString("gen.cancel"), YodiEnv.getIcon("delete16.png"));
        btn.setActionCommand(AppAction.CANCEL);
        btn.addActionListener(this);
        btnPnl.add(btn);

        JPanel workPnl = new JPanel(new BorderLayout());
        workPnl.add(main, BorderLayout.CENTER);        
        workPnl.add(btnPnl, BorderLayout.SOUTH);

        setContentPane(workPnl);
        // pack runs first so the final size is known when the dialog is centred on the parent.
        pack();
        setLocationRelativeTo(parent);
    }

    public int getFromValue()
    {
        // SpinnerNumberModel values are Numbers, and this returns the 1-based displayed channel.
        return ((Number) _fromSpinner.getValue()).intValue();
    }

    public int getToValue()
    {
        return ((Number) _toSpinner.getValue()).intValue();
    }

    /**
     * Action commands other than OK and CANCEL are ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        String action = e.getActionCommand();
        if (action.equals(AppAction.OK))
        {
            // Both values are converted to the lower numbering: from 10 to 1 becomes
            // changeChannel(ti, 9, 0). History is saved only after the change is applied.
            YodiEnv.getSequencePlayer().changeChannel(_trackInfo, getFromValue()-1, getToValue()-1);
            YodiEnv.getMidiYodi().saveSequenceHistory();
            dispose();
        }
        else if (action.equals(AppAction.CANCEL))
        {
            dispose();
        }
    }

}
