package com.torralia.midi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;

/**
 * Time Signature meta message (type 0x58). Its data is the numerator, the log2 of the denominator,
 * MIDI clocks per metronome click, and 32nd notes per quarter note.
 */
public class TimeSignatureMessage extends MetaMessage {

	public TimeSignatureMessage() {

		try {
			setTimeSignature(4, 4);
		} catch (InvalidMidiDataException ex) {}
	}
	
	public TimeSignatureMessage(MetaMessage mm) {

		assert mm.getType() == MetaMessageUtils.TIME_SIGNATURE;

		try {
			setMessage(mm.getType(), mm.getData(), mm.getData().length);
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
		}
	}

	public void setTimeSignature(String timeSignature) throws InvalidMidiDataException {

		// Expects "num/den", for example "3/4". Non-numeric parts throw NumberFormatException, not
		// InvalidMidiDataException.
		String[] ts = timeSignature.split("/");
		if (ts.length != 2)
			throw new InvalidMidiDataException("Invalid time signature");

		int num = Integer.parseInt(ts[0]);
		int den = Integer.parseInt(ts[1]);

		setTimeSignature(num, den);
	}

	public void setTimeSignature(int num, int den) throws InvalidMidiDataException {

		// Numerators below 1 are rejected.
		if (num < 1)
			throw new InvalidMidiDataException("Invalid numerator: " + num);

		if (den != 1 && den != 2 && den !=  4 && den != 8 && den != 16 && den != 32)
			throw new InvalidMidiDataException("Invalid denominator: " + den);
	
		byte[] data = new byte[4];
		data[0] = (byte) num; // numerator
		// A denominator of 1 is accepted but matches no branch, so data[1] keeps its default of 0
		// (2^0 = 1).
		if (den == 2)
			data[1] = (byte)1; // denominator, as powers of 2
		else if (den == 4)
			data[1] = (byte)2; // denominator, as powers of 2
		else if (den == 8)
			data[1] = (byte)3; // denominator, as powers of 2
		else if (den == 16)
			data[1] = (byte)4; // denominator, as powers of 2
		else if (den == 32)
			data[1] = (byte)5; // denominator, as powers of 2

		data[2] = 24; // metronome: number of midi ticks in a beat
		data[3] = 8;  // number of 32nd notes in a 24-MIDI-clock quarter note
 
		setMessage(MetaMessageUtils.TIME_SIGNATURE, data, data.length);
	}

	public int getNumerator() {
		return getData()[0];
	}

	/**
	 * A stored exponent above 5 returns 0 here.
	 */
	public int getDenominator() {
		
		int denominator = 0;
		if (getData()[1] == 0)
			denominator = 1;
		else if (getData()[1] == 1)
			denominator = 2;
		else if (getData()[1] == 2)
			denominator = 4;
		else if (getData()[1] == 3)
			denominator = 8;
		else if (getData()[1] == 4)
			denominator = 16;
		else if (getData()[1] == 5)
			denominator = 32;

		return denominator;
	}
	
	@Override
	public String toString() {
		return getNumerator() + "/" + getDenominator();
	}
}
