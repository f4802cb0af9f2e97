/*
 * Sorts MIDI messages into five categories by their class and status byte, and turns them into
 * names and hex text with help from MetaMessageUtils and ShortMessageUtils. It also maps General
 * MIDI program numbers to instrument names and back. Each sequence helper builds a new Sequence
 * with the source's division type and sends every kept track through copyEvents. copyEvents clones
 * each message and rescales its tick only when the resolutions differ. Track edits such as add,
 * copy, swap, split and per-channel split work by choosing which source tracks go into which new
 * tracks, and in which order.
 */
package com.torralia.midi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

/**
 * Helpers for MIDI messages and whole sequences. The sequence transforms always build a new
 * Sequence of cloned messages and leave their argument unchanged.
 */
public final class MidiUtils {

	/**
	 * The codes start at 1 so that code minus one indexes CATEGORY_NAMES; changing the order of
	 * either breaks getCategoryName and getTypeName.
	 */
	public static final int CATEGORY_META = 1;
	public static final int CATEGORY_VOICE = 2;
	public static final int CATEGORY_SYSEX = 3;
	public static final int CATEGORY_SYSTEM_COMMON = 4;
	public static final int CATEGORY_SYSTEM_REAL_TIME = 5;

	/**
	 * Indexed by category code minus one, so CATEGORY_SYSEX (3) gives "System Exclusive".
	 */
	private static final String[] CATEGORY_NAMES = {"Meta", "Voice", "System Exclusive", "System Common", "System Real Time"};

	/**
	 * The General MIDI level 1 instruments, in program order.
	 */
	private static final String[] INSTRUMENT_NAMES = {
		"Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
		"Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet",
		"Celesta", "Glockenspiel", "Music Box", "Vibraphone",
		"Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
		"Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ",
		"Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
		"Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
		"Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar", "Guitar Harmonics",
		"Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
		"Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
		"Violin", "Viola", "Cello", "Contrabass",
		"Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
		"String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
		"Choir Aahs", "Voice Oohs", "Synth Voice", "Orchestra Hit",
		"Trumpet", "Trombone", "Tuba", "Muted Trumpet",
		"French Horn", "Brass Section", "Synth Brass 1", "Synth Brass 2",
		"Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax",
		"Oboe", "English Horn", "Bassoon", "Clarinet",
		"Piccolo", "Flute", "Recorder", "Pan Flute",
		"Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
		"Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
		"Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
		"Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
		"Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
		"FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
		"FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
		"Sitar", "Banjo", "Shamisen", "Koto",
		"Kalimba", "Bagpipe", "Fiddle", "Shanai",
		"Tinkle Bell", "Agogo", "Steel Drums", "Woodblock",
		"Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
		"Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet",
		"Telephone Ring", "Helicopter", "Applause", "Gunshot"
	};

	/**
	 * Only static members, so no instance is ever made.
	 */
	private MidiUtils() {
	}

	// Messages ---------------------------------------------------------------

	/**
	 * 1 meta, 2 channel voice, 3 system exclusive, 4 system common, 5 system real time.
	 */
	public static int getCategory(MidiMessage msg) {
		// Meta messages are tested first because a javax.sound.midi MetaMessage has status 0xFF,
		// which the status ranges below would count as system real time.
		if (msg instanceof MetaMessage) {
			return CATEGORY_META;
		}
		// Sysex status is 0xF0 or 0xF7, which would otherwise land in the system common range.
		if (msg instanceof SysexMessage) {
			return CATEGORY_SYSEX;
		}
		int status = msg.getStatus();
		// Statuses 0x80 to 0xEF carry a command in the high nibble and a channel in the low one;
		// for example, 0x93 is a note on for channel 3, counted from 0.
		if (status < 0xF0) {
			return CATEGORY_VOICE;
		}
		// 0xF0 to 0xF7 are system common and 0xF8 to 0xFF are real time, so 0xF2 gives 4 and 0xFA
		// gives 5.
		return status < 0xF8 ? CATEGORY_SYSTEM_COMMON : CATEGORY_SYSTEM_REAL_TIME;
	}

	public static String getCategoryName(MidiMessage msg) {
		// getCategory only returns 1 to 5, so the index stays within 0 to 4.
		return CATEGORY_NAMES[getCategory(msg) - 1];
	}

	public static String getTypeName(MidiMessage msg) {
		switch (getCategory(msg)) {
		case CATEGORY_META:
			// The cast holds because getCategory returns CATEGORY_META only for a MetaMessage.
			return MetaMessageUtils.getTypeName(((MetaMessage) msg).getType());
		case CATEGORY_SYSEX:
			// Sysex has no subtype here, so the category name is used as the type name.
			return CATEGORY_NAMES[CATEGORY_SYSEX - 1];
		case CATEGORY_VOICE:
			// Named by command, which is the status with its channel bits cleared, so a note on
			// reads the same on all 16 channels.
			return ShortMessageUtils.getCommandName(((ShortMessage) msg).getCommand());
		default:
			// System common and real time messages have no channel bits, so the full status picks
			// the name.
			return ShortMessageUtils.getStatusName(msg.getStatus());
		}
	}

	public static String getDataString(MidiMessage msg) {
		if (msg instanceof MetaMessage) {
			return MetaMessageUtils.getDataString((MetaMessage) msg);
		}
		if (msg instanceof SysexMessage) {
			return bytesToString(((SysexMessage) msg).getData());
		}
		// Every message that is neither meta nor sysex must be a ShortMessage for this cast.
		return ShortMessageUtils.getDataString((ShortMessage) msg);
	}

	/**
	 * Reads the bytes as one unsigned big-endian number.
	 */
	public static int bytesToInteger(byte[] data) {
		// An empty array gives 0. For example, {0x07, 0xA1, 0x20} gives 0x07A120 = 500000. Bytes
		// before the last four are shifted out of the int, and four bytes with the top bit set
		// give a negative result.
		int value = 0;
		for (byte b : data) {
			// The mask undoes sign extension; without it the byte 0xA1 (-95) would OR ones into
			// all the upper bits.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * Upper-case hex pairs separated by spaces, e.g. "F0 7E 7F".
	 */
	public static String bytesToString(byte[] data) {
		// An empty array gives an empty string.
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// A space goes only between pairs, never at the start or end.
			if (buf.length() > 0) {
				buf.append(' ');
			}
			// Masking makes a negative byte such as -16 print as "F0".
			buf.append(String.format("%02X", b & 0xFF));
		}
		return buf.toString();
	}

	/**
	 * Seconds as "m:ss", e.g. 75 gives "1:15".
	 */
	public static String durationToString(int seconds) {
		// Minutes are not capped, so 3600 gives "60:00"; the format expects a non-negative count.
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean inRange(int value, int min, int max) {
		return value >= min && value <= max;
	}

	public static String[] getInstrumentNames() {
		// A copy of the array is returned, so callers cannot reorder the lookup table.
		return INSTRUMENT_NAMES.clone();
	}

	public static String getInstrumentName(int program) {
		// Programs are 0-based, 0 to 127, matching the 128 table entries; 128 gives "Unknown
		// (128)".
		if (!inRange(program, 0, 127)) {
			return "Unknown (" + program + ")";
		}
		return INSTRUMENT_NAMES[program];
	}

	public static int getInstrumentPatch(String name) {
		// Case-sensitive exact match that returns the first index, or -1; for 0 to 127 it reverses
		// getInstrumentName.
		for (int i = 0; i < INSTRUMENT_NAMES.length; i++) {
			if (INSTRUMENT_NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	// Sequences ---------------------------------------------------------------

	public static Sequence cloneSequence(Sequence seq) throws InvalidMidiDataException {
		// The same resolution on both sides makes copyEvents keep every tick as it is.
		return cloneSequence(seq, seq.getResolution());
	}

	/**
	 * A deep copy at another resolution: every tick is rescaled to the new PPQ.
	 */
	public static Sequence cloneSequence(Sequence seq, int newPPQ) throws InvalidMidiDataException {
		// The division type is kept and only the resolution changes; every tick is scaled by
		// newPPQ / old resolution.
		Sequence newSeq = new Sequence(seq.getDivisionType(), newPPQ);
		for (Track track : seq.getTracks()) {
			copyEvents(track, newSeq.createTrack(), seq.getResolution(), newPPQ);
		}
		return newSeq;
	}

	/**
	 * Splits every track that holds more than one channel: its other events stay in one track,
	 * followed by one track per channel, in ascending channel order.
	 */
	public static Sequence trackify(Sequence seq) throws InvalidMidiDataException {
		// The resolution is unchanged, so every copy below passes 1, 1 and keeps ticks as they
		// are.
		Sequence newSeq = new Sequence(seq.getDivisionType(), seq.getResolution());
		for (Track track : seq.getTracks()) {
			ArrayList<Integer> channels = getChannels(track);
			// A track with zero or one channel is copied whole, with its own end-of-track event.
			if (channels.size() <= 1) {
				copyEvents(track, newSeq.createTrack(), 1, 1);
				continue;
			}
			// Sorting makes the channel tracks come in ascending channel order; the others track
			// is created first, so it comes before them.
			channels.sort(null);
			Track others = newSeq.createTrack();
			// Indexed by channel 0 to 15. Only the slots of channels found in this track are
			// filled, and getChannels scanned this same track, so every channel message finds its
			// slot.
			Track[] channelTracks = new Track[16];
			for (int channel : channels) {
				channelTracks[channel] = newSeq.createTrack();
			}
			for (int i = 0; i < track.size(); i++) {
				MidiEvent event = track.get(i);
				MidiMessage msg = event.getMessage();
				// Skipped so that each split track keeps only the end-of-track event that
				// createTrack gives it.
				if (MetaMessageUtils.isEndOfTrack(msg)) {
					continue;
				}
				// Channel voice messages go to their channel's track; meta, sysex and system
				// messages go to others.
				Track target = isChannelMessage(msg) ? channelTracks[((ShortMessage) msg).getChannel()] : others;
				target.add(new MidiEvent((MidiMessage) msg.clone(), event.getTick()));
			}
		}
		return newSeq;
	}

	/**
	 * All events of all tracks in one track, in tick order, at the new resolution.
	 */
	public static Sequence singleTrackify(Sequence seq, int newPPQ) throws InvalidMidiDataException {
		Sequence newSeq = new Sequence(seq.getDivisionType(), newPPQ);
		// Track.add places events by tick, so events from all tracks interleave in time order in
		// the one target.
		Track target = newSeq.createTrack();
		for (Track track : seq.getTracks()) {
			copyEvents(track, target, seq.getResolution(), newPPQ);
		}
		return newSeq;
	}

	/**
	 * Writes the sequence as a MIDI file of the given type; a type 0 file gets all tracks merged
	 * into one.
	 */
	public static void saveSequence(Sequence seq, int type, File file) throws InvalidMidiDataException, IOException {
		// Type 0 holds one track, so a multi-track sequence is merged first at its own resolution;
		// only the local variable is reassigned, and the caller's sequence stays as it was.
		if (type == 0 && seq.getTracks().length > 1) {
			seq = singleTrackify(seq, seq.getResolution());
		}
		MidiSystem.write(seq, type, file);
	}

	/**
	 * A copy of the sequence with a new track at exactly the index, holding a program change.
	 */
	public static Sequence addTrack(Sequence seq, int index, int channel, int program) throws InvalidMidiDataException {
		Sequence newSeq = new Sequence(seq.getDivisionType(), seq.getResolution());
		Track[] tracks = seq.getTracks();
		// The loop runs one step past the last track so that index == tracks.length appends at the
		// end. For example, with 3 tracks and index 1 the order is old 0, new, old 1, old 2; an
		// index outside 0 to length adds no track.
		for (int i = 0; i <= tracks.length; i++) {
			if (i == index) {
				ShortMessage sm = new ShortMessage();
				// The channel must be 0 to 15 and the program 0 to 127, or setMessage throws
				// InvalidMidiDataException.
				sm.setMessage(ShortMessage.PROGRAM_CHANGE, channel, program, 0);
				// At tick 0, so the instrument is set before any note in that track.
				newSeq.createTrack().add(new MidiEvent(sm, 0));
			}
			if (i < tracks.length) {
				copyEvents(tracks[i], newSeq.createTrack(), 1, 1);
			}
		}
		return newSeq;
	}

	/**
	 * A copy of the sequence with track idx copied again right after it.
	 */
	public static Sequence copyTrack(Sequence seq, int idx) throws InvalidMidiDataException {
		Sequence newSeq = new Sequence(seq.getDivisionType(), seq.getResolution());
		Track[] tracks = seq.getTracks();
		for (int i = 0; i < tracks.length; i++) {
			copyEvents(tracks[i], newSeq.createTrack(), 1, 1);
			// With 3 tracks and idx 1 the new order is 0, 1, 1, 2; an idx that matches no track
			// gives a plain copy.
			if (i == idx) {
				copyEvents(tracks[i], newSeq.createTrack(), 1, 1);
			}
		}
		return newSeq;
	}

	public static Sequence swapTracks(Sequence seq, int a, int b) throws InvalidMidiDataException {
		Sequence newSeq = new Sequence(seq.getDivisionType(), seq.getResolution());
		Track[] tracks = seq.getTracks();
		for (int i = 0; i < tracks.length; i++) {
			// For example, with 3 tracks, a = 0 and b = 2, the new order is 2, 1, 0.
			int source = (i == a) ? b : (i == b) ? a : i;
			copyEvents(tracks[source], newSeq.createTrack(), 1, 1);
		}
		return newSeq;
	}

	/**
	 * A sequence of one track of the song: track 0's tempo, time and key signatures, then the
	 * track itself; as two tracks for a type 1 file, as one for type 0.
	 */
	public static Sequence splitTrack(Sequence seq, int idx, int fileType) throws InvalidMidiDataException {
		Sequence newSeq = new Sequence(seq.getDivisionType(), seq.getResolution());
		Track first = newSeq.createTrack();
		// For idx 0 the chosen track is track 0 itself, so its meta events are not copied twice.
		if (idx != 0) {
			Track track0 = seq.getTracks()[0];
			for (int i = 0; i < track0.size(); i++) {
				MidiEvent event = track0.get(i);
				MidiMessage msg = event.getMessage();
				if (msg instanceof MetaMessage) {
					int type = ((MetaMessage) msg).getType();
					// Only these three meta types go along; other meta events in track 0, such as
					// track names, stay behind.
					if (type == MetaMessageUtils.TEMPO || type == MetaMessageUtils.TIME_SIGNATURE
							|| type == MetaMessageUtils.KEY_SIGNATURE) {
						first.add(new MidiEvent((MidiMessage) msg.clone(), event.getTick()));
					}
				}
			}
		}
		// For idx 3 and type 1, the first track holds track 0's tempo and signatures and a second
		// track holds track 3. For type 0 or idx 0, everything shares the first track.
		Track target = (fileType == 0 || idx == 0) ? first : newSeq.createTrack();
		copyEvents(seq.getTracks()[idx], target, 1, 1);
		return newSeq;
	}

	// Helpers -----------------------------------------------------------------

	private static void copyEvents(Track from, Track to, int oldPPQ, int newPPQ) {
		// Example: tick 480 at PPQ 480 becomes 960 at PPQ 960; tick 1 at 960 becomes round(0.5) =
		// 1 at 480. Lowering the resolution can merge neighbouring ticks.
		for (int i = 0; i < from.size(); i++) {
			MidiEvent event = from.get(i);
			long tick = event.getTick();
			// Equal resolutions skip the double arithmetic, so ticks stay exact.
			if (oldPPQ != newPPQ) {
				tick = Math.round((double) tick * newPPQ / oldPPQ);
			}
			// Each message is cloned, so the new sequence shares no message objects with the
			// source and edits to one do not reach the other.
			to.add(new MidiEvent((MidiMessage) event.getMessage().clone(), tick));
		}
	}

	private static boolean isChannelMessage(MidiMessage msg) {
		// Among ShortMessages, a status below 0xF0 means a channel voice message.
		return msg instanceof ShortMessage && msg.getStatus() < 0xF0;
	}

	/**
	 * Distinct channels in the order they are first seen; empty when the track has no channel
	 * messages.
	 */
	private static ArrayList<Integer> getChannels(Track track) {
		ArrayList<Integer> channels = new ArrayList<Integer>();
		for (int i = 0; i < track.size(); i++) {
			MidiMessage msg = track.get(i).getMessage();
			if (isChannelMessage(msg) && !channels.contains(((ShortMessage) msg).getChannel())) {
				channels.add(((ShortMessage) msg).getChannel());
			}
		}
		return channels;
	}
}
