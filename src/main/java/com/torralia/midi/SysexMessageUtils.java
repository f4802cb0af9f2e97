/*
 * Builds a fixed-layout SysexMessage whose bytes at positions 5 and 6 carry a master volume from 0
 * to 16383.
 */
package com.torralia.midi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.SysexMessage;

public class SysexMessageUtils {

	public static final int MAX_MASTER_VOLUME = 16383;

	public SysexMessageUtils() {
	}

	public static SysexMessage getMasterVolumeMessage(int volume) {

		assert volume >= 0 && volume <= MAX_MASTER_VOLUME;
		
		byte[] data = new byte[] {
			(byte)0xf0, (byte)0x7f, (byte)0x7f, (byte)0x04, (byte)0x01, (byte) 0x7f,  (byte) 0x3f, (byte)0xf7 };

		// Volume is sent as two 7-bit data bytes, LSB first
		data[5] = (byte)( volume         & 0x7f );
		// Example: 8192 gives data[5] = 0 and data[6] = 64.
		data[6] = (byte)((volume >> 7  ) & 0x7f );

		SysexMessage msg = new SysexMessage();
		try {
			msg.setMessage(data, data.length);
			return msg;
			
		} catch (InvalidMidiDataException ex) {}
		
		// Returns null only if setMessage rejects the array.
		return null;
	}
}
