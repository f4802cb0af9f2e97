/*
 * Builds and reads back one MIDI system event: a combo picks System Exclusive or one of the system
 * common and real-time statuses, and a value field is shown only for the ones that carry data.
 * Choosing a type runs populatePanel through the action listener, which loads that type's default
 * text. showMessage fills the combo and the field from an existing message. getEvent parses the
 * field into a SysexMessage or a ShortMessage placed in an event at tick 0.
 */
package com.torralia.yodi;

import com.torralia.midi.MidiUtils;
import com.torralia.midi.ShortMessageUtils;
import com.torralia.midi.TrackInfo;
import com.torralia.misc.NameId;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Container class for visual components needed to specify System Event data: System Exclusive as
 * hex bytes, and the system common and real-time messages.
 */
public class SystemEventPanel extends JPanel implements ActionListener
{
    private final static String TYPE_SELECTED = "type_selected";
    /**
     * These statuses follow System Exclusive in the combo, in this order, and each item's id is
     * the status byte used to build its message.
     */
    private final static int[] STATUSES = {ShortMessage.MIDI_TIME_CODE, ShortMessage.SONG_POSITION_POINTER,
        ShortMessage.SONG_SELECT, ShortMessage.TUNE_REQUEST, ShortMessage.TIMING_CLOCK, ShortMessageUtils.MIDI_TICK,
        ShortMessage.START, ShortMessage.CONTINUE, ShortMessage.STOP, ShortMessage.ACTIVE_SENSING};

    private TrackInfo _trackInfo;
    private JComboBox<NameId> _typeCmb;
    private JLabel _valueLbl;
    private JTextField _valueFld;

    public SystemEventPanel(TrackInfo ti)
    {
        super(new BorderLayout());
        _trackInfo = ti;

        _typeCmb = new JComboBox<NameId>();
        _typeCmb.addItem(new NameId("System Exclusive", SysexMessage.SYSTEM_EXCLUSIVE));
        for (int status : STATUSES)
            _typeCmb.addItem(new NameId(ShortMessageUtils.getStatusName(status), status));

        JPanel typePnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        typePnl.add(new JLabel(YodiEnv.getString("eew.type") + ":"));
        typePnl.add(_typeCmb);
        add(typePnl, BorderLayout.NORTH);

        _valueLbl = new JLabel(YodiEnv.getString("eew.value") + ":");
        _valueFld = new JTextField(24);
        JPanel valuePnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        valuePnl.add(_valueLbl);
        valuePnl.add(_valueFld);
        add(valuePnl, BorderLayout.CENTER);

        // The listener is added only after this call, and System Exclusive is the first combo item
        // and so the initial selection.
        populatePanel(SysexMessage.SYSTEM_EXCLUSIVE);
        _typeCmb.setActionCommand(TYPE_SELECTED);
        _typeCmb.addActionListener(this);
    }

    /**
     * Only System Exclusive, MTC quarter frame, song position and song select carry a value.
     */
    private void populatePanel(int status)
    {
        boolean hasValue = true;
        switch (status)
        {
            case SysexMessage.SYSTEM_EXCLUSIVE:
                // The shortest System Exclusive frame, holding only the start and end status
                // bytes, typed as hex pairs.
                _valueFld.setText("F0 F7");
                break;
            case ShortMessage.MIDI_TIME_CODE:
            case ShortMessage.SONG_POSITION_POINTER:
            case ShortMessage.SONG_SELECT:
                _valueFld.setText("0");
                break;
            default:
                // The other statuses carry no data bytes, so the label and the field are hidden.
                hasValue = false;
        }
        _valueLbl.setVisible(hasValue);
        _valueFld.setVisible(hasValue);
        revalidate();
    }

    /**
     * A status that is not in the combo leaves the current selection as it is.
     */
    private void selectType(int status)
    {
        for (int i = 0; i < _typeCmb.getItemCount(); i++)
        {
            if (_typeCmb.getItemAt(i).getId() == status)
            {
                _typeCmb.setSelectedIndex(i);
                return;
            }
        }
    }

    public void showMessage(MidiMessage msg)
    {
        if (msg instanceof SysexMessage)
        {
            selectType(SysexMessage.SYSTEM_EXCLUSIVE);
            _valueFld.setText(MidiUtils.bytesToString(msg.getMessage()));
            return;
        }
        ShortMessage sm = (ShortMessage) msg;
        selectType(sm.getStatus());
        // Song position is the two 7-bit data bytes combined into one 14-bit value. Every other
        // status shows its first data byte, which ShortMessage reports as 0 for a message without
        // data bytes.
        if (sm.getStatus() == ShortMessage.SONG_POSITION_POINTER)
            _valueFld.setText(Integer.toString(ShortMessageUtils.combine7Bytes((byte) sm.getData1(), (byte) sm.getData2())));
        else
            _valueFld.setText(Integer.toString(sm.getData1()));
    }

    /**
     * Returns the event entered by the user, at tick 0.
     *
     * @throws Exception when the value does not make a valid message.
     */
    public MidiEvent getEvent() throws Exception
    {
        int status = ((NameId) _typeCmb.getSelectedItem()).getId();
        String text = _valueFld.getText().trim();
        MidiMessage msg;
        if (status == SysexMessage.SYSTEM_EXCLUSIVE)
        {
            if (text.isEmpty())
                throw new InvalidMidiDataException("No System Exclusive data");
            // The bytes are whitespace-separated hex pairs, so "F0 7E F7" gives three bytes, and a
            // pair that is not hex throws NumberFormatException out of getEvent.
            String[] pairs = text.split("\\s+");
            byte[] data = new byte[pairs.length];
            for (int i = 0; i < pairs.length; i++)
            {
                int value = Integer.parseInt(pairs[i], 16);
                // Catches values such as "1FF" that parse as hex but do not fit in one byte.
                if (!MidiUtils.inRange(value, 0, 255))
                    throw new InvalidMidiDataException("Invalid byte: " + pairs[i]);
                data[i] = (byte) value;
            }
            SysexMessage sysex = new SysexMessage();
            // SysexMessage.setMessage rejects data whose first byte is not a System Exclusive
            // status.
            sysex.setMessage(data, data.length);
            msg = sysex;
        }
        else
        {
            int data1 = 0, data2 = 0;
            if (status == ShortMessage.SONG_POSITION_POINTER)
            {
                int value = Integer.parseInt(text);
                // A song position has 14 bits, so it runs from 0 to 16383, and it is split into
                // two 7-bit data bytes: 300, for example, becomes 44 and 2.
                if (!MidiUtils.inRange(value, 0, 16383))
                    throw new InvalidMidiDataException("Invalid song position: " + value);
                int[] ints = ShortMessageUtils.split7Bytes(value);
                data1 = ints[0];
                data2 = ints[1];
            }
            else if (status == ShortMessage.MIDI_TIME_CODE || status == ShortMessage.SONG_SELECT)
                data1 = Integer.parseInt(text);
            // Statuses without data are built with both data bytes at 0. For time code and song
            // select, ShortMessage.setMessage rejects a data byte outside 0 to 127, and empty text
            // fails in parseInt.
            ShortMessage sm = new ShortMessage();
            sm.setMessage(status, data1, data2);
            msg = sm;
        }
        return new MidiEvent(msg, 0);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        if (event.getActionCommand().equals(TYPE_SELECTED))
            populatePanel(((NameId) _typeCmb.getSelectedItem()).getId());
    }
}
