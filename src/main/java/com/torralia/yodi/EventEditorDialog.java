package com.torralia.yodi;

import com.torralia.event.EventChangeEvent;
import com.torralia.event.EventChangeListener;
import com.torralia.midi.MidiUtils;
import com.torralia.midi.TrackInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Event Editor Dialog
 */
public class EventEditorDialog extends JDialog implements ActionListener
{
    public final static String TITLE = "eew.title";
    public final static String ICON_ADD16 = "message_add16.png";
    public final static String ICON_ADD24 = "message_add24.png";
    public final static String ICON_ADD48 = "message_add48.png";
    public final static String ICON_EDIT16 = "message_edit16.png";
    public final static String ICON_EDIT24 = "message_edit24.png";
    public final static String ICON_EDIT48 = "message_edit48.png";
    public final static String HELP_PAGE = "event_editor.html";
    
    private final static String META_TYPE_SEL = "meta_type_sel_sel";
    private final static String CHANNEL_TYPE_SEL = "channel_type_sel";
    private final static String SYSTEM_TYPE_SEL = "SYSTEM_TYPE_SEL";
    
    /** Used for identification */
    private TrackInfo _trackInfo;
    
    /** Used by callers to indicated that this is for editing and the event index of the event being edited */
    private int _eventIdx;
    
    /** Original event */
    private MidiEvent _orgEvent;
    
    private JRadioButton _metaRb;
    private JRadioButton _channelRb;
    private JRadioButton _systemRb;

    private JPanel _msgTypePnl;
    private MetaEventPanel _metaPnl;
    private ChannelEventPanel _channelPnl;
    private SystemEventPanel _systemPnl;
    private EventChangeListener _listener;
    private SequencePositionPanel _navPnl;
    
    /**
     * Constructor for new event creation dialog.
     * 
     * @param parent Parent Frame
     * @param ti Information regarding the track where this event will be added.
     * @param startTick Initial position.
     */
    public EventEditorDialog(JFrame parent, TrackInfo ti, long startTick)
    {
        // A MidiEvent with a null message carries only the start tick. showEvent then positions
        // the dialog at that tick and leaves the default Meta panel in place.
        this(parent, ti, new MidiEvent(null, startTick), -1);
    }
    
    /**
     * Constructor.
     * 
     * @param parent Parent Frame
     * @param ti Information regarding the track where this event will be edited/added.
     * @param event MIDI Event object to be added/edited.
     * @param eventIdx If event index is -1 then a new event is being added.
     *      Otherwise, it indicates the index of the event being edited.
     *      Depending on this value, either an Add or an Update button is shown.
     */
    public EventEditorDialog(JFrame parent, TrackInfo ti, MidiEvent event, int eventIdx)
    {
        super(parent);
        _trackInfo = ti;
        _orgEvent = event;
        _eventIdx = eventIdx;

        setTitle(YodiEnv.getString(TITLE)+": "+_trackInfo.toString());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModalityType(DEFAULT_MODALITY_TYPE);
        setResizable(false);

        // Main Panel
        JPanel mainPnl = new JPanel(new GridBagLayout());
        mainPnl.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 10, 10),
                                             new EtchedBorder()));

        // Add icon
        ImageIcon icon;
        // An index of -1 means a new event is being added, which decides the icon and the button
        // label below.
        if (_eventIdx == -1)
            icon = YodiEnv.getIcon(ICON_ADD48);
        else
            icon = YodiEnv.getIcon(ICON_EDIT48);
        JLabel lbl = new JLabel(icon);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 5;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.weightx = 0;
        mainPnl.add(lbl, gbc);

        // Add working panel
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.insets = new Insets(6, 6, 6, 6);
        mainPnl.add(setupWorkingPanel(), gbc);

        // Add buttons
        JPanel btnPnl = new JPanel();
        JButton btn;
        if (_eventIdx == -1)
            btn = new JButton(YodiEnv.getString("eew.add"), YodiEnv.getIcon("check16.png"));
        else
            btn = new JButton(YodiEnv.getString("eew.update"), YodiEnv.getIcon("exchange16.png"));
        btn.setActionCommand("ok");
        btn.addActionListener(this);
        btnPnl.add(btn);
        // Enter triggers the Add/Update button.
        getRootPane().setDefaultButton(btn);
        
        btn = new JButton(YodiEnv.getString("gen.cancel"), YodiEnv.getIcon("delete16.png"));
        btn.setActionCommand("cancel");
        btn.addActionListener(this);
        btnPnl.add(btn);

        // Setup Content Panel
        JPanel contentPnl = new JPanel(new BorderLayout());
        contentPnl.add(mainPnl, BorderLayout.CENTER);
        contentPnl.add(btnPnl, BorderLayout.SOUTH);
        setContentPane(contentPnl);
        
        pack();
        setLocationRelativeTo(parent);
        // This runs after the panels are built and packed, so the event's type panel and fields
        // can be selected and filled in.
        showEvent(event);
    }
    
    /**
     * Setup the main content panel.
     * 
     * @return Main working panel.
     */
    private JPanel setupWorkingPanel()
    {
        // Navigation
        _navPnl = new SequencePositionPanel(YodiEnv.getSequencePlayer().getSequenceInfo());
        _navPnl.setBorder(new CompoundBorder(new TitledBorder(YodiEnv.getString("eew.position")),
                new EmptyBorder(5, 5, 5, 5)));
        
        // Type of MIDI Event
        JPanel typePnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _metaRb = new JRadioButton("Meta", true);
        _metaRb.setActionCommand(META_TYPE_SEL);
        _metaRb.addActionListener(this);
        typePnl.add(_metaRb);
        _channelRb = new JRadioButton("Voice");
        _channelRb.setActionCommand(CHANNEL_TYPE_SEL);
        _channelRb.addActionListener(this);
        typePnl.add(_channelRb);
        _systemRb = new JRadioButton("System");
        _systemRb.setActionCommand(SYSTEM_TYPE_SEL);
        _systemRb.addActionListener(this);
        typePnl.add(_systemRb);
        ButtonGroup grp = new ButtonGroup();
        grp.add(_metaRb);
        grp.add(_channelRb);
        grp.add(_systemRb);
        
        _metaPnl = new MetaEventPanel(_trackInfo);
        _channelPnl = new ChannelEventPanel(_trackInfo);
        _systemPnl = new SystemEventPanel(_trackInfo);

        _msgTypePnl = new JPanel(new CardLayout());
        _msgTypePnl.add(_metaPnl, META_TYPE_SEL);
        _msgTypePnl.add(_channelPnl, CHANNEL_TYPE_SEL);
        _msgTypePnl.add(_systemPnl, SYSTEM_TYPE_SEL);
        
        JPanel eventPnl = new JPanel(new BorderLayout());
        eventPnl.setBorder(new CompoundBorder(new TitledBorder(YodiEnv.getString("eew.event_details")),
                new EmptyBorder(5,5,5,5)));
        eventPnl.add(typePnl, BorderLayout.NORTH);
        eventPnl.add(_msgTypePnl, BorderLayout.CENTER);

        // Temporary panel
        JPanel workPnl = new JPanel(new BorderLayout());
        workPnl.add(_navPnl, BorderLayout.NORTH);
        workPnl.add(eventPnl, BorderLayout.CENTER);
        
        return(workPnl);
    }
    
    /**
     * Show current event message-specific panel and change to the proper kind if necessary.
     * 
     * @param event MIDI Event object.
     */
    private void showEvent(MidiEvent event)
    {
        _navPnl.setTick(event.getTick());
        MidiMessage msg = event.getMessage();
        // A new event has no message, so only the tick is applied and the default selection
        // remains.
        if (msg == null)
            return;
        
        // The category code picks the panel: 1 is Meta, 2 is Channel, and anything else goes to
        // the System panel. The cast for each case relies on that category.
        switch (MidiUtils.getCategory(msg))
        {
            case MidiUtils.CATEGORY_META:
                // Calling setSelected in code does not fire an action event, so the matching card
                // has to be shown explicitly.
                _metaRb.setSelected(true);
                showMessageTypePanel(META_TYPE_SEL);
                _metaPnl.showMessage((MetaMessage)msg);
                break;
            case MidiUtils.CATEGORY_VOICE:
                _channelRb.setSelected(true);
                showMessageTypePanel(CHANNEL_TYPE_SEL);
                _channelPnl.showMessage((ShortMessage)msg);
                break;
            default:
                _systemRb.setSelected(true);
                showMessageTypePanel(SYSTEM_TYPE_SEL);
                _systemPnl.showMessage(msg);
        }
    }
    
    /**
     * Sets the object to be notified when the user confirms the changes made in this dialog.
     * For new events, only the new object will be passed into the event object.
     * For existing events, both the original and the new objects will be passed into the event object,
     * together with the event index.
     * 
     * @param listener Change Listener.
     */
    public void setChangeEventListener(EventChangeListener listener)
    {
        _listener = listener;
    }

    /**
     * Show panel indicated by the specified constant.
     * 
     * @param type MIDI message type (Meta, Voice, System)
     */
    public void showMessageTypePanel(String type)
    {
        CardLayout cl = (CardLayout)_msgTypePnl.getLayout();
        cl.show(_msgTypePnl, type);
    }
    
    /**
     * Depending on what kind of message is currently in display, returns the proper MidiEvent object.
     * 
     * @return MIDI Event object based on what the user has specified.
     * @throws Exception Thrown when the user enters invalid data or typed invalid characters.
     */
    private MidiEvent getEvent() throws Exception
    {
        MidiEvent event = null;
        // Exactly one radio button is always selected, because they share a ButtonGroup and Meta
        // starts selected, so event is never left null.
        if (_metaRb.isSelected())
            event = _metaPnl.getMetaEvent();
        else
            if (_channelRb.isSelected())
                event = _channelPnl.getChannelEvent();
            else
                if (_systemRb.isSelected())
                    event = _systemPnl.getEvent();
        
        long tick = getTick();
        // The position from the navigation panel overrides whatever tick the type panel set.
        event.setTick(tick);
        return(event);
    }
    
    /**
     * Fire change events to the registered listeners.
     * 
     * @return True if successful, false if error occurred.
     */
    private boolean writeEvent()
    {
        // With no listener registered there is nothing to notify, so the dialog simply closes.
        if (_listener == null)
            return(true);

        try
        {
            EventChangeEvent mce;
            // A new event sends only the created event. An edit also sends the original event and
            // its index, so the receiver can replace the original.
            if (_eventIdx == -1)
                mce = new EventChangeEvent(_trackInfo, getEvent());
            else
                mce = new EventChangeEvent(_trackInfo, _orgEvent, getEvent(), _eventIdx);
            _listener.midiEventChanged(mce);
            return(true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Errors from building the event, such as invalid data or bad number text, are shown
            // to the user. Returning false keeps the dialog open so the input can be corrected.
            JOptionPane.showMessageDialog(EventEditorDialog.this, ex.getMessage(), "Validation Error", JOptionPane.ERROR_MESSAGE);
            return(false);
        }
    }
    
    /**
     * Returns the MIDI Tick previously entered by the user.
     * @return MIDI Tick value.
     */
    private long getTick()
    {
        return(_navPnl.getTick());
    }
    
    @Override
    public void actionPerformed(ActionEvent event)
    {
        String action = event.getActionCommand();
        if (action.equals("ok"))
        {
            // The dialog closes only when the listener accepted the event without an exception.
            if (writeEvent())
                dispose();
        }
        else
            if (action.equals("cancel"))
                dispose();
            else
                if (action.equals(META_TYPE_SEL))
                    showMessageTypePanel(META_TYPE_SEL);
                else
                    if (action.equals(CHANNEL_TYPE_SEL))
                        showMessageTypePanel(CHANNEL_TYPE_SEL);
                    else
                        if (action.equals(SYSTEM_TYPE_SEL))
                            showMessageTypePanel(SYSTEM_TYPE_SEL);
    }
}
