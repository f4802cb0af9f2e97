/*
 * Unit tests for MidiUtils, built on the small songs of MidiTestData. They cover saving as type 0,
 * rescaling the resolution, deep cloning, splitting tracks by channel, extracting, adding, copying
 * and swapping tracks, naming messages and instruments, and formatting values. Most tests build a
 * song, call one or more utilities and compare tracks through describe, which writes each event as
 * its tick and hex bytes. Several also check that the input sequence is left unchanged. Files go
 * to a JUnit temporary folder that is removed after each test.
 */
package com.torralia.midi;

import static com.torralia.midi.MidiTestData.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.IdentityHashMap;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MidiUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Counts events across all tracks while leaving out each track's closing end-of-track event,
	 * which javax.sound.midi tracks keep at their end. This lets sequences with different track
	 * counts be compared by content.
	 */
	private static int count(Sequence seq) {
		int n = 0;
		for (Track t : seq.getTracks()) {
			n += t.size() - 1; // without the end of track
		}
		return n;
	}

	@Test
	public void type1SongSavedAsType0HoldsEveryEventInOneTrack() throws Exception {
		Sequence song = MidiTestData.song();
		File file = folder.newFile("song0.mid");

		MidiUtils.saveSequence(song, 0, file);

		assertEquals(0, MidiSystem.getMidiFileFormat(file).getType());
		Sequence read = MidiSystem.getSequence(file);
		assertEquals(1, read.getTracks().length);
		assertEquals(count(song), count(read));
		Track track = read.getTracks()[0];
		// Each neighbouring pair is checked, so any event out of order in the merged track fails
		// the test.
		for (int i = 1; i < track.size(); i++) {
			assertTrue(track.get(i - 1).getTick() <= track.get(i).getTick());
		}
		assertEquals(3, song.getTracks().length);
	}

	@Test
	public void newResolutionRescalesEveryTick() throws Exception {
		Sequence song = MidiTestData.song();

		Sequence clone = MidiUtils.cloneSequence(song, 96);
		Sequence single = MidiUtils.singleTrackify(song, 96);

		assertEquals(96, clone.getResolution());
		assertEquals(song.getTickLength() / 5, clone.getTickLength());
		// Only the two tick prefixes differ; the bass track's name and program change stay at tick
		// 0.
		assertEquals(describe(song.getTracks()[2]).replace("1440:", "288:").replace("2880:", "576:"), describe(clone.getTracks()[2]));
		assertEquals(1, single.getTracks().length);
		assertEquals(count(song), count(single));
		assertEquals(song.getTickLength() / 5, single.getTickLength());
	}

	@Test
	public void cloneSharesNoMessageWithTheOriginal() throws Exception {
		Sequence song = MidiTestData.song();

		Sequence clone = MidiUtils.cloneSequence(song);

		// An identity map is needed because messages are compared by reference here, not by
		// equals.
		IdentityHashMap<MidiMessage, Boolean> originals = new IdentityHashMap<MidiMessage, Boolean>();
		for (Track t : song.getTracks()) {
			for (int i = 0; i < t.size(); i++) {
				originals.put(t.get(i).getMessage(), true);
			}
		}
		for (int t = 0; t < song.getTracks().length; t++) {
			Track track = clone.getTracks()[t];
			assertEquals(describe(song.getTracks()[t]), describe(track));
			// The last event of each track, its end of track, is not part of the identity check.
			for (int i = 0; i < track.size() - 1; i++) {
				assertFalse(originals.containsKey(track.get(i).getMessage()));
			}
		}
	}

	@Test
	public void trackifyGivesEachChannelItsOwnTrackAndKeepsTheSongEventsInTrack0() throws Exception {
		Sequence seq = MidiTestData.multiChannel();
		String before = describe(seq.getTracks()[0]);

		Sequence result = MidiUtils.trackify(seq);

		assertEquals(before, describe(seq.getTracks()[0]));
		SequenceInfo info = new SequenceInfo();
		info.setSequence(result);
		assertFalse(info.needTrackifying());
		assertEquals(4, result.getTracks().length);
		assertEquals(90, info.getInitialTempoBPM());
		// Track 0 keeps only meta events, and for such a track getChannel reports -1.
		assertEquals(-1, info.getTrackInfo(0).getChannel());
		assertEquals(0, info.getTrackInfo(1).getChannel());
		assertEquals(1, info.getTrackInfo(2).getChannel());
		assertEquals(9, info.getTrackInfo(3).getChannel());
		// Channel 0's note and channel 9's drum note give one note each, two in all between tracks
		// 1 and 3.
		assertEquals(2, info.getTrackInfo(1).getNotes().size() + info.getTrackInfo(3).getNotes().size());
		// a track with one channel is copied as it is
		Sequence song = MidiTestData.song();
		assertEquals(describe(song.getTracks()[1]), describe(MidiUtils.trackify(song).getTracks()[1]));
	}

	@Test
	public void splitTrackKeepsTheSongsTempoTimeAndKey() throws Exception {
		Sequence song = MidiTestData.song();

		Sequence type1 = MidiUtils.splitTrack(song, 2, 1);
		Sequence type0 = MidiUtils.splitTrack(song, 2, 0);
		Sequence first = MidiUtils.splitTrack(song, 0, 1);

		assertEquals(2, type1.getTracks().length);
		// The expected events are tempo, time signature, key signature and end of track; the
		// markers of track 0 are not carried over.
		assertEquals("0:FF 51 03 09 27 C0 0:FF 58 04 03 02 18 08 0:FF 59 02 01 00 0:FF 2F 00", describe(type1.getTracks()[0]));
		assertEquals(describe(song.getTracks()[2]), describe(type1.getTracks()[1]));
		assertEquals(1, type0.getTracks().length);
		assertEquals(3 + song.getTracks()[2].size(), type0.getTracks()[0].size());
		assertEquals(1, first.getTracks().length);
		assertEquals(describe(song.getTracks()[0]), describe(first.getTracks()[0]));
		File file = folder.newFile("bass.mid");
		MidiUtils.saveSequence(type1, 1, file);
		assertEquals(2, MidiSystem.getSequence(file).getTracks().length);
	}

	@Test
	public void trackEditsReturnNewSequencesWithTheTrackAtTheIndexAsked() throws Exception {
		Sequence song = MidiTestData.song();
		String[] tracks = {describe(song.getTracks()[0]), describe(song.getTracks()[1]), describe(song.getTracks()[2])};

		Sequence added = MidiUtils.addTrack(song, 1, 0, 0);
		Sequence copied = MidiUtils.copyTrack(song, 1);
		Sequence swapped = MidiUtils.swapTracks(song, 1, 2);

		assertEquals(4, added.getTracks().length);
		// The added track at index 1 holds only a program change and end of track, which pushes
		// the piano to index 2.
		assertEquals("0:C0 00 0:FF 2F 00", describe(added.getTracks()[1]));
		assertEquals(tracks[1], describe(added.getTracks()[2]));
		assertEquals(tracks[1], describe(copied.getTracks()[2]));
		assertEquals(tracks[2], describe(copied.getTracks()[3]));
		assertEquals(tracks[2], describe(swapped.getTracks()[1]));
		assertEquals(tracks[1], describe(swapped.getTracks()[2]));
		assertNotSame(song, swapped);
		assertEquals(3, song.getTracks().length);
		assertEquals(tracks[1], describe(song.getTracks()[1]));
	}

	@Test
	public void messagesAreNamedByCategory() throws Exception {
		MetaMessage tempo = new TempoMessage(120);
		ShortMessage note = MidiTestData.shortMsg(ShortMessage.NOTE_ON, 2, 60, 100);
		SysexMessage sysex = new SysexMessage();
		sysex.setMessage(new byte[] {(byte) 0xF0, 0x7E, 0x7F, (byte) 0xF7}, 4);
		ShortMessage songPos = new ShortMessage();
		songPos.setMessage(ShortMessage.SONG_POSITION_POINTER, 0, 1);
		ShortMessage clock = new ShortMessage();
		clock.setMessage(ShortMessage.TIMING_CLOCK);

		assertEquals(1, MidiUtils.getCategory(tempo));
		assertEquals(2, MidiUtils.getCategory(note));
		assertEquals(3, MidiUtils.getCategory(sysex));
		assertEquals(4, MidiUtils.getCategory(songPos));
		assertEquals(5, MidiUtils.getCategory(clock));
		assertEquals("Meta Voice System Exclusive System Common System Real Time",
				String.join(" ", MidiUtils.getCategoryName(tempo), MidiUtils.getCategoryName(note), MidiUtils.getCategoryName(sysex),
						MidiUtils.getCategoryName(songPos), MidiUtils.getCategoryName(clock)));
		assertEquals("Tempo|Note On|System Exclusive|Song Position Pointer|MIDI Clock",
				String.join("|", MidiUtils.getTypeName(tempo), MidiUtils.getTypeName(note), MidiUtils.getTypeName(sysex),
						MidiUtils.getTypeName(songPos), MidiUtils.getTypeName(clock)));
		assertEquals("120|060 - C5, 100|7E 7F F7|128|1",
				String.join("|", MidiUtils.getDataString(tempo), MidiUtils.getDataString(note), MidiUtils.getDataString(sysex),
						MidiUtils.getDataString(songPos), MidiUtils.getDataString(new MetaMessage(MetaMessageUtils.MIDI_PORT, new byte[] {1}, 1))));
	}

	@Test
	public void instrumentsAreTheGeneralMidiProgramsByNumberAndName() {
		String[] names = MidiUtils.getInstrumentNames();

		assertEquals(128, names.length);
		assertEquals(128, new HashSet<String>(java.util.Arrays.asList(names)).size());
		assertEquals("Acoustic Grand Piano", MidiUtils.getInstrumentName(0));
		assertEquals("Gunshot", MidiUtils.getInstrumentName(127));
		assertEquals("Unknown (128)", MidiUtils.getInstrumentName(128));
		assertEquals(32, MidiUtils.getInstrumentPatch(names[32]));
		assertEquals(-1, MidiUtils.getInstrumentPatch("Kazoo"));
	}

	@Test
	public void valuesAreShownAsText() {
		assertEquals("00 7F 80 FF", MidiUtils.bytesToString(new byte[] {0, 0x7F, (byte) 0x80, (byte) 0xFF}));
		assertEquals(0x0180FF, MidiUtils.bytesToInteger(new byte[] {1, (byte) 0x80, (byte) 0xFF}));
		assertEquals("0:00", MidiUtils.durationToString(0));
		assertEquals("1:15", MidiUtils.durationToString(75));
		assertTrue(MidiUtils.inRange(127, 0, 127));
		assertFalse(MidiUtils.inRange(128, 0, 127));
	}
}
