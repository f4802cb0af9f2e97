/*
 * Builds and reads back one MIDI meta event: a combo picks the meta type, and one value widget is
 * shown for it (the text field, the tempo spinner or the key combo). Choosing a type runs
 * populatePanel through the action listener, which hides all the value widgets, shows the one for
 * that type and loads its default. showMessage loads an existing message into the widgets.
 * getMetaEvent turns the current widgets back into a new MetaMessage placed in an event at tick 0,
 * and a message of a type outside the list is kept in _otherMsg and given back unchanged.
 */
package com.torralia.yodi;

import com.torralia.midi.KeySignatureMessage;
import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.TempoMessage;
import com.torralia.midi.TimeSignatureMessage;
import com.torralia.midi.TrackInfo;
import com.torralia.misc.NameId;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Container class for visual components needed to specify Meta Event data: texts, tempo, time
 * signature and key signature.
 */
public class MetaEventPanel extends JPanel implements ActionListener
{
    private final static String TYPE_SELECTED = "type_selected";
    /**
     * These are the meta types that carry plain text; isTextType treats every type between the
     * first and the last entry as text.
     */
    private final static int[] TEXT_TYPES = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    private TrackInfo _trackInfo;
    private JComboBox<NameId> _typeCmb;
    private JTextField _textFld;
    private JSpinner _tempoSpinner;
    /**
     * Holds every major key name, then every minor key name with "m" added, so an index below the
     * count of major names is a major key.
     */
    private JComboBox<String> _keyCmb;
    /** A message of a type this panel cannot edit, shown read-only. */
    private MetaMessage _otherMsg;

    public MetaEventPanel(TrackInfo ti)
    {
        super(new BorderLayout());
        _trackInfo = ti;

        _typeCmb = new JComboBox<NameId>();
        for (int type : TEXT_TYPES)
            _typeCmb.addItem(new NameId(MetaMessageUtils.getTypeName(type), type));
        _typeCmb.addItem(new NameId(MetaMessageUtils.getTypeName(MetaMessageUtils.TEMPO), MetaMessageUtils.TEMPO));
        _typeCmb.addItem(new NameId(MetaMessageUtils.getTypeName(MetaMessageUtils.TIME_SIGNATURE), MetaMessageUtils.TIME_SIGNATURE));
        _typeCmb.addItem(new NameId(MetaMessageUtils.getTypeName(MetaMessageUtils.KEY_SIGNATURE), MetaMessageUtils.KEY_SIGNATURE));

        _textFld = new JTextField(20);
        _tempoSpinner = new JSpinner(new SpinnerNumberModel(120, TempoMessage.MIN_TEMPO_BPM, TempoMessage.MAX_TEMPO_BPM, 1));
        _keyCmb = new JComboBox<String>();
        for (String key : KeySignatureMessage.majorKeyName)
            _keyCmb.addItem(key);
        for (String key : KeySignatureMessage.minorKeyName)
            _keyCmb.addItem(key + "m");

        JPanel typePnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        typePnl.add(new JLabel(YodiEnv.getString("eew.type") + ":"));
        typePnl.add(_typeCmb);
        add(typePnl, BorderLayout.NORTH);

        JPanel valuePnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        valuePnl.add(new JLabel(YodiEnv.getString("eew.value") + ":"));
        valuePnl.add(_textFld);
        valuePnl.add(_tempoSpinner);
        valuePnl.add(_keyCmb);
        add(valuePnl, BorderLayout.CENTER);

        // The listener is registered only after this call, so the widgets for the first type are
        // set up here explicitly.
        populatePanel(TEXT_TYPES[0]);
        _typeCmb.setActionCommand(TYPE_SELECTED);
        _typeCmb.addActionListener(this);
    }

    /**
     * Shows the widget for the type with its default value.
     */
    private void populatePanel(int type)
    {
        // Undoes the read-only state that showMessage sets for other types, so a newly chosen type
        // is editable again.
        _textFld.setEditable(true);
        _textFld.setVisible(false);
        _tempoSpinner.setVisible(false);
        _keyCmb.setVisible(false);
        switch (type)
        {
            case MetaMessageUtils.TEMPO:
                _tempoSpinner.setValue(120);
                _tempoSpinner.setVisible(true);
                break;
            case MetaMessageUtils.TIME_SIGNATURE:
                _textFld.setText("4/4");
                _textFld.setVisible(true);
                break;
            case MetaMessageUtils.KEY_SIGNATURE:
                _keyCmb.setSelectedIndex(7); // C major
                _keyCmb.setVisible(true);
                break;
            default:
                _textFld.setText("");
                _textFld.setVisible(true);
        }
        revalidate();
    }

    private int getSelectedType()
    {
        return ((NameId) _typeCmb.getSelectedItem()).getId();
    }

    private void selectType(int type)
    {
        for (int i = 0; i < _typeCmb.getItemCount(); i++)
        {
            if (_typeCmb.getItemAt(i).getId() == type)
            {
                _typeCmb.setSelectedIndex(i);
                return;
            }
        }
        // A type this panel does not edit is added and shown as it is.
        _typeCmb.addItem(new NameId(MetaMessageUtils.getTypeName(type), type));
        _typeCmb.setSelectedIndex(_typeCmb.getItemCount() - 1);
    }

    public void showMessage(MetaMessage msg)
    {
        int type = msg.getType();
        // Selecting the type first lets the listener reset the widgets to that type's default, and
        // the message's own value is then written over that default.
        selectType(type);
        switch (type)
        {
            case MetaMessageUtils.TEMPO:
                _tempoSpinner.setValue(new TempoMessage(msg).getTempoBPM());
                break;
            case MetaMessageUtils.KEY_SIGNATURE:
                byte[] data = msg.getData();
                // Key signature data holds the number of sharps (positive) or flats (negative) and
                // a flag for major or minor. That number plus 7 gives the major index, and minor
                // keys are offset by the count of major names, so two flats in major (-2, 0) gives
                // index 5.
                _keyCmb.setSelectedIndex(data[0] + 7 + (data[1] == 0 ? 0 : KeySignatureMessage.majorKeyName.length));
                break;
            default:
                _textFld.setText(MetaMessageUtils.getDataString(msg));
                // Time signatures and text types stay editable. Any other type shows its data
                // string read-only and is kept so that getMetaEvent can return it unchanged.
                if (type != MetaMessageUtils.TIME_SIGNATURE && !isTextType(type))
                {
                    _otherMsg = msg;
                    _textFld.setEditable(false);
                }
        }
    }

    private static boolean isTextType(int type)
    {
        return type >= TEXT_TYPES[0] && type <= TEXT_TYPES[TEXT_TYPES.length - 1];
    }

    /**
     * Returns the event entered by the user, at tick 0.
     *
     * @throws Exception when the value does not make a valid event.
     */
    public MidiEvent getMetaEvent() throws Exception
    {
        int type = getSelectedType();
        MetaMessage mm;
        switch (type)
        {
            case MetaMessageUtils.TEMPO:
                // Commits the typed spinner text first, so text that does not parse throws a
                // ParseException out of this method instead of a stale value being used.
                _tempoSpinner.commitEdit();
                mm = new TempoMessage((Integer) _tempoSpinner.getValue());
                break;
            case MetaMessageUtils.TIME_SIGNATURE:
                TimeSignatureMessage tsm = new TimeSignatureMessage();
                try
                {
                    tsm.setTimeSignature(_textFld.getText().trim());
                }
                catch (NumberFormatException ex)
                {
                    // Turns a parse failure of the typed text, such as "4/x", into the same
                    // exception type that is thrown for empty text.
                    throw new InvalidMidiDataException("Invalid time signature: " + _textFld.getText());
                }
                mm = tsm;
                break;
            case MetaMessageUtils.KEY_SIGNATURE:
                int idx = _keyCmb.getSelectedIndex();
                int count = KeySignatureMessage.majorKeyName.length;
                KeySignatureMessage ksm = new KeySignatureMessage();
                // Reverses the index used in showMessage: idx % count - 7 gives the sharps or
                // flats, and idx < count means major. Index 5 gives -2 in major, and an index of
                // count + k gives k - 7 in minor.
                ksm.setKeySignature(idx % count - 7, idx < count);
                mm = ksm;
                break;
            default:
                if (!isTextType(type))
                {
                    // A type outside the editable ones comes back as a clone of the shown message,
                    // so the returned event does not share that instance.
                    mm = (MetaMessage) _otherMsg.clone();
                    break;
                }
                String text = _textFld.getText();
                if (text.isEmpty())
                    throw new InvalidMidiDataException("Empty text: " + MetaMessageUtils.getTypeName(type));
                mm = new MetaMessage();
                // The text is stored as its bytes in the platform default charset, and the length
                // passed is that byte count, not the character count.
                mm.setMessage(type, text.getBytes(), text.getBytes().length);
        }
        return new MidiEvent(mm, 0);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Only a change in the type combo repopulates the value widgets.
        if (event.getActionCommand().equals(TYPE_SELECTED))
            populatePanel(getSelectedType());
    }
}
