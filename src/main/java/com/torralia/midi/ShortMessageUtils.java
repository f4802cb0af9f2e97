/*
 * Turns javax.sound.midi short messages into readable text: status and command labels, a summary
 * of a message's data bytes, note names and controller names, plus helpers that join and split
 * 14-bit values carried in two 7-bit data bytes. getDataString is the main entry: it picks a
 * branch by status, then calls getNoteName, getControllerName, combine7Bytes or
 * MidiUtils.getInstrumentName for the data part. Two static tables, controller names and note
 * names, back the lookups. They are shared by every caller and are handed out by reference through
 * getControllers and getNoteNames. All methods are static and keep no other state.
 */
package com.torralia.midi;

import com.torralia.misc.NameId;

import javax.sound.midi.ShortMessage;

public class ShortMessageUtils {

	/**
	 * Controller numbers as carried in data byte 1 of a CONTROL_CHANGE message; each is also the
	 * id of its entry in the name table below. Each fine controller is its coarse partner plus 32,
	 * e.g. VOLUME_COARSE 7 and VOLUME_FINE 39.
	 */
	public static final int BANK_SELECT_COARSE       = 0;
	public static final int MOD_WHEEL_COARSE         = 1;
	public static final int BREATH_CONTROLLER_COARSE = 2;
	public static final int FOOT_PEDAL_COARSE        = 4;
	public static final int PORTAMENTO_TIME_COARSE   = 5;
	public static final int DATA_ENTRY_COARSE        = 6;
	public static final int VOLUME_COARSE            = 7;
	public static final int BALANCE_COARSE           = 8;
	public static final int PAN_COARSE               = 10;
	public static final int EXPRESSION_COARSE        = 11;
	public static final int EFFECT_CONTROL_1_COARSE  = 12;
	public static final int EFFECT_CONTROL_2_COARSE  = 13;
	public static final int GENERAL_SLIDER_1         = 16;
	public static final int GENERAL_SLIDER_2         = 17;
	public static final int GENERAL_SLIDER_3         = 18;
	public static final int GENERAL_SLIDER_4         = 19;
	public static final int BANK_SELECT_FINE         = 32;
	public static final int MOD_WHEEL_FINE           = 33;
	public static final int BREATH_CONTROLLER_FINE   = 34;
	public static final int FOOT_PEDAL_FINE          = 36;
	public static final int PORTAMENTO_TIME_FINE     = 37;
	public static final int DATA_ENTRY_FINE          = 38;
	public static final int VOLUME_FINE              = 39;
	public static final int BALANCE_FINE             = 40;
	public static final int PAN_FINE                 = 42;
	public static final int EXPRESSION_FINE          = 43;
	public static final int EFFECT_CONTROL_1_FINE    = 44;
	public static final int EFFECT_CONTROL_2_FINE    = 45;
	public static final int HOLD_PEDAL               = 64;
	public static final int PORTAMENTO_ON_OFF        = 65;
	public static final int SUSTENUTO_PEDAL          = 66;
	public static final int SOFT_PEDAL               = 67;
	public static final int LEGATO_PEDAL             = 68;
	public static final int HOLD_2_PEDAL             = 69;
	public static final int SOUND_VARIATION          = 70;
	public static final int SOUND_TIMBRE             = 71;
	public static final int SOUND_RELEASE_TIME       = 72;
	public static final int SOUND_ATTACK_TIME        = 73;
	public static final int SOUND_BRIGHTNESS         = 74;
	public static final int SOUND_CONTROL_6          = 75;
	public static final int SOUND_CONTROL_7          = 76;
	public static final int SOUND_CONTROL_8          = 77;
	public static final int SOUND_CONTROL_9          = 78;
	public static final int SOUND_CONTROL_10         = 79;
	public static final int GENERAL_BUTTON_1         = 80;
	public static final int GENERAL_BUTTON_2         = 81;
	public static final int GENERAL_BUTTON_3         = 82;
	public static final int GENERAL_BUTTON_4         = 83;
	public static final int EFFECT_LEVEL             = 91;
	public static final int TREMULO_LEVEL            = 92;
	public static final int CHORUS_LEVEL             = 93;
	public static final int CELECTE_LEVEL            = 94;
	public static final int PHASER_LEVEL             = 95;
	public static final int DATA_BUTTON_INCREMENT    = 96;
	public static final int DATA_BUTTON_DECREMENT    = 97;
	public static final int NRPN_FINE                = 98;
	public static final int NRPN_COARSE              = 99;
	public static final int RPN_FINE                 = 100;
	public static final int RPN_COARSE               = 101;
				   
	/**
	 * These close the numbering at 127, so together with the block above and the undefined gaps in
	 * the table every 7-bit data value from 0 to 127 has a name.
	 */
	public static final int ALL_SOUNDS_OFF           = 120;
	public static final int ALL_CONTROLLERS_OFF      = 121;
	public static final int LOCAL_KEYBOARD_ON_OFF    = 122;
	public static final int ALL_NOTES_OFF       	 = 123;
	public static final int OMNI_MODE_OFF       	 = 124;
	public static final int OMNI_MODE_ON        	 = 125;
	public static final int MONO_OPERATION      	 = 126;
	public static final int POLY_OPERATION      	 = 127;

	/**
	 * One entry per controller number 0 to 127 in ascending order, so each entry's position equals
	 * its id; numbers without a constant get an "Undefined (n)" label. getControllerName searches
	 * by id rather than by position, so its results do not depend on this order, but callers that
	 * take the array from getControllers see it.
	 */
	private static NameId[] _controllers = {
		new NameId("Bank Select (coarse)"         , BANK_SELECT_COARSE,       true),
		new NameId("Modulation Wheel (coarse)"    , MOD_WHEEL_COARSE,         true),
		new NameId("Breath Controller (coarse)"   , BREATH_CONTROLLER_COARSE, true),
		new NameId("Undefined (3)"                ,                        3, true),
		new NameId("Foot Pedal (coarse)"          , FOOT_PEDAL_COARSE,        true),
		new NameId("Portament (coarse)"           , PORTAMENTO_TIME_COARSE,   true),
		new NameId("Data Entry (coarse)"          , DATA_ENTRY_COARSE,        true),
		new NameId("Volume (coarse)"              , VOLUME_COARSE,            true),
		new NameId("Balance (coarse)"             , BALANCE_COARSE,           true),
		new NameId("Undefined (9)"                ,                        9, true),
		new NameId("Pan (coarse)"                 , PAN_COARSE,               true),
		new NameId("Expression (coarse)"          , EXPRESSION_COARSE,        true),
		new NameId("Effect Control 1 (coarse)"    , EFFECT_CONTROL_1_COARSE,  true),
		new NameId("Effect Control 2 (coarse)"    , EFFECT_CONTROL_2_COARSE,  true),
		new NameId("Undefined (14)"               ,                       14, true),
		new NameId("Undefined (15)"               ,                       15, true),

		new NameId("General Purpose Slider 1"     , GENERAL_SLIDER_1,         true),
		new NameId("General Purpose Slider 2"     , GENERAL_SLIDER_2,         true),
		new NameId("General Purpose Slider 3"     , GENERAL_SLIDER_3,         true),
		new NameId("General Purpose Slider 4"     , GENERAL_SLIDER_4,         true),
		new NameId("Undefined (20)"               ,                       20, true),
		new NameId("Undefined (21)"               ,                       21, true),
		new NameId("Undefined (22)"               ,                       22, true),
		new NameId("Undefined (23)"               ,                       23, true),
		new NameId("Undefined (24)"               ,                       24, true),
		new NameId("Undefined (25)"               ,                       25, true),
		new NameId("Undefined (26)"               ,                       26, true),
		new NameId("Undefined (27)"               ,                       27, true),
		new NameId("Undefined (28)"               ,                       28, true),
		new NameId("Undefined (29)"               ,                       29, true),
		new NameId("Undefined (30)"               ,                       30, true),
		new NameId("Undefined (31)"               ,                       31, true),

		new NameId("Bank Select (fine)"           , BANK_SELECT_FINE,         true),
		new NameId("Modulation Wheel (fine)"      , MOD_WHEEL_FINE,           true),
		new NameId("Breath Controller (fine)"     , BREATH_CONTROLLER_FINE,   true),
		new NameId("Undefined (35)"               ,                       35, true),
		new NameId("Foot Pedal (fine)"            , FOOT_PEDAL_FINE,          true),
		new NameId("Portament (fine)"             , PORTAMENTO_TIME_FINE,     true),
		new NameId("Data Entry (fine)"            , DATA_ENTRY_FINE,          true),
		new NameId("Volume (fine)"                , VOLUME_FINE,              true),
		new NameId("Balance (fine)"               , BALANCE_FINE,             true),
		new NameId("Undefined (41)"               ,                       41, true),
		new NameId("Pan (fine)"                   , PAN_FINE,                 true),
		new NameId("Expression (fine)"            , EXPRESSION_FINE,          true),
		new NameId("Effect Control 1 (fine)"      , EFFECT_CONTROL_1_FINE,    true),
		new NameId("Effect Control 2 (fine)"      , EFFECT_CONTROL_2_FINE,    true),
		new NameId("Undefined (46)"               ,                       46, true),
		new NameId("Undefined (47)"               ,                       47, true),
		new NameId("Undefined (48)"               ,                       48, true),
		new NameId("Undefined (49)"               ,                       49, true),
		new NameId("Undefined (50)"               ,                       50, true),
		new NameId("Undefined (51)"               ,                       51, true),
		new NameId("Undefined (52)"               ,                       52, true),
		new NameId("Undefined (53)"               ,                       53, true),
		new NameId("Undefined (54)"               ,                       54, true),
		new NameId("Undefined (55)"               ,                       55, true),
		new NameId("Undefined (56)"               ,                       56, true),
		new NameId("Undefined (57)"               ,                       57, true),
		new NameId("Undefined (58)"               ,                       58, true),
		new NameId("Undefined (59)"               ,                       59, true),
		new NameId("Undefined (60)"               ,                       60, true),
		new NameId("Undefined (61)"               ,                       61, true),
		new NameId("Undefined (62)"               ,                       62, true),
		new NameId("Undefined (63)"               ,                       63, true),

		new NameId("Pedal Hold"                   , HOLD_PEDAL,               true),
		new NameId("Portamento (On/Off)"          , PORTAMENTO_ON_OFF,        true),
		new NameId("Sustenuto Pedal"              , SUSTENUTO_PEDAL,          true),
		new NameId("Pedal Soft"                   , SOFT_PEDAL,               true),
		new NameId("Pedal Legato"                 , LEGATO_PEDAL,             true),
		new NameId("Pedal Hold 2"                 , HOLD_2_PEDAL,             true),
		new NameId("Sound Variation"              , SOUND_VARIATION,          true),
		new NameId("Sound Timbre"                 , SOUND_TIMBRE,             true),
		new NameId("Sound Release Time"           , SOUND_RELEASE_TIME,       true),
		new NameId("Sound Attack Time"            , SOUND_ATTACK_TIME,        true),
		new NameId("Sound Brightness"             , SOUND_BRIGHTNESS,         true),
		new NameId("Sound Control 6"              , SOUND_CONTROL_6,          true),
		new NameId("Sound Control 7"              , SOUND_CONTROL_7,          true),
		new NameId("Sound Control 8"              , SOUND_CONTROL_8,          true),
		new NameId("Sound Control 9"              , SOUND_CONTROL_9,          true),
		new NameId("Sound Control 10"             , SOUND_CONTROL_10,         true),
		new NameId("General Purpose Button 1"     , GENERAL_BUTTON_1,         true),
		new NameId("General Purpose Button 2"     , GENERAL_BUTTON_2,         true),
		new NameId("General Purpose Button 3"     , GENERAL_BUTTON_3,         true),
		new NameId("General Purpose Button 4"     , GENERAL_BUTTON_4,         true),
		new NameId("Undefined (84)"               ,                       84, true),
		new NameId("Undefined (85)"               ,                       85, true),
		new NameId("Undefined (86)"               ,                       86, true),
		new NameId("Undefined (87)"               ,                       87, true),
		new NameId("Undefined (88)"               ,                       88, true),
		new NameId("Undefined (89)"               ,                       89, true),
		new NameId("Undefined (90)"               ,                       90, true),

		new NameId("Effect Level"                 , EFFECT_LEVEL,             true),
		new NameId("Tremulo Level"                , TREMULO_LEVEL,            true),
		new NameId("Chorus Level"                 , CHORUS_LEVEL,             true),
		new NameId("Celeste Level"                , CELECTE_LEVEL,            true),
		new NameId("Phaser Level"                 , PHASER_LEVEL,             true),
		new NameId("Data Button Increment"        , DATA_BUTTON_INCREMENT,    true),
		new NameId("Data Button Decrement"        , DATA_BUTTON_DECREMENT,    true),
		new NameId("Non-Registered Parameter Number (fine)"   , NRPN_FINE,    true),
		new NameId("Non-Registered Parameter Number (coarse)" , NRPN_COARSE,  true),
		new NameId("Registered Parameter Number (fine)"       , RPN_FINE,     true),
		new NameId("Registered Parameter Number (coarse)"     , RPN_COARSE,   true),
		new NameId("Undefined (102)"              , 102, true),
		new NameId("Undefined (103)"              , 103, true),
		new NameId("Undefined (104)"              , 104, true),
		new NameId("Undefined (105)"              , 105, true),
		new NameId("Undefined (106)"              , 106, true),
		new NameId("Undefined (107)"              , 107, true),
		new NameId("Undefined (108)"              , 108, true),
		new NameId("Undefined (109)"              , 109, true),
		new NameId("Undefined (110)"              , 110, true),
		new NameId("Undefined (111)"              , 111, true),
		new NameId("Undefined (112)"              , 112, true),
		new NameId("Undefined (113)"              , 113, true),
		new NameId("Undefined (114)"              , 114, true),
		new NameId("Undefined (115)"              , 115, true),
		new NameId("Undefined (116)"              , 116, true),
		new NameId("Undefined (117)"              , 117, true),
		new NameId("Undefined (118)"              , 118, true),
		new NameId("Undefined (119)"              , 119, true),

		new NameId("All Sounds Off"               , ALL_SOUNDS_OFF,           true),
		new NameId("All Controllers Off"          , ALL_CONTROLLERS_OFF,      true),
		new NameId("Local Keyboard (On/Off)"      , LOCAL_KEYBOARD_ON_OFF,    true),
		new NameId("All Notes Off"                , ALL_NOTES_OFF,            true),
		new NameId("Omni Mode Off"                , OMNI_MODE_OFF,            true),
		new NameId("Omni Mode On"                 , OMNI_MODE_ON,             true),
		new NameId("Mono Operation"               , MONO_OPERATION,           true),
		new NameId("Poly Operation"               , POLY_OPERATION,           true)
	};

	/**
	 * Status value with no ShortMessage constant; getStatusName gives it a label, and
	 * getDataString groups it with the statuses that carry no data.
	 */
	public static final int MIDI_TICK = 0xF9;

	/**
	 * Twelve pitch-class names starting at C; getNoteName indexes this with number % 12.
	 */
	private static final String[] _noteNames = {"C", "C#", "D", "D#", "E", "F",
		"F#", "G", "G#", "A", "A#", "B"};

	public ShortMessageUtils() {
	}

	/**
	 * Labels only the system statuses listed. Any other value, including a channel status such as
	 * 0x90, gets the default text with the number in decimal, e.g. "Unknow short message status:
	 * 144".
	 */
	public static String getStatusName(int status) {
		switch (status) {
			case ShortMessage.MIDI_TIME_CODE:
				return "MTC Quarter Frame"; //$NON-NLS-1$
			case ShortMessage.SONG_POSITION_POINTER:
				return "Song Position Pointer"; //$NON-NLS-1$
			case ShortMessage.SONG_SELECT:
				return "Song Select"; //$NON-NLS-1$
			case ShortMessage.TUNE_REQUEST:
				return "Tune Request"; //$NON-NLS-1$
			case ShortMessage.TIMING_CLOCK:
				return "MIDI Clock";//$NON-NLS-1$
			case ShortMessageUtils.MIDI_TICK:
				return "MIDI Tick";//$NON-NLS-1$
			case ShortMessage.START:
				return "MIDI Start";//$NON-NLS-1$
			case ShortMessage.CONTINUE:
				return "MIDI Continue";//$NON-NLS-1$
			case ShortMessage.STOP:
				return "MIDI Stop";//$NON-NLS-1$
			case ShortMessage.ACTIVE_SENSING:
				return "Active Sensing";//$NON-NLS-1$
			case ShortMessage.SYSTEM_RESET:
				return "System Reset";//$NON-NLS-1$
			default:
				return "Unknow short message status: " + status; //$NON-NLS-1$
		}
	}

	/**
	 * Expects the command with the channel bits removed, as ShortMessage.getCommand returns it: a
	 * note on for channel index 3 has status 0x93 but command 0x90, and passing 0x93 here yields
	 * the default text.
	 */
	public static String getCommandName(int command) {
		switch (command) {
			case ShortMessage.NOTE_ON:
				return "Note On"; //$NON-NLS-1$
			case ShortMessage.NOTE_OFF:
				return "Note Off"; //$NON-NLS-1$
			case ShortMessage.CONTROL_CHANGE:
				return "Control Change"; //$NON-NLS-1$
			case ShortMessage.PROGRAM_CHANGE:
				return "Program Change"; //$NON-NLS-1$
			case ShortMessage.PITCH_BEND:
				return "Pitch Bend"; //$NON-NLS-1$
			case ShortMessage.CHANNEL_PRESSURE:
				return "Channel Pressure"; //$NON-NLS-1$
			case ShortMessage.POLY_PRESSURE:
				return "Poly Pressure"; //$NON-NLS-1$
			default:
				return "Unknow short message command: " + command;
		}
	}

	/**
	 * Summarises a message's data bytes for display; the status alone picks between the channel
	 * branch and the system branch, and the text then mirrors whatever data the message holds.
	 */
	public static String getDataString(ShortMessage sm) {

		int status = sm.getStatus();
		// Statuses 0x80 to 0xEF are channel messages whose low nibble is the channel, so this
		// branch switches on getCommand; larger values are system statuses and are matched whole.
		if (status <= 0xEF) {
			
			switch (sm.getCommand()) {

				case ShortMessage.NOTE_OFF:
				case ShortMessage.NOTE_ON:
				case ShortMessage.POLY_PRESSURE:
					// Shows the note number padded to three digits, then its name, then data byte
					// 2. Example: data 60 and 100 give "060 - C5, 100".
					return String.format("%03d - %s, %s",
						sm.getData1(), getNoteName(sm), sm.getData2());

				case ShortMessage.CONTROL_CHANGE:
					// Shows the controller number, its name from the table, then the value.
					// Example: data 7 and 100 give "007 - Volume (coarse), 100".
					return String.format("%03d - %s, %s",
						sm.getData1(), getControllerName(sm), sm.getData2());

				case ShortMessage.PROGRAM_CHANGE:
					// The displayed number is one-based, but the name lookup uses the raw
					// zero-based value: data 0 gives "001 - " followed by the name MidiUtils
					// returns for 0.
					return String.format("%03d - %s",
						sm.getData1() + 1, MidiUtils.getInstrumentName(sm.getData1()));

				case ShortMessage.PITCH_BEND:
					// Data byte 1 is the low 7 bits and data byte 2 the high 7 bits; data 0 and 64
					// give 64 << 7 = 8192.
					return Integer.toString(combine7Bytes((byte) sm.getData1(), (byte) sm.getData2()));

				case ShortMessage.CHANNEL_PRESSURE:
					// Channel pressure carries one data byte, shown as a plain number.
					return Integer.toString(sm.getData1());
					
				default:
					return "Unknow voice message type: " + sm.getCommand();
			}
		} else {
			
			switch (status) {

				case ShortMessage.SONG_POSITION_POINTER:
					// Uses the same 14-bit join as pitch bend, with the LSB in data byte 1; data
					// 127 and 127 give 16383.
					return Integer.toString(combine7Bytes((byte) sm.getData1(), (byte) sm.getData2()));

				case ShortMessage.MIDI_TIME_CODE:
				case ShortMessage.SONG_SELECT:
					// Both carry a single data byte, printed as is.
					return Integer.toString(sm.getData1());

				case ShortMessage.TIMING_CLOCK:
				case ShortMessage.START:
				case ShortMessage.CONTINUE:
				case ShortMessage.STOP:
				case ShortMessage.ACTIVE_SENSING:
				case ShortMessage.SYSTEM_RESET:
				case ShortMessageUtils.MIDI_TICK:
				case ShortMessage.TUNE_REQUEST:
					// Statuses without data bytes give an empty string rather than the unknown
					// text, so callers can tell them apart from unlisted statuses.
					return "";
					
				default:
					// Reached for system statuses not listed above, such as 0xF4, shown as 244.
					return "Unknow short message status: " + status;
			}
		}
	}

	public static String getNoteName(ShortMessage msg) {
		return getNoteName(msg.getData1());
	}

	/**
	 * The pitch class comes from number % 12 and the octave digit from number / 12, with note 0 as
	 * "C0": 61 gives index 1, "C#", and octave 5, so "C#5"; 127 gives "G10". A negative number
	 * gives a negative remainder, so the array access throws ArrayIndexOutOfBoundsException.
	 */
	public static String getNoteName(int number) {
		int offset = number % 12;
		int level  = number / 12;
		return _noteNames[offset] + level;
	}

	public static String getControllerName(ShortMessage msg) {
		// The assert is checked only when assertions are enabled; otherwise data byte 1 of any
		// message is looked up as a controller number.
		assert msg.getCommand() == ShortMessage.CONTROL_CHANGE;
		return getControllerName(msg.getData1());
	}

	/**
	 * Scans linearly by id and returns the first match. Because the table covers 0 to 127, every
	 * 7-bit value finds a name, and only values outside that range reach the fallback, e.g. 128
	 * gives "Unknown controller: 128".
	 */
	public static String getControllerName(int controller) {
		
		for (int i=0; i<_controllers.length; i++) {
			if (_controllers[i].getId() == controller) {
				return _controllers[i].getName();
			}
		}
		return "Unknown controller: " + controller; //$NON-NLS-1$
	}
	
	/**
	 * Returns the shared table itself, so replacing an element changes the names that every later
	 * lookup returns.
	 */
	public static NameId[] getControllers() {
		return _controllers;
	}

	/**
	 * Shares the array the same way getControllers does: the caller gets the very array
	 * getNoteName reads.
	 */
	public static String[] getNoteNames() {
		return _noteNames;
	}

	/**
	 * Builds the value as (msb << 7) | lsb. Both bytes are expected in 0 to 127: a byte is
	 * sign-extended when widened to int, so a negative argument sets high bits and makes the
	 * result negative. Example: lsb 0x7F and msb 0x7F give 127 << 7 = 16256, then OR 127 gives
	 * 16383.
	 */
	public static int combine7Bytes(byte lsb, byte msb) {
		int _14bit = msb;
		_14bit <<= 7;
		_14bit |= lsb;
		return _14bit;
	}
	
	/**
	 * Reverses combine7Bytes: index 0 holds bits 0 to 6 and index 1 holds bits 7 to 13, and higher
	 * bits are dropped. Example: 8192 gives 8192 & 0x7F = 0 and (8192 & 0x3F80) >> 7 = 64, so [0,
	 * 64]; 16384 gives [0, 0].
	 */
	public static int[] split7Bytes(int value) {
		
		int[] ints = new int[2];
		
		ints[0] = value & 0x7F;
		ints[1] = value & 0x3F80;
		ints[1] >>= 7;

		return ints;
	}

}
