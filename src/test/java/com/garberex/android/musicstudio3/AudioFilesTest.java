/*
 * Tests of audio files written and read by a live MainActivity engine: wave and tagged MP3 export,
 * live MP3 recording, patch and clip rendering, and microphone blocks recorded as clips. The
 * playback thread keeps running here, so play() waits until the engine's own elapsedTime has moved
 * on. pcm() and peak() are public static so that other tests reuse them to read the level of a
 * written wave. stop() destroys the activity and clears any fake microphone source a test
 * installed.
 */
package com.garberex.android.musicstudio3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garberex.android.music3.RhythmEngine;
import com.garberex.android.music3.Track;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Audio files out of MainActivity's engine. */
@RunWith(RobolectricTestRunner.class)
public class AudioFilesTest {
	ActivityController<MainActivity> controller;
	RhythmEngine engine;
	File dir;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		engine = controller.get().engine;
		// Output files go to the activity's cache directory.
		dir = controller.get().getCacheDir();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		// Removes the fake microphone source set by the microphone test, so later tests do not
		// read it.
		ShadowAudioRecord.clearSource();
	}

	/** Lets the playback thread (unpaced under Robolectric) run the song on by ms. */
	void play(long ms) throws InterruptedException {
		// Waits on the engine's clock with 1 ms sleeps and no time limit, so a stalled playback
		// thread hangs the test.
		long until = engine.elapsedTime + ms;
		while (engine.elapsedTime < until) {
			Thread.sleep(1);
		}
	}

	/** The 16-bit samples of a wave file the engine wrote (44-byte header). */
	public static short[] pcm(File wav) throws Exception {
		byte[] bytes = Files.readAllBytes(wav.toPath());
		assertEquals("RIFF", new String(bytes, 0, 4));
		assertEquals("WAVE", new String(bytes, 8, 4));
		// Samples are interleaved stereo shorts; an odd trailing byte is dropped by the division.
		short[] samples = new short[(bytes.length - 44) / 2];
		// Wrapping at offset 44 skips the header; bytes are little-endian as in the RIFF format.
		ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	public static int peak(short[] samples) {
		int peak = 0;
		for (short s : samples) {
			peak = Math.max(peak, Math.abs(s));
		}
		return peak;
	}

	/** Share of LAME's ancillary padding ('U') in the MPEG frames: silent frames carry nothing else. */
	static double padding(File mp3) throws Exception {
		byte[] bytes = Files.readAllBytes(mp3.toPath());
		// Counting starts at the first MPEG frame, so the bytes of the ID3 tag are left out.
		int start = (int) new Mp3File(mp3).getStartOffset(), count = 0;
		for (int i = start; i < bytes.length; i++) {
			count += bytes[i] == 'U' ? 1 : 0;
		}
		// The share of 'U' bytes: near 1 for silence, lower once frames hold audio.
		return count / (double) (bytes.length - start);
	}

	@Test
	public void exportsARecordedSongAsWaveAndTaggedMp3() throws Exception {
		engine.startPlay(4, true);
		engine.sendKeyEvent((short) 2, -1, 60, 100);
		play(1500);
		engine.sendKeyEvent((short) 1, -1, 60, 0);
		engine.finishPlayback();
		int length = engine.getLength();
		// The key is held for 1500 ms of the engine's clock, so the song lasts at least that long.
		assertTrue(length >= 1500);

		File wav = new File(dir, "song.wav");
		engine.exportAudioFile(wav.getPath());
		short[] samples = pcm(wav);
		// The sample rate sits at bytes 24 to 27 of the wave header.
		assertEquals(44100, ByteBuffer.wrap(Files.readAllBytes(wav.toPath()), 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		// Two shorts make one stereo frame: 88200 shorts are 44100 frames, that is 1000 ms. The
		// wave may run up to 30 ms past the song.
		long ms = samples.length / 2 * 1000L / 44100;
		assertTrue("wave " + ms + " ms for a song of " + length, ms >= length && ms <= length + 30);
		assertTrue(peak(samples) > 1000);
		// The tone is C4, 261.6 Hz: zero crossings of the left channel from 0.1 to 0.9 s into the
		// note, which starts where the unpaced playback thread had got to at the press.
		int onset = 0, crossings = 0;
		// Stepping by 2 stays on the left channel while skipping the leading silence.
		while (samples[onset] == 0) {
			onset += 2;
		}
		// The window runs from 4410 frames (0.1 s) to 39690 frames (0.9 s) after the onset,
		// doubled for the interleaving. Each step compares two neighbouring left samples for a
		// change of sign.
		for (int i = onset + 4410 * 2; i < onset + 39690 * 2; i += 2) {
			crossings += (samples[i - 2] < 0) != (samples[i] < 0) ? 1 : 0;
		}
		// A sine crosses zero twice per cycle, so 0.8 s × 2 × 261.6 Hz ≈ 418.6 crossings, within
		// 10.
		assertEquals(0.8 * 2 * 261.6, crossings, 10);

		engine.album = "Evening";
		engine.genre = "Piano Ballads";
		engine.artist = "Ann Player";
		File mp3 = new File(dir, "song.mp3");
		// The last argument is the output rate, which the frame header must give back as 22050.
		engine.exportAudio(mp3.getPath(), 2, 7, 2, 128000, 22050);
		assertEquals("ID3", new String(Files.readAllBytes(mp3.toPath()), 0, 3));
		Mp3File file = new Mp3File(mp3);
		ID3v2 tag = file.getId3v2Tag();
		assertEquals("Evening", tag.getAlbum());
		assertEquals("Piano Ballads", tag.getGenreDescription());
		assertEquals("Ann Player", tag.getArtist());
		assertTrue(file.getFrameCount() > 0);
		assertEquals(22050, file.getSampleRate());
	}

	@Test
	public void liveRecordingOfAPlayedNoteIsNotSilent() throws Exception {
		File quiet = new File(dir, "quiet.mp3");
		// A first recording with nothing played gives the silent reference for the padding share.
		engine.startWavRecord(quiet.getPath(), 7, 2, 128000, 44100);
		play(300);
		engine.stopWavWrite();
		File played = new File(dir, "played.mp3");
		engine.startWavRecord(played.getPath(), 7, 2, 128000, 44100);
		engine.sendKeyEvent((short) 2, -1, 60, 100);
		play(300);
		engine.sendKeyEvent((short) 1, -1, 60, 0);
		engine.stopWavWrite();
		assertFalse(engine.isRecordingActive());
		assertTrue(new Mp3File(played).getFrameCount() > 0);
		// The silent file is mostly padding, and the played note brings the share below half.
		assertTrue("nothing played: all padding", padding(quiet) > 0.8);
		assertTrue("a note played: audio data", padding(played) < 0.5);
	}

	@Test
	public void rendersPatchesAndClipsToWave() throws Exception {
		// Patch rendering takes its instruments from the bank after the first: load the keyboard's back in.
		File pattern = new File(dir, "keyboard.pat");
		engine.savePatternTo(0, "", pattern.getPath());
		assertTrue(engine.loadPatternFile(pattern.getPath()));
		File patch = new File(dir, "patch.wav");
		// The fifth block is checked below; each block is sampleRate/50 shorts, which is 10 ms of
		// stereo.
		engine.renderToWav(patch.getPath(), 0, 5, new int[] {1});
		short[] rendered = pcm(patch);
		// The level of the first block is the reference for the held notes.
		int first = peak(Arrays.copyOf(rendered, engine.sampleRate / 50));
		assertTrue(first > 1000);
		// The notes are held through the fifth block, then let go.
		assertTrue(peak(Arrays.copyOfRange(rendered, engine.sampleRate / 50 * 4, engine.sampleRate / 50 * 5)) > first * 0.99);

		File tone = new File(dir, "tone.wav");
		assertTrue(engine.loadClip(61, tone.getPath(), (byte) 0));
		// The clip is named after its file, and saving it back must give the same bytes.
		assertEquals("tone.wav", engine.getNoteSampleName(61));
		File back = new File(dir, "back.wav");
		engine.saveNoteSample(61, back.getPath());
		assertArrayEquals(Files.readAllBytes(tone.toPath()), Files.readAllBytes(back.toPath()));
		// A file that does not exist is refused.
		assertFalse(engine.loadClip(62, new File(dir, "missing.wav").getPath(), (byte) 0));
	}

	@Test
	public void microphoneBlocksBecomeClipsOnAnAudioTrack() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					buffer[offset + i] = (short) (3000 * Math.sin(i / 5.0));
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		Track audio = engine.addTrack((byte) 2);
		engine.setRowActive(audio, true);
		engine.prepareBuffers(false); // wires the new track to the mix, as the engine does after adding songs
		// Stopped transport: every block lands at position 0 and they merge into one clip.
		engine.pausePlayback();
		engine.startPlay(4, true);
		engine.startRecording(1, 2);
		assertTrue(engine.recording);
		Thread.sleep(300);
		engine.stopRecording();
		// Each microphone block is its own event until finishPlayback merges them into the one
		// clip counted below.
		assertTrue(audio.getEventCount() > 5);
		audio.closeEvent(400, (short) 2, 60, 60, 100); // a note after the clips
		audio.closeEvent(500, (short) 1, 60, 60, 0);
		engine.finishPlayback();
		assertEquals("one clip and the note's two events", 3, audio.getEventCount());

		File wav = new File(dir, "mic.wav");
		engine.exportAudioFile(wav.getPath());
		short[] samples = pcm(wav);
		// The export must cover the whole audio track, and the 3000-amplitude input must come
		// through above 500.
		assertTrue(samples.length / 2 * 1000L / 44100 >= audio.getLength());
		assertTrue(peak(samples) > 500);
	}
}
