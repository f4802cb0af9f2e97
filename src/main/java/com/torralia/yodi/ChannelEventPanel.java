/*
 * Builds a Swing form for one MIDI channel (voice) message and converts between that form and a
 * ShortMessage. The constructor builds the note, controller and program list models once. After
 * that, each type selection runs populatePanel, which reuses the one data combo and text field
 * with whatever meaning that type needs. showMessage loads an existing message into the controls,
 * and getChannelEvent reads them back into a ShortMessage wrapped in a MidiEvent at tick 0.
 * Because the data controls are shared, what they mean depends on the type selected at the time.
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
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Container class for visual components needed to specify Channel Event data.
 */
public class ChannelEventPanel extends JPanel implements ActionListener
{
    /**
     * Action command set on the type combo, so actionPerformed can recognise a type selection.
     */
    private final static String TYPE_SELECTED = "type_selected";
    
    /**
     * Used only in the constructor, to pick the default channel and to decide whether the spinner
     * is enabled.
     */
    private TrackInfo _trackInfo;
    
    private JPanel _configPnl;
    
    private JComboBox<NameId> _typeCmb;
    private JSpinner _channelSpinner;
    
    private JLabel _data1Lbl;
    private JLabel _data2Lbl;
    private JComboBox<NameId> _dataCmb;
    private JTextField _dataFld;
    
    /**
     * These three models are built once and swapped into _dataCmb by populatePanel, so each keeps
     * its own selection between swaps.
     */
    private ComboBoxModel<NameId> _noteModel;
    private ComboBoxModel<NameId> _controllerModel;
    private ComboBoxModel<NameId> _programModel;
    
    /**
     * Constructor.
     * 
     * @param ti Information regarding the track where this event will be added.
     */
    public ChannelEventPanel(TrackInfo ti)
    {
        super(new BorderLayout());
        _trackInfo = ti;
        
        // Select type
        _typeCmb = new JComboBox<NameId>();
        _typeCmb.addItem(new NameId(ShortMessageUtils.getCommandName(ShortMessage.CONTROL_CHANGE), ShortMessage.CONTROL_CHANGE));
        _typeCmb.addItem(new NameId(ShortMessageUtils.getCommandName(ShortMessage.NOTE_ON), ShortMessage.NOTE_ON));
        _typeCmb.addItem(new NameId(ShortMessageUtils.getCommandName(ShortMessage.NOTE_OFF), ShortMessage.NOTE_OFF));
        _typeCmb.addItem(new NameId(ShortMessageUtils.getCommandName(ShortMessage.PROGRAM_CHANGE), ShortMessage.PROGRAM_CHANGE));
        _typeCmb.addItem(new NameId(ShortMessageUtils.getCommandName(ShortMessage.CHANNEL_PRESSURE), ShortMessage.CHANNEL_PRESSURE));
        _typeCmb.addItem(new NameId(ShortMessageUtils.getCommandName(ShortMessage.PITCH_BEND), ShortMessage.PITCH_BEND));
        _typeCmb.addItem(new NameId(ShortMessageUtils.getCommandName(ShortMessage.POLY_PRESSURE), ShortMessage.POLY_PRESSURE));
        
        // Determine channel
        int defaultChannel;
        // A track channel of -1 falls back to spinner value 1. Otherwise the 0-based channel is
        // shown 1-based, so channel 9 appears as 10.
        if (_trackInfo.getChannel() == -1)
            defaultChannel = 1;
        else
            defaultChannel = _trackInfo.getChannel()+1;
        _channelSpinner = new JSpinner(new SpinnerNumberModel(defaultChannel, 1, 16, 1));
        // The spinner is locked when getChannelCount returns 1.
        _channelSpinner.setEnabled(_trackInfo.getChannelCount() != 1);
        
        // Populate panel
        JPanel voicePnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        voicePnl.add(new JLabel(YodiEnv.getString("eew.type")+":"));
        voicePnl.add(_typeCmb);
        voicePnl.add(new JLabel(YodiEnv.getString("eew.channel")+":"));
        voicePnl.add(_channelSpinner);
        add(voicePnl, BorderLayout.NORTH);
        
        // Setup data
        _data1Lbl = new JLabel("Data 1:");
        _data2Lbl = new JLabel("Data 2:");
        _dataCmb = new JComboBox<NameId>();
        _dataFld = new JTextField(8);

        _configPnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _configPnl.add(_data1Lbl);
        _configPnl.add(_dataCmb);
        _configPnl.add(_data2Lbl);
        _configPnl.add(_dataFld);
        add(_configPnl, BorderLayout.CENTER);

        // The models must exist before populatePanel assigns one. CONTROL_CHANGE matches the first
        // item added, which the combo selects by default. The listener is added last, so this
        // initial setup fires nothing.
        populateComboModels();
        populatePanel(ShortMessage.CONTROL_CHANGE);
        _typeCmb.addActionListener(this);
        _typeCmb.setActionCommand(TYPE_SELECTED);
    }
    
    /**
     * Populate combo box models.
     */
    private void populateComboModels()
    {
        // Each entry is inserted at position 0, so the list runs from note 127 down to 0 and
        // position k holds note 127-k.
        Vector<NameId> vec = new Vector<NameId>();
        int noteIdx = 0;
        int pitch = 0;
        for (int i=0; i<128; i++)
        {
            // noteIdx cycles 0..11 and pitch rises after every 12 notes. For i=60: noteIdx 0,
            // pitch 5, name getNoteNames()[0]+"5", stored at position 67.
            vec.add(0, new NameId(ShortMessageUtils.getNoteNames()[noteIdx]+""+pitch, i, true));
            if (noteIdx == 11)
            {
                pitch++;
                noteIdx = 0;
            }
            else
                noteIdx++;
        }
        _noteModel = new DefaultComboBoxModel<NameId>(vec);
        _controllerModel = new DefaultComboBoxModel<NameId>(ShortMessageUtils.getControllers());

        vec = new Vector<NameId>();
        for (int i=0; i<128; i++)
        {
            // Labels are numbered from 1, so program 0 shows as "001 - ...". getChannelEvent sends
            // the list index as the program number, so this order must stay aligned with program
            // numbers.
            String patchName = String.format("%03d - %s", i+1, MidiUtils.getInstrumentNames()[i]);
            vec.add(new NameId(patchName, i));
        }
        _programModel = new DefaultComboBoxModel<NameId>(vec);
    }
    
    public void showMessage(ShortMessage msg)
    {
        // Type
        int idx = -1;
        for (int i=0; i<_typeCmb.getItemCount(); i++)
        {
            NameId ni = _typeCmb.getItemAt(i);
            if (ni.getId() == msg.getCommand())
            {
                idx = i;
                break;
            }
        }
        // Selecting a type fires an action event, and actionPerformed then runs populatePanel,
        // which swaps the data model and writes defaults. The data switch below must come after
        // this so it overwrites those defaults.
        _typeCmb.setSelectedIndex(idx);
        // The message channel is 0-based and the spinner is 1-based.
        _channelSpinner.setValue(msg.getChannel()+1);
        
        switch (msg.getCommand())
        {
            case ShortMessage.NOTE_OFF:
            case ShortMessage.NOTE_ON:
            case ShortMessage.POLY_PRESSURE:
                // The note model is descending, so note 60 maps to position 127-60 = 67.
                _dataCmb.setSelectedIndex(127-msg.getData1());
                _dataFld.setText(Integer.toString(msg.getData2()));
                break;
            case ShortMessage.CONTROL_CHANGE:
                // Controller ids need not match their positions in the controller model, so the
                // matching entry is looked up by id. If none matches, idx stays -1.
                idx = -1;
                for (int i=0; i<_dataCmb.getItemCount(); i++)
                {
                    NameId ni = _dataCmb.getItemAt(i);
                    if (ni.getId() == msg.getData1())
                    {
                        idx = i;
                        break;
                    }
                }
                _dataCmb.setSelectedIndex(idx);
                _dataFld.setText(Integer.toString(msg.getData2()));
                break;
            case ShortMessage.PROGRAM_CHANGE:
                // Program list positions equal program numbers.
                _dataCmb.setSelectedIndex(msg.getData1());
                break;
            case ShortMessage.CHANNEL_PRESSURE:
                _dataFld.setText(Integer.toString(msg.getData1()));
                break;
            case ShortMessage.PITCH_BEND:
                // Both data bytes go to combine7Bytes, and the single number it returns is shown.
                // getChannelEvent reverses this with split7Bytes.
                _dataFld.setText(Integer.toString(ShortMessageUtils.combine7Bytes((byte)msg.getData1(), (byte)msg.getData2())));
                break;
        }
    }
    
    /**
     * Rebuild panel depending on the current command selected.
     * 
     * @param command Command type.
     */
    private void populatePanel(int command)
    {
        // Every control is made visible first so that hiding done for a previous type does not
        // carry over.
        _data1Lbl.setVisible(true);
        _data2Lbl.setVisible(true);
        _dataCmb.setVisible(true);
        _dataFld.setVisible(true);
        switch (command)
        {
            case ShortMessage.NOTE_OFF:
            case ShortMessage.NOTE_ON:
            case ShortMessage.POLY_PRESSURE:
                _data1Lbl.setText(YodiEnv.getString("eew.note")+":");
                _dataCmb.setModel(_noteModel);
                // Position 67 is note 60 (see populateComboModels).
                _dataCmb.setSelectedIndex(67);
                _data2Lbl.setText(YodiEnv.getString("eew.value")+":");
                _dataFld.setText("100");
                break;
            case ShortMessage.CONTROL_CHANGE:
                _data1Lbl.setText(YodiEnv.getString("eew.controller")+":");
                // No selection is set here, so the controller model keeps whichever controller it
                // last had.
                _dataCmb.setModel(_controllerModel);
                _data2Lbl.setText(YodiEnv.getString("eew.value")+":");
                _dataFld.setText("100");
                break;
            case ShortMessage.PROGRAM_CHANGE:
                _data1Lbl.setText(YodiEnv.getString("eew.program")+":");
                _dataCmb.setModel(_programModel);
                // Program change carries one data byte, so the value field is hidden and
                // getChannelEvent sends data2 as 0.
                _data2Lbl.setVisible(false);
                _dataFld.setVisible(false);
                break;
            case ShortMessage.CHANNEL_PRESSURE:
                // Channel pressure carries its only data byte in the text field, which
                // getChannelEvent reads as data1.
                _data1Lbl.setVisible(false);
                _dataCmb.setVisible(false);
                _data2Lbl.setText(YodiEnv.getString("eew.value")+":");
                _dataFld.setText("100");
                break;
            case ShortMessage.PITCH_BEND:
                _data1Lbl.setVisible(false);
                _dataCmb.setVisible(false);
                _data2Lbl.setText(YodiEnv.getString("eew.value")+":");
                // 8192 is the midpoint of the 0..16383 range of a 14-bit value.
                _dataFld.setText(Integer.toString(8192));
                break;
        }
    }
    
    /**
     * Returns data entered by the user.
     * 
     * @return MIDI Event object.
     * @throws Exception Thrown by the method setMessage from ShortMessage and other validation errors.
     */
    public MidiEvent getChannelEvent() throws Exception
    {
        // The command comes from the type combo's NameId id, not from its position.
        int command = ((NameId)_typeCmb.getSelectedItem()).getId();
        int data1, data2;
        switch (command)
        {
            case ShortMessage.NOTE_OFF:
            case ShortMessage.NOTE_ON:
            case ShortMessage.POLY_PRESSURE:
            case ShortMessage.CONTROL_CHANGE:
                data1 = ((NameId)_dataCmb.getSelectedItem()).getId();
                // Non-numeric text makes parseInt throw NumberFormatException, which propagates to
                // the caller.
                data2 = Integer.parseInt(_dataFld.getText());
                break;
            case ShortMessage.PROGRAM_CHANGE:
                // Program change uses the list index rather than an id, relying on the list order
                // built in populateComboModels.
                data1 = _dataCmb.getSelectedIndex();
                data2 = 0;
                break;
            case ShortMessage.CHANNEL_PRESSURE:
                data1 = Integer.parseInt(_dataFld.getText());
                data2 = 0;
                break;
            case ShortMessage.PITCH_BEND:
                // split7Bytes returns two values, taken as data1 and data2, the reverse of
                // combine7Bytes in showMessage.
                int[] ints = ShortMessageUtils.split7Bytes(Integer.parseInt(_dataFld.getText()));
                data1 = ints[0];
                data2 = ints[1];
                break;
            default:
                // All seven commands added in the constructor are handled above, so this is
                // reached only if the combo holds some other id.
                throw new InvalidMidiDataException("Invalid command: "+command);
        }
        
        ShortMessage sm = new ShortMessage();
        // The spinner value is converted back to a 0-based channel. ShortMessage.setMessage throws
        // InvalidMidiDataException when the channel or a data byte is out of range, for example a
        // typed value of 200.
        sm.setMessage(command, ((Integer)_channelSpinner.getValue())-1, data1, data2);
        // The event is created at tick 0. EventEditorDialog.getEvent then sets the tick from its
        // position panel.
        return new MidiEvent(sm, 0);
    }
    
    @Override
    public void actionPerformed(ActionEvent event)
    {
        String action = event.getActionCommand();
        // Only the type combo registers this listener, so this is the only command handled.
        if (action.equals(TYPE_SELECTED))
        {
            NameId ni = (NameId)_typeCmb.getSelectedItem();
            populatePanel(ni.getId());
        }
    }
}
