/*
 * Saves a song, a pattern and a tuning from one MainActivity's engine and loads them into
 * another's. It checks that named fields survive and that a reloaded song saves to identical
 * bytes. Each start call builds a new activity, records its controller and returns its engine, and
 * stop tears down every recorded activity after the test, so several engines can exist within one
 * test.
 */
package com.garberex.android.musicstudio3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garberex.android.music3.RhythmEngine;
import com.garberex.android.music3.Track;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SongFileTest {
	/**
	 * Every controller started in the current test, so stop can tear them all down.
	 */
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	private RhythmEngine start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(controller);
		return controller.get().engine;
	}

	@After
	public void stop() {
		for (ActivityController<MainActivity> controller : started) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * One note becomes two events on the track: one at start with code 2 and value 100, and one at
	 * end with code 1 and value 0.
	 */
	private static void record(Track track, int key, int start, int end) {
		track.closeEvent(start, (short) 2, key, key, 100);
		track.closeEvent(end, (short) 1, key, key, 0);
	}

	@Test
	public void songSavesAndLoadsBack() throws Exception {
		RhythmEngine engine = start();
		Track keys = engine.getRowAt(1);
		Track bass = engine.addTrack((byte) 1);
		bass.name = "Bass";
		// Two notes on the keyboard track give the four events asserted after loading.
		record(keys, 60, 0, 250);
		record(keys, 64, 300, 500);
		record(bass, 36, 100, 400);
		// The returned index is used again to look up the song's name in the loaded engine.
		int verse = engine.addSong("Verse");
		engine.assignPattern(1);
		double[] curve = new double[24];
		// Runs from -1.0 to 4.75 in steps of 0.25, values held exactly in binary, so the later
		// comparison can use zero tolerance.
		for (int i = 0; i < 24; i++) curve[i] = i * 0.25 - 1;
		engine.setCurve(0, curve);
		engine.title = "My Song";
		engine.notes = new String[] {"line one", "line two"};
		// The reader makes track 0 the "Master" with sustain mode 0 and fills a missing slot 0:
		// the same here lets the loaded song be compared byte for byte.
		engine.getRowAt(0).name = "Master";
		engine.getRowAt(0).sustainMode = 0;
		engine.assignPattern(0);
		File song = File.createTempFile("song", ".mus");
		assertTrue(engine.saveAs(song.getPath(), true, false));

		RhythmEngine loaded = start();
		// A second engine makes every checked value come from the file rather than the first
		// engine's memory.
		assertTrue(loaded.loadFile(song.getPath(), true, false));
		assertEquals("My Song", loaded.title);
		assertArrayEquals(new String[] {"line one", "line two"}, loaded.notes);
		assertEquals(4, loaded.getRowAt(1).getEventCount());
		assertEquals("Bass", loaded.getRowAt(2).name);
		assertEquals(bass.getLength(), loaded.getRowAt(2).getLength());
		assertEquals("Verse", loaded.getSongName(verse));
		assertTrue(loaded.isPatternActive(1));
		assertArrayEquals(curve, loaded.getCurveValues(0), 0);
		assertTrue(loaded.hasNoteSample(MainActivity.FIRST_KEY));
		// Everything else (events, slots, chains, clips): the loaded song saves to the same bytes.
		File again = File.createTempFile("again", ".mus");
		assertTrue(loaded.saveAs(again.getPath(), true, false));
		// Byte equality covers whatever the named assertions above do not.
		assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(again.toPath()));

		// A missing file makes loadFile return false rather than throw.
		assertFalse(loaded.loadFile(new File(song.getParent(), "missing.mus").getPath(), true, false));
	}

	@Test
	public void patternAndTuningFilesLoadIntoTheBanks() throws Exception {
		RhythmEngine engine = start();
		double[] curve = new double[24];
		curve[3] = 0.5;
		engine.setCurve(0, curve);
		File pattern = File.createTempFile("pattern", ".pat");
		File tuning = File.createTempFile("tuning", ".tun");
		// Pattern 0 is saved as "Piano" and instrument 0 as "Warm", with 0.5 at curve index 3.
		engine.savePatternTo(0, "Piano", pattern.getPath());
		engine.saveInstrumentTo(0, "Warm", tuning.getPath());

		RhythmEngine other = start();
		assertTrue("a new song saves", other.saveAs(File.createTempFile("new", ".mus").getPath(), true, false));
		assertTrue(other.loadPatternFile(pattern.getPath()));
		// The loaded pattern lands in bank slot 1 under its saved name.
		assertEquals("Piano", other.getBankName(1));
		// The count before loading is the index the new tuning takes; with 3 tunings it becomes
		// index 3.
		int tunings = other.getInstrumentCount();
		assertTrue(other.loadInstrumentFile(tuning.getPath()));
		assertEquals("Warm", other.getInstrumentName(tunings));
		assertArrayEquals(curve, other.getCurveValues(tunings), 0);

		// The keyboard track shares pattern 0 with the master, so it gets an entry of its own.
		Track keys = other.getRowAt(1);
		assertTrue(other.assignRowPattern(keys, pattern.getPath()));
		// The keyboard track now points to the new bank entry, 2.
		assertEquals(2, keys.channel);
		// Dropping unused entries leaves two and renumbers the keyboard track's channel from 2 to
		// 1, with the name still "Piano".
		other.removeUnusedPatterns(-1);
		assertEquals(2, other.getBankSize());
		assertEquals(1, keys.channel);
		assertEquals("Piano", other.getBankName(1));
	}
}
