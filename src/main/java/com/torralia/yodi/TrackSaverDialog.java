/*
 * Modal dialog listing every track of a sequence, each with a check box and its target file name,
 * ticked by default for tracks that have a channel. On Save each ticked track is split out of the
 * sequence and written as a MIDI file of the chosen type into the song's folder, while Cancel or
 * closing only disposes the dialog. The check box list and the file list are filled in step, so
 * one position gives a track's box and its file.
 */
package com.torralia.yodi;

import com.torralia.midi.MidiUtils;
import com.torralia.midi.SequenceInfo;
import com.torralia.midi.TrackInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Saves tracks of a song as files of their own, named after the song and the track number, next
 * to the song.
 */
public class TrackSaverDialog extends JDialog implements ActionListener
{
    public static final String TITLE = "tsw.title";
    public static final String ICON16 = "documents16.png";

    private SequenceInfo _seqInfo;
    private ArrayList<JCheckBox> _trackBoxes = new ArrayList<JCheckBox>();
    private ArrayList<File> _trackFiles = new ArrayList<File>();
    private JComboBox<String> _fileTypeCmb;

    public TrackSaverDialog(File midiFile, SequenceInfo seqInfo)
    {
        // A null owner with application modality blocks input to all of the program's windows
        // while the dialog is open.
        super((Window) null, YodiEnv.getString(TITLE), ModalityType.APPLICATION_MODAL);
        _seqInfo = seqInfo;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ImageIcon icon = YodiEnv.getIcon(ICON16);
        if (icon != null)
            setIconImage(icon.getImage());

        String name = midiFile.getName();
        // Drops the extension only when the dot follows at least one character: "song.mid" gives
        // "song", while ".mid" is kept whole.
        String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;

        JPanel tracksPnl = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(1, 5, 1, 5);
        for (TrackInfo ti : seqInfo.getTrackInfos())
        {
            // The file name is the base plus the track number counted from 1, so track index 2 of
            // "song.mid" gives "song_3.mid" in the same folder.
            File file = new File(midiFile.getParentFile(), base + "_" + (ti.getTrackIndex() + 1) + ".mid");
            JCheckBox box = new JCheckBox(ti.toString(), ti.getChannel() >= 0);
            // The row follows the track index, and the box and the label take the next free
            // columns of that row because gridx stays relative.
            gbc.gridy = ti.getTrackIndex();
            tracksPnl.add(box, gbc);
            tracksPnl.add(new JLabel(file.getName()), gbc);
            _trackBoxes.add(box);
            _trackFiles.add(file);
        }

        JPanel typePnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        typePnl.add(new JLabel(YodiEnv.getString("mnw.midi_file_type")));
        _fileTypeCmb = new JComboBox<String>();
        _fileTypeCmb.addItem(YodiEnv.getString("mnw.type") + " 0");
        _fileTypeCmb.addItem(YodiEnv.getString("mnw.type") + " 1");
        // The combo index equals the MIDI file type number, 0 or 1, that is passed to splitTrack
        // and saveSequence, and type 1 is preselected.
        _fileTypeCmb.setSelectedIndex(1);
        typePnl.add(_fileTypeCmb);

        JPanel btnPnl = new JPanel();
        JButton btn = new JButton(YodiEnv.getString("mnw.save"), YodiEnv.getIcon("save16.png"));
        btn.setActionCommand(AppAction.SAVE);
        btn.addActionListener(this);
        btnPnl.add(btn);
        btn = new JButton(YodiEnv.getString("gen.cancel"), YodiEnv.getIcon("delete16.png"));
        btn.setActionCommand(AppAction.CANCEL);
        btn.addActionListener(this);
        btnPnl.add(btn);

        JPanel southPnl = new JPanel(new BorderLayout());
        southPnl.add(typePnl, BorderLayout.NORTH);
        southPnl.add(btnPnl, BorderLayout.SOUTH);

        JPanel contentPnl = new JPanel(new BorderLayout());
        contentPnl.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPnl.add(new JScrollPane(tracksPnl), BorderLayout.CENTER);
        contentPnl.add(southPnl, BorderLayout.SOUTH);
        setContentPane(contentPnl);
        pack();
    }

    /**
     * Writes each ticked track to its file; an existing file is overwritten only when the user
     * agrees, and a failure does not stop the other tracks.
     */
    private void saveTracks()
    {
        int type = _fileTypeCmb.getSelectedIndex();
        for (int idx = 0; idx < _trackBoxes.size(); idx++)
        {
            if (!_trackBoxes.get(idx).isSelected())
                continue;
            File file = _trackFiles.get(idx);
            // Only an explicit Yes overwrites; No, or closing the question, skips that track.
            if (file.exists() && MidiYodi.showYesNoDialog(this, file.getName() + "\n" + YodiEnv.getString("mnw.msg.file_exist")) != JOptionPane.YES_OPTION)
                continue;
            try
            {
                // The list position is passed as the index of the track to split out.
                MidiUtils.saveSequence(MidiUtils.splitTrack(_seqInfo.getSequence(), idx, type), type, file);
            }
            catch (Exception ex)
            {
                MidiYodi.showException(this, YodiEnv.getString("mnw.msg.save_fail") + ": " + file.getName(), ex, false);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        if (event.getActionCommand().equals(AppAction.SAVE))
            saveTracks();
        // Disposes after saving whether or not any file failed, and also on Cancel.
        dispose();
    }
}
