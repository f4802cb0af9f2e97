package com.torralia.yodi;

import com.torralia.midi.SequenceInfo;

import java.awt.FlowLayout;
import java.text.ParseException;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The position of an event in the sequence, as a tick from 0 on.
 */
public class SequencePositionPanel extends JPanel
{
    private JSpinner _tickSpinner;

    public SequencePositionPanel(SequenceInfo si)
    {
        super(new FlowLayout(FlowLayout.LEFT));
        // Long values keep getValue a Long. The minimum is 0 and null leaves no upper limit, with
        // a step of 1.
        _tickSpinner = new JSpinner(new SpinnerNumberModel(Long.valueOf(0), Long.valueOf(0), null, Long.valueOf(1)));
        ((JSpinner.DefaultEditor) _tickSpinner.getEditor()).getTextField().setColumns(10);
        add(_tickSpinner);
    }

    public void setTick(long tick)
    {
        // Clamped to the model minimum. For example, -5 becomes 0.
        _tickSpinner.setValue(Long.valueOf(Math.max(0, tick)));
    }

    /**
     * The typed tick; text that is not a valid tick leaves the last valid one.
     */
    public long getTick()
    {
        try
        {
            // Pushes the typed text into the model, so a value typed without Enter or a focus
            // change is still read.
            _tickSpinner.commitEdit();
        }
        catch (ParseException ex)
        {
            ((JSpinner.DefaultEditor) _tickSpinner.getEditor()).getTextField().setValue(_tickSpinner.getValue());
        }
        // When the text does not parse, the field shows the model value again and that value is
        // returned.
        return ((Number) _tickSpinner.getValue()).longValue();
    }
}
