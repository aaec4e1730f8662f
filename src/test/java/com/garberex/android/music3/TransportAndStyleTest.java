/*
 * Tests of transport, recording, overdubbing, style sections, registrations, modes and name-based
 * track calls, with one engine per test. start() pauses the playback thread and joins it, so
 * afterwards only run() moves time. Each 10 ms step of run() adds to elapsedTime, ticks the
 * sequencer and renders a block, so timings in the assertions are exact to the step. The helpers
 * read the key of a sounding voice, press a key for a span, count voices per key, and build a
 * style section with one long note. That helper calls prepareBuffers after adding the track so the
 * new track is part of the mix.
 */
package com.garberex.android.music3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garberex.android.musicstudio3.AudioFilesTest;
import com.garberex.android.musicstudio3.MainActivity;
import com.garberex.android.musicstudio3.StartedEngine;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tools.photo.video.apps.realpiano.R;

@RunWith(RobolectricTestRunner.class)
public class TransportAndStyleTest {
	/**
	 * Reset for each test by start().
	 */
	RhythmEngine engine;
	Sequencer seq;
	Track keyboard;

	@Before
	public void start() throws InterruptedException {
		engine = StartedEngine.of(Robolectric.buildActivity(MainActivity.class).setup().get());
		// the test drives the clock itself, as the playback thread does
		engine.pausePlayback();
		// The join waits for the paused thread to end; otherwise it could still move elapsedTime
		// alongside run().
		engine.playbackThread.join();
		engine.prepareBuffers(true);
		seq = engine.sequence;
		// Row 1 is the keyboard track that the key events of these tests play and record on.
		keyboard = engine.getRowAt(1);
	}

	private void run(int ms) {
		// The span is covered in whole 10 ms steps, so run(25) makes three steps, 30 ms in all.
		for (int t = 0; t < ms; t += 10) {
			engine.elapsedTime += 10;
			// The sequencer ticks before the block is rendered, so events due at the new time
			// already sound in that block.
			seq.tick();
			engine.renderBlock();
		}
	}

	/** The key of the one sounding voice, or -1. */
	private static int sounding(Track track) {
		// Keeps the last open voice, so with several open voices the highest index wins. The
		// result is -1 when every active voice is closed or none is active.
		int key = -1;
		for (int i = 0; i < track.synth.activeCount; i++) {
			if (!track.synth.channels[i].Close) {
				key = track.synth.channels[i].Key;
			}
		}
		return key;
	}

	/** Presses key for ms, as a player does. */
	private void press(int key, int ms) {
		// Kind 2 with velocity 100 presses the key and kind 1 with velocity 0 releases it, on
		// channel -1 as in every key call here.
		engine.sendKeyEvent((short) 2, -1, key, 100);
		run(ms);
		engine.sendKeyEvent((short) 1, -1, key, 0);
	}

	/** The voices the keyboard track holds for key, sounding or fading. */
	private int voices(int key) {
		int count = 0;
		for (int i = 0; i < keyboard.synth.activeCount; i++) {
			// Closed voices count too, so a key that opened a second voice for one press gives 2
			// here.
			count += keyboard.synth.channels[i].Key == key ? 1 : 0;
		}
		return count;
	}

	/** A style section under song with one melodic track holding one long note, 60. */
	private Note section(int song, int beat, String track) {
		Note n = seq.createSection(1000 + beat, song, "S" + beat, (byte) beat, (byte) 1, true, true, 1000, 0, 0, 0, (byte) 0);
		Track t = seq.createTrack(n.id);
		t.name = track;
		// The note starts at 0 and lasts 900 ms, so it is still held when the queue test checks it
		// at 990 ms.
		t.addEvent((short) 2, 7, 60, 100, 0, 900);
		// Wires the new track into the mix, as the engine does after adding songs.
		engine.prepareBuffers(false);
		return n;
	}

	@Test
	public void recordedNotesPlayBackAtTheirTimes() {
		// Record mode is set before startPlay(4, ...), so the key events below are stored in the
		// song.
		engine.inRecord = true;
		engine.startPlay(4, true);
		run(1100);
		engine.sendKeyEvent((short) 2, -1, 60, 100);
		run(100);
		engine.sendKeyEvent((short) 2, -1, 64, 100);
		// A tempo change sent during the recording; after finishPlayback the tempo must read 100
		// again.
		engine.sendGlobal((short) 222, 150, 0);
		run(100);
		engine.sendKeyEvent((short) 1, -1, 60, 0);
		engine.sendKeyEvent((short) 1, -1, 64, 0);
		run(100);
		engine.finishPlayback();
		assertEquals(100, engine.tempo);
		// Two presses and two releases.
		assertEquals(4, keyboard.getEventCount());
		// The first press comes after 1100 ms of running, so the song starts with silence;
		// trimming it below takes off 1000 ms, leaving 299.
		assertEquals(1299, engine.getLength());
		assertTrue(shadowOf(engine.soundPool).wasResourcePlayed(R.raw.metronome0));

		engine.startPlay(3, true);
		// On playback nothing sounds at 1100 ms, key 60 sounds 10 ms later, and key 64 sounds 100
		// ms after that, keeping the recorded order.
		run(1100);
		assertEquals(-1, sounding(keyboard));
		run(10);
		assertEquals(60, sounding(keyboard));
		run(100);
		assertEquals(64, sounding(keyboard));
		run(200);
		// By 1410 ms the song has ended and the transport is back to state 0.
		assertEquals(0, engine.transportState);
		engine.trimLeadingSilence();
		assertEquals(299, engine.getLength());
		assertFalse(engine.isSongEmpty());
		engine.clearSong();
		assertTrue(engine.isSongEmpty());
	}

	@Test
	public void seekingAndOverdubbingKeepTheSong() {
		engine.startPlay(4, true);
		run(100);
		// Key 60 is held from 100 to 350 ms and key 62 from 400 to 450 ms; key 64 is pressed at
		// 900 and released at 1000, so the length is 999.
		press(60, 250);
		run(50);
		press(62, 50);
		run(450);
		engine.sendKeyEvent((short) 2, -1, 64, 100);
		run(30);
		// A key sounding live while it is recorded must not also start a second voice from the
		// recording.
		assertEquals("a recorded key sounds once", 1, voices(64));
		run(70);
		engine.sendKeyEvent((short) 1, -1, 64, 0);
		engine.finishPlayback();
		assertEquals(999, engine.getLength());

		engine.startPlay(3, true);
		run(10);
		for (int i = 0; i < 4; i++) {
			engine.skipForward(); // past the first note's press, before its release
		}
		run(100);
		// Skipping lands inside key 60's hold, and that note is not restarted: nothing sounds
		// until key 62's press.
		assertEquals(-1, sounding(keyboard));
		run(130);
		assertEquals(62, sounding(keyboard));
		run(100);
		for (int i = 0; i < 5; i++) {
			engine.skipBack(); // before the second note again
		}
		run(130);
		assertEquals(62, sounding(keyboard));

		// Mode 2 with a pause toggle records over the existing song rather than replacing it.
		engine.startPlay(2, true);
		engine.pauseToggle(); // recording over the song
		run(200);
		press(67, 100);
		engine.finishPlayback();
		// Key 67 falls between 200 and 300 ms, inside the song, so the length stays 999.
		assertEquals(999, engine.getLength());
		engine.startPlay(3, true);
		run(920);
		// At 920 ms the earlier key 64, pressed at 900, still sounds, so the overdub kept the old
		// notes.
		assertEquals(64, sounding(keyboard));
	}

	@Test
	public void queuedSectionsFollowOnTheBeatAndChordsRetune() {
		// Style sections sound only through an active type-3 track.
		Track style = engine.addTrack((byte) 3);
		engine.setRowActive(style, true);
		int song = engine.addSong("Style");
		Note first = section(song, 0x21, "Bass");
		Note second = section(song, 0x22, "Bass");
		Track held = seq.getSectionTracks(second.id).get(0);
		engine.selectSong(0);
		engine.sendGlobal((short) 202, 145, 0);
		engine.sendGlobal((short) 201, first.id, 0);
		run(10);
		// The first section takes sequencer channel 0 within one step.
		assertSame(first, seq.channels[0].primary);
		// Queued while the first section plays, the second one waits for the boundary: it is still
		// the first section at 990 ms and the second by 1020 ms.
		engine.sendGlobal((short) 201, second.id, 0);
		run(980);
		assertSame(first, seq.channels[0].primary);
		run(30);
		assertSame(second, seq.channels[0].primary);
		assertEquals(60, sounding(held));
		// A chord call retunes the held note 60 to 67 at once, with no tick in between.
		engine.sendGlobal((short) 202, 2180, 0);
		assertEquals(67, sounding(held));

		// Global 211 with 100 starts a fade (state 1); 200 ms later channel 0 has no section and
		// the fade state is 0 again.
		engine.sendGlobal((short) 211, 100, 0);
		assertEquals(1, engine.getFadeState());
		run(200);
		assertNull(seq.channels[0].primary);
		assertEquals(0, engine.getFadeState());
	}

	@Test
	public void aRegistrationComesBack() {
		engine.enabledEvents[0] = true;
		engine.tempo = 120;
		keyboard.synth.settings.volume = 80;
		keyboard.synth.settings.treble = 6;
		// Slot 1 stores the current tempo and keyboard settings; applyPattern must bring back all
		// of them, including the enabled flag cleared below.
		engine.assignPattern(1);
		assertTrue(engine.isPatternActive(1));
		engine.tempo = 90;
		keyboard.synth.settings.volume = 30;
		keyboard.synth.settings.treble = 0;
		keyboard.enabled = false;
		engine.applyPattern(1);
		assertEquals(120, engine.tempo);
		assertEquals(80, keyboard.synth.settings.volume);
		assertEquals(6, keyboard.synth.settings.treble);
		assertTrue(keyboard.enabled);
	}

	@Test
	public void aTrackOfNoSectionLoadsBackAndAResetSequencerPlays() throws Exception {
		// Section id 4242 belongs to no section, yet saving and loading keeps the track, as row 2.
		seq.createTrack(4242).name = "Loose";
		File song = File.createTempFile("loose", ".mus");
		assertTrue(engine.saveAs(song.getPath(), true, false));
		assertTrue(engine.loadFile(song.getPath(), true, false));
		assertEquals("Loose", engine.getRowAt(2).name);

		// After reset(false), track 0 is the first track of section 0, and a short play checks
		// that the reset sequencer runs.
		seq.reset(false);
		assertSame(seq.trackAt(0), seq.getSectionTracks(0).get(0));
		engine.startPlay(4, true);
		run(20);
		engine.finishPlayback();
		engine.rewind();
	}

	@Test
	public void modesOfThePlayingInstrument() throws Exception {
		assertEquals(1, engine.ensureMode(3));
		assertEquals("Mode 1", engine.getModeName(1));
		keyboard.synth.patchIndex = 1;
		keyboard.synth.settings.volume = 70;
		keyboard.saveCurrentPattern();
		keyboard.synth.settings.volume = 20;
		// Sending key 61 on the keyboard track brings back the volume of 70 saved with the
		// pattern, replacing the 20 set just above.
		engine.sendNote(keyboard, (short) 61, -1, 1, -1);
		assertEquals(70, keyboard.synth.settings.volume);
		assertEquals(70, engine.getModeSettings(1).volume);
		assertTrue(engine.hasMode(1));
		assertFalse(engine.hasMode(2));

		// Mode 1 picks no layer of its own: keys play the pattern's first layer, live and exported.
		engine.startPlay(4, true);
		engine.sendKeyEvent((short) 2, -1, 60, 100);
		engine.sendKeyEvent((short) 2, -1, 64, 100);
		// Two presses give two events on the keyboard track.
		assertEquals(2, RhythmEngine.getEventCount(keyboard));
		// The first rendered block is already audible.
		assertTrue(KeyboardPlayTest.block(engine) > 1000);
		run(300);
		engine.sendKeyEvent((short) 1, -1, 60, 0);
		engine.sendKeyEvent((short) 1, -1, 64, 0);
		engine.finishPlayback();
		File wav = File.createTempFile("modes", ".wav");
		// The export must carry the same notes, checked by the peak level of the written wave.
		engine.exportAudioFile(wav.getPath());
		engine.pausePlayback();
		assertTrue(AudioFilesTest.peak(AudioFilesTest.pcm(wav)) > 1000);
	}

	@Test
	public void callsByNameFindTheirTracks() {
		int song = engine.addSong("Style");
		Note part = section(song, 0x21, "Bass");
		Track bass = seq.getSectionTracks(part.id).get(0);
		bass.synth.settings.volume = 55;
		Track drums = seq.createTrack(part.id);
		drums.name = "Drums";
		Track fallback = engine.addTrack((byte) 3);
		fallback.name = "Default Bass";
		fallback.synth.settings.volume = 33;

		// Only the track named Drums is paused; Bass keeps playing.
		engine.triggerByName(song, "Drums", true);
		assertTrue(drums.paused);
		assertFalse(bass.paused);
		assertTrue(engine.getTrackFlag(song, "Drums"));
		assertFalse(engine.getTrackFlag(song, "Bass"));
		assertEquals(55, engine.getTrackFirstValue(song, "Bass"));
		// A song with no Bass track falls back to the "Default Bass" row and answers its volume of
		// 33.
		assertEquals(33, engine.getTrackFirstValue(engine.addSong("Other"), "Bass"));
		// -1 when neither the song nor a default row has the name.
		assertEquals(-1, engine.getTrackFirstValue(song, "Piano"));
	}

	@Test
	public void trackLevelCallsChangeTheNamedTracks() {
		Track drums = engine.addTrack((byte) 3);
		drums.name = "Default Drums";
		int song = engine.addSong("Style");
		Track bass = seq.getSectionTracks(section(song, 0x21, "Bass").id).get(0);
		engine.setTrackLevelByName(song, "Bass", 55);
		// The song has no Drums track, so the level reaches the "Default Drums" row.
		engine.setTrackLevelByName(song, "Drums", 66);
		assertEquals(55, bass.synth.settings.volume);
		assertEquals(66, drums.synth.settings.volume);
		assertTrue(engine.hasTrackName(song, "Drums"));
		assertFalse(engine.hasTrackName(song, "Piano"));
		assertSame(drums, engine.findRow(0, "Default Drums"));
		assertNull(engine.findRow(0, "Piano"));
		engine.setVolumeByGroup(song, true, 44);
		assertEquals(44, engine.getTrackValue(song, true));
		engine.triggerGroup(song, true, true);
		assertTrue(engine.getRowMute(song, true));
		// The only type-3 row is the drums row added above.
		assertEquals(1, engine.countRowsOfType(3));

		// Row 1 accepts only keys 60 to 72: key 50 stays silent and key 62 sounds.
		engine.setRowRange(1, 60, 72);
		engine.sendKeyEvent((short) 2, -1, 50, 100);
		assertEquals(-1, sounding(keyboard));
		engine.sendKeyEvent((short) 2, -1, 62, 100);
		assertEquals(62, sounding(keyboard));
		// Disabling the row also silences its sounding voice.
		engine.disableRow(1);
		assertEquals(-1, sounding(keyboard));
	}
}
