/*
 * Modal dialog with two tick spinners for the start and the end of a section. On OK it stores the
 * section as the sequence selection and asks the tracks panel to highlight it, while Cancel or
 * closing the window only disposes the dialog. setFromTick and setToTick prefill the spinners and
 * must run before the dialog is shown, because showing a modal dialog blocks.
 */
package com.torralia.yodi;

import com.torralia.midi.SequenceInfo;
import com.torralia.midi.SequenceRange;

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
import javax.swing.border.EmptyBorder;

/**
 * Selects a section of the song by typed positions; OK makes it the selection that "Remove
 * section" removes.
 */
public class SectionSelectionDialog extends JDialog implements ActionListener
{
    private SequenceInfo _seqInfo;
    private SequencePositionPanel _fromPnl;
    private SequencePositionPanel _toPnl;

    public SectionSelectionDialog(JFrame parent, SequenceInfo si)
    {
        super(parent, YodiEnv.getString("mnw.remove_section"), true);
        _seqInfo = si;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        _fromPnl = new SequencePositionPanel(si);
        _toPnl = new SequencePositionPanel(si);

        JPanel mainPnl = new JPanel(new GridBagLayout());
        mainPnl.setBorder(new EmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridy = 0;
        mainPnl.add(new JLabel(YodiEnv.getString("gen.from") + ":"), gbc);
        mainPnl.add(_fromPnl, gbc);
        gbc.gridy = 1;
        mainPnl.add(new JLabel(YodiEnv.getString("gen.to") + ":"), gbc);
        mainPnl.add(_toPnl, gbc);

        JPanel btnPnl = new JPanel();
        JButton btn = new JButton(YodiEnv.getString("gen.ok"), YodiEnv.getIcon("check16.png"));
        btn.setActionCommand(AppAction.OK);
        btn.addActionListener(this);
        btnPnl.add(btn);
        // OK is the root pane's default button, the one that Enter activates.
        getRootPane().setDefaultButton(btn);
        btn = new JButton(YodiEnv.getString("gen.cancel"), YodiEnv.getIcon("delete16.png"));
        btn.setActionCommand(AppAction.CANCEL);
        btn.addActionListener(this);
        btnPnl.add(btn);

        JPanel contentPnl = new JPanel(new BorderLayout());
        contentPnl.add(mainPnl, BorderLayout.CENTER);
        contentPnl.add(btnPnl, BorderLayout.SOUTH);
        setContentPane(contentPnl);
        pack();
    }

    public void setFromTick(long tick)
    {
        _fromPnl.setTick(tick);
    }

    public void setToTick(long tick)
    {
        _toPnl.setTick(tick);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        if (event.getActionCommand().equals(AppAction.OK))
        {
            long from = _fromPnl.getTick();
            long to = _toPnl.getTick();
            // Equal ticks make an empty section, so the selection is cleared and the highlight is
            // reset to 0 to 0 instead of a zero-length range being stored.
            if (from == to)
            {
                _seqInfo.setSequenceSelection(null);
                YodiEnv.getMidiYodi().getTracksPanel().highlightSection(0, 0);
            }
            else
            {
                // The highlight takes the range's start and stop ticks rather than from and to
                // directly, so it shows the range exactly as SequenceRange built it.
                SequenceRange range = new SequenceRange(from, to);
                _seqInfo.setSequenceSelection(range);
                YodiEnv.getMidiYodi().getTracksPanel().highlightSection(range.getStartTick(), range.getStopTick());
            }
        }
        // Runs for OK and Cancel alike, so either button closes the dialog.
        dispose();
    }
}
