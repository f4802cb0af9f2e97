package com.torralia.midi;

import java.nio.ByteBuffer;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;

/**
 * Wrapper class for MIDI Tempo Message.
 * <p>
 * Meta event status byte: 0xff<br>
 * Data byte 1: 0x51<br>
 * Data byte 2: 0x03<br>
 * Length of tempo (24 bits)<br>
 */
public class TempoMessage extends MetaMessage {
    /**
     * These bounds are not enforced here; setTempoBPM accepts any nonzero bpm.
     */
    public static final int MIN_TEMPO_BPM = 10;
	public static final int MAX_TEMPO_BPM = 500;
	
	/**
	 * Defaults to 120 bpm, which stores 500000 microseconds per quarter note.
	 */
	public TempoMessage() {
        try {
            setTempoBPM(120);
        } catch (InvalidMidiDataException e) {
            // Nothing to do
        }
    }
	
    /**
     * Constructor for TempoMessage.
     * @param bpm
     * The new tempo value.
     */
    public TempoMessage(int bpm) {
        try {
            setTempoBPM(bpm);
        } catch (InvalidMidiDataException e) {
            // Nothing to do
        }
    }
	
    /**
     * Constructor for TempoMessage.
     * @param mm
     * the 3 byte meta message with tempo data.
     */
    public TempoMessage(MetaMessage mm) {
        // Only checked when assertions are enabled; otherwise any meta type is copied as is.
        assert mm.getType() == MetaMessageUtils.TEMPO;

        try {
            setMessage(mm.getType(), mm.getData(), mm.getData().length);
        } catch (InvalidMidiDataException ex) {
            ex.printStackTrace();
        }
    }
	
    /**
     * Convenience method for getting tempo in BPM (beats per minute).
     * 
     * @return the tempo
     */
    public int getTempoBPM() {
        byte[] data = getData();
        int b1 = data[0] & 0xff;
        int b2 = data[1] & 0xff;
        int b3 = data[2] & 0xff;
        // The three data bytes form a big-endian 24-bit count, e.g. 0x07 0xA1 0x20 is 500000.
        int mspq = (b1 << 16) | (b2 << 8) | b3; // microseconds per quarter note

        // Integer division truncates, so a stored 500001 reads back as 119 bpm, not 120.
        return 60000000 / mspq;
    }

    /**
     * Convenience method for setting tempo.
     * 
     * @param bpm
     *            the new tempo in bpm.
     * @throws InvalidMidiDataException 
     */
    public void setTempoBPM(int bpm) throws InvalidMidiDataException {
        // bpm of 0 throws ArithmeticException here; 120 bpm gives 60000000 / 120 = 500000.
        final int mspq = 60000000 / bpm;
        final byte[] bytes = ByteBuffer.allocate(4).putInt(mspq).array();
        final byte[] data = new byte[3];
        // Keeps the low three bytes of the big-endian int; the top byte is dropped, so values
        // above 0xFFFFFF, which happens below about 4 bpm, wrap.
        data[0] = bytes[1];
        data[1] = bytes[2];
        data[2] = bytes[3];
        setMessage(MetaMessageUtils.TEMPO, data, data.length);
    }

    @Override
    public String toString() {
        return Integer.toString(getTempoBPM());
    }
}
