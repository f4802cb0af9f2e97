package com.torralia.midi;

import java.nio.ByteBuffer;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;

/**
 * Set Tempo meta message (type 0x51), whose data is microseconds per quarter note in 3 big-endian
 * bytes.
 */
public class TempoMessage extends MetaMessage {

	public static final int MIN_TEMPO_BPM = 10;
	public static final int MAX_TEMPO_BPM = 500;

	public TempoMessage() {
		
		try {
			// 120 BPM is stored as 500000 microseconds per quarter note.
			setTempoBPM(120);
		} catch (InvalidMidiDataException ex) {}
	}
	
	public TempoMessage(MetaMessage mm) {

		assert mm.getType() == 0x51;

		try {
			setMessage(mm.getType(), mm.getData(), mm.getData().length);
		} catch (InvalidMidiDataException ex) {
			ex.printStackTrace();
		}
	}

	public int getTempoBPM() {

		byte[] data = getData();

		int b1 = data[0] & 0xff;
		int b2 = data[1] & 0xff;
		int b3 = data[2] & 0xff;

		int mm = 0;
		mm |= (b1 << 16);
		mm |= (b2 << 8);
		mm |= b3;

		// Converts microseconds per quarter note to BPM with integer division. Example: 500000
		// gives 120. A value of 0 throws ArithmeticException.
		int tempoBPM = 60000000 / mm;
		
		return tempoBPM;
	}
	
	public void setTempoBPM(int tempoBPM) throws InvalidMidiDataException {

		// Tempo 0 throws ArithmeticException. 60000000 / 10 = 6000000 still fits in 3 bytes, so
		// bytes[0] is always 0 for tempos of 4 BPM and above.
		byte[] bytes = ByteBuffer.allocate(4).putInt(60000000 / tempoBPM).array(); 

		// Just use the lowest 3 bytes
		byte[] data = new byte[3];
		data[0] = bytes[1];
		data[1] = bytes[2];
		data[2] = bytes[3];

		setMessage(0x51, data, data.length);
	}

	@Override
	public String toString() {
		return Integer.toString( getTempoBPM() );
	}
}
