/*
 * Robolectric tests of style files and wave imports on live MainActivity engines. Each test gets
 * its engines from start(), which records every controller so that stop() can tear them all down
 * after the test. One test builds a song with two tracks, exports it to a temporary style file and
 * loads it into a second engine. Others check that a zeroed header is refused with a dialog
 * message, and that generated wave files become audio sections with the expected slices, length,
 * export and sound level. The wave helper writes a 44-byte RIFF header followed by a byte ramp.
 */
package com.garberex.android.music3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garberex.android.musicstudio3.MainActivity;
import com.garberex.android.musicstudio3.StartedEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StyleFileTest {
	/**
	 * Holds the controller of every engine a test starts, so that an engine loaded into by a
	 * second start() stays alive until stop() destroys them all.
	 */
	private final ArrayList<ActivityController<MainActivity>> started = new ArrayList<>();

	private RhythmEngine start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(controller);
		return StartedEngine.of(controller.get());
	}

	@After
	public void stop() {
		for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
	}

	/**
	 * Reads the message of the dialog shown last, which is where the engine reports a refused
	 * file.
	 */
	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** A mono wave file of the given length, sample size and rate, filled with a ramp. */
	private static File wave(float seconds, int bits, int rate) throws Exception {
		// For 2 s of 16-bit audio at 8000 Hz this gives 16000 frames and 32000 data bytes. The
		// cast truncates fractional frames, so 0.3 s at 8000 Hz gives 2400 frames.
		int frames = (int) (rate * seconds), size = frames * bits / 8;
		ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
		// The header holds the RIFF size of 36 plus the data bytes and a 16-byte fmt chunk with
		// PCM format 1 and one channel. It also holds the byte rate, a block align of bits/8
		// because the file is mono, the bits per sample, and the data chunk size.
		b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
			.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * bits / 8)
			.putShort((short) (bits / 8)).putShort((short) bits).put("data".getBytes()).putInt(size);
		// The 44 header bytes are already written, so the loop fills exactly the data area. The
		// ramp wraps every 256 bytes, so the audio is never all silence.
		for (int i = 0; b.hasRemaining(); i++) b.put((byte) i);
		File file = File.createTempFile("take", ".wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
		return file;
	}

	@Test
	public void styleExportsAndLoadsBack() throws Exception {
		RhythmEngine engine = start();
		int song = engine.addSong("Groove");
		// The section the song holds under 32, which the loaded copy must name "Variation 1".
		Note variation = engine.sequence.findSection(song, 32);
		Track drums = engine.sequence.createTrack(variation.id);
		Track bass = engine.sequence.createTrack(variation.id);
		// Only key, start time and duration of these events are compared after the round trip.
		drums.addEvent((short) 2, 0, 36, 100, 0, 250);
		drums.addEvent((short) 2, 0, 38, 90, 500, 250);
		bass.addEvent((short) 2, 0, 40, 80, 100, 400);
		File style = File.createTempFile("style", ".sty");
		engine.exportSong(song, "", style.getPath());

		// A second engine, so the loaded style cannot share state with the one that exported it.
		Sequencer loaded = start().sequence;
		int root = loaded.rhythmEngine.loadStyle(style.getPath());
		assertEquals("Groove", loaded.getSection(root).name);
		Note copy = loaded.findSection(root, 32);
		assertEquals("Variation 1", copy.name);
		ArrayList<Track> tracks = loaded.getSectionTracks(copy.id);
		assertEquals(2, tracks.size());
		for (int t = 0; t < 2; t++) {
			// Loaded tracks are matched in creation order: the first against drums and the second
			// against bass.
			ArrayList<Event> want = (t == 0 ? drums : bass).events, got = tracks.get(t).events;
			assertEquals(want.size(), got.size());
			for (int i = 0; i < want.size(); i++) {
				assertEquals(want.get(i).key, got.get(i).key);
				assertEquals(want.get(i).startTime, got.get(i).startTime);
				assertEquals(want.get(i).duration, got.get(i).duration);
			}
		}
	}

	@Test
	public void otherHeaderIsRefused() throws Exception {
		RhythmEngine engine = start();
		File file = File.createTempFile("other", ".sty");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Sixty-four zero bytes carry no style header, so loadStyle answers -1 and shows the
			// message below.
			out.write(new byte[64]);
		}
		assertEquals(-1, engine.loadStyle(file.getPath()));
		assertEquals("Wrong file format for Style!", latestMessage());
	}

	@Test
	public void waveBecomesAnAudioSectionAndEightBitIsRefused() throws Exception {
		RhythmEngine engine = start();
		int songs = engine.getSongCount();
		// The new audio instrument is appended to the pattern bank, which is why it is read at
		// getTrackCount(-1) - 1.
		int root = engine.loadSample(wave(2, 16, 8000).getPath(), 0, 0, false);
		Instrument audio = engine.patternBank.getTrack(engine.patternBank.getTrackCount(-1) - 1);
		assertEquals(2, audio.kind);
		int slices = 0;
		// Null clip slots are skipped. The 2-second wave is expected to give 12 slices, matched by
		// the 12 events on the section's first track below.
		for (Clip clip : audio.layers[0].clips) if (clip != null) slices++;
		assertEquals(12, slices);
		Note section = engine.sequence.findSection(root, 0x20);
		assertNotNull(section);
		// An endTime of 2000 is the wave's 2 seconds in milliseconds.
		assertEquals(2000, section.endTime);
		assertEquals(RhythmEngine.defaultTempo, section.tempoValue);
		assertEquals(12, engine.sequence.getSectionTracks(section.id).get(0).events.size());

		// Exported, the audio pattern travels with its track and joins the other bank.
		File style = File.createTempFile("audio", ".sty");
		engine.exportSong(root, "", style.getPath());
		RhythmEngine other = start();
		// Taken before the load: the imported audio pattern is appended to this bank, so its index
		// equals this count, and the copied track's channel must point to it.
		int banks = other.patternBank.getTrackCount(-1);
		int copyRoot = other.loadStyle(style.getPath());
		Track copy = other.sequence.getSectionTracks(other.sequence.findSection(copyRoot, 0x20).id).get(0);
		assertEquals(banks, copy.channel);
		assertEquals(2, other.patternBank.getTrack(copy.channel).kind);
		assertEquals(12, copy.events.size());

		// The refused 8-bit load is followed by the song count check, taken against the count read
		// before any import.
		assertEquals(-1, engine.loadSample(wave(1, 8, 8000).getPath(), 0, 0, false));
		assertEquals("This file type is not supported.", latestMessage());
		assertEquals(songs + 2, engine.getSongCount());

		Track track = engine.getRowAt(1);
		// Loaded straight onto a track, the whole wave becomes one event whose sample holds 16000
		// frames, that is 2 s × 8000 Hz.
		assertTrue(track.loadAudioFile(wave(2, 16, 8000).getPath()));
		assertEquals(1, track.events.size());
		assertEquals(16000, track.events.get(0).clip.sample.frameCount);
	}

	@Test
	public void anImportedWaveSectionPlays() throws Exception {
		RhythmEngine engine = start();
		// With playback paused, the blocks rendered below come only from KeyboardPlayTest.block.
		engine.pausePlayback();
		// A type-3 track, made active, which the section started below is played on.
		Track style = engine.addTrack((byte) 3);
		engine.setRowActive(style, true);
		int root = engine.loadSample(wave(2, 16, 8000).getPath(), 0, 0, false);
		engine.selectSong(0);
		// The same pair of global calls the transport test uses to start a style section, here on
		// the imported section.
		engine.sendGlobal((short) 202, 145, 0);
		engine.sendGlobal((short) 201, engine.sequence.findSection(root, 0x20).id, 0);
		int peak = 0;
		// Takes the loudest of 100 blocks, so a late start of the section still counts.
		for (int i = 0; i < 100; i++) {
			peak = Math.max(peak, KeyboardPlayTest.block(engine));
		}
		assertTrue(peak > 1000);
		// A long 50 s wave at 44100 Hz and a short 0.3 s wave must each be accepted with a
		// positive root.
		assertTrue(engine.loadSample(wave(50, 16, 44100).getPath(), 0, 0, false) > 0);
		assertTrue(engine.loadSample(wave(0.3f, 16, 8000).getPath(), 0, 0, false) > 0);
	}
}
