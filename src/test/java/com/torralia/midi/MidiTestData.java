package com.torralia.midi;

import java.io.File;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Small songs made for the tests, at 480 ticks per quarter note.
 */
public final class MidiTestData {

	/**
	 * A quarter note is 480 ticks, so one measure of 3/4 is 1440.
	 */
	public static final int PPQ = 480;

	private MidiTestData() {
	}

	/**
	 * A type 1 song: track 0 holds tempo 100, 3/4, G major and two markers; track 1 "Piano" plays
	 * two notes on channel 0; track 2 "Bass" one note on channel 1. It lasts 4 measures of 3/4.
	 */
	public static Sequence song() throws InvalidMidiDataException {
		Sequence seq = new Sequence(Sequence.PPQ, PPQ);
		Track t0 = seq.createTrack();
		t0.add(new MidiEvent(new TempoMessage(100), 0));
		TimeSignatureMessage ts = new TimeSignatureMessage();
		ts.setTimeSignature(3, 4);
		t0.add(new MidiEvent(ts, 0));
		KeySignatureMessage ks = new KeySignatureMessage();
		ks.setKeySignature(1, true);
		t0.add(new MidiEvent(ks, 0));
		t0.add(new MidiEvent(meta(MetaMessageUtils.MARKER_TEXT, "Intro"), 0));
		// 1440 is the start of the second measure.
		t0.add(new MidiEvent(meta(MetaMessageUtils.MARKER_TEXT, "Verse"), 1440));
		// The end-of-track event at 5760 = 4 × 1440 gives the song its 4 measures of 3/4.
		t0.add(new MidiEvent(meta(MetaMessageUtils.END_OF_TRACK, ""), 5760));

		Track t1 = seq.createTrack();
		t1.add(new MidiEvent(meta(MetaMessageUtils.TRACK_NAME, "Piano"), 0));
		// Program 0 on channel 0; the bass track below uses program 32 on channel 1.
		t1.add(new MidiEvent(shortMsg(ShortMessage.PROGRAM_CHANGE, 0, 0, 0), 0));
		note(t1, 0, 60, 0, 480);
		note(t1, 0, 64, 480, 960);

		Track t2 = seq.createTrack();
		t2.add(new MidiEvent(meta(MetaMessageUtils.TRACK_NAME, "Bass"), 0));
		t2.add(new MidiEvent(shortMsg(ShortMessage.PROGRAM_CHANGE, 1, 32, 0), 0));
		// The bass note fills the whole second measure, 1440 to 2880.
		note(t2, 1, 40, 1440, 2880);
		return seq;
	}

	/**
	 * The song with the lyrics "Hel", "lo/" and a carriage return, "you" on the piano track.
	 */
	public static Sequence songWithLyrics() throws InvalidMidiDataException {
		Sequence seq = song();
		// Track.add keeps events in tick order, so the lyrics fall among the existing events by
		// tick.
		seq.getTracks()[1].add(new MidiEvent(meta(MetaMessageUtils.LYRIC_TEXT, "Hel"), 0));
		seq.getTracks()[1].add(new MidiEvent(meta(MetaMessageUtils.LYRIC_TEXT, "lo/\r"), 480));
		seq.getTracks()[1].add(new MidiEvent(meta(MetaMessageUtils.LYRIC_TEXT, "you"), 960));
		return seq;
	}

	/**
	 * One track holding the song's meta events and notes on channels 1, 0 and 9, in that order.
	 */
	public static Sequence multiChannel() throws InvalidMidiDataException {
		Sequence seq = new Sequence(Sequence.PPQ, PPQ);
		Track t0 = seq.createTrack();
		t0.add(new MidiEvent(new TempoMessage(90), 0));
		t0.add(new MidiEvent(new TimeSignatureMessage(), 0));
		t0.add(new MidiEvent(meta(MetaMessageUtils.LYRIC_TEXT, "la"), 0));
		note(t0, 1, 50, 0, 480);
		note(t0, 0, 60, 0, 480);
		// Channel 9 is the General MIDI percussion channel.
		note(t0, 9, 36, 480, 960);
		return seq;
	}

	public static File write(Sequence seq, int type, File file) throws Exception {
		MidiSystem.write(seq, type, file);
		return file;
	}

	public static MetaMessage meta(int type, String text) throws InvalidMidiDataException {
		MetaMessage mm = new MetaMessage();
		// The length is the byte count in the platform-default encoding, not the character count.
		mm.setMessage(type, text.getBytes(), text.getBytes().length);
		return mm;
	}

	public static ShortMessage shortMsg(int command, int channel, int data1, int data2) throws InvalidMidiDataException {
		ShortMessage sm = new ShortMessage();
		sm.setMessage(command, channel, data1, data2);
		return sm;
	}

	public static void note(Track track, int channel, int number, long start, long end) throws InvalidMidiDataException {
		track.add(new MidiEvent(shortMsg(ShortMessage.NOTE_ON, channel, number, 100), start));
		track.add(new MidiEvent(shortMsg(ShortMessage.NOTE_OFF, channel, number, 0), end));
	}

	/** The events of a track as "tick:status:data" text, for comparing tracks. */
	public static String describe(Track track) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < track.size(); i++) {
			MidiMessage msg = track.get(i).getMessage();
			buf.append(track.get(i).getTick()).append(':').append(MidiUtils.bytesToString(msg.getMessage())).append(' ');
		}
		// trim drops the trailing space after the last event.
		return buf.toString().trim();
	}
}
