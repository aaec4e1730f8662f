/*
 * Checks the nine effect types that EffectChain offers, the chain's save and load, and the master
 * reverb. run() sends a sine or an impulse through a chain holding one fresh effect, sample by
 * sample, on stereo long buffers and again on a mono short buffer, and it requires the mono output
 * to equal the left side. peak() and gain() turn those outputs into levels, so each type is tested
 * against what its name promises. The round-trip test saves a chain of effects with mixed enabled
 * states and a changed slider, loads it into another chain, and compares names, states, the slider
 * and the saved bytes. The reverb test stops the playback thread and renders blocks itself after a
 * short click.
 */
package com.garberex.android.musicstudio3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.garberex.android.audio3.AudioEffect;
import com.garberex.android.audio3.EffectChain;
import com.garberex.android.audio3.EffectType1;
import com.garberex.android.audio3.EffectType10;
import com.garberex.android.audio3.EffectType17;
import com.garberex.android.audio3.EffectType20;
import com.garberex.android.audio3.EffectType29;
import com.garberex.android.audio3.EffectType31;
import com.garberex.android.audio3.EffectType6;
import com.garberex.android.audio3.EffectType8;
import com.garberex.android.audio3.EffectType9;
import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;
import com.garberex.android.music3.RhythmEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

	/** The nine types in the order of EffectChain.getEffectNames(). */
	static final List<Supplier<AudioEffect>> TYPES = List.of(EffectType1::new, EffectType6::new, EffectType8::new, EffectType9::new,
			EffectType10::new, EffectType17::new, EffectType20::new, EffectType29::new, EffectType31::new);

	ActivityController<MainActivity> controller;
	RhythmEngine engine;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		engine = controller.get().engine;
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/**
	 * One second of a 10000 sine at hz (an impulse when hz is 0) through the chain holding only a
	 * fresh effect, on stereo buffers and on mono input; mono comes out as the left side.
	 */
	static long[][] run(EffectChain chain, Supplier<AudioEffect> type, int hz) {
		// One second of input is exactly sampleRate samples.
		int n = chain.sampleRate;
		long[] left = new long[n], right = new long[n];
		short[] mono = new short[n];
		for (int i = 0; i < n; i++) {
			// The same value goes to all three buffers: a 10000-amplitude sine, or with hz 0 a
			// single 10000 at sample 0.
			left[i] = right[i] = mono[i] = (short) (hz == 0 ? (i == 0 ? 10000 : 0) : 10000 * Math.sin(2 * Math.PI * hz * i / n));
		}
		// Each pass starts from a fresh effect, so the state left by the stereo pass cannot change
		// the mono pass.
		chain.clearEffects();
		chain.addEffect(type.get());
		chain.setEffectEnabled(0, true);
		for (int i = 0; i < n; i++) {
			// Processes sample i in place, one sample per call.
			chain.processLongBuffers(left, right, i);
		}
		chain.clearEffects();
		chain.addEffect(type.get());
		chain.setEffectEnabled(0, true);
		for (int i = 0; i < n; i++) {
			chain.processShortBuffer(mono, i);
			// Mono input must come out as the left side, sample by sample.
			assertEquals(left[i], mono[i]);
		}
		return new long[][] {left, right};
	}

	static long peak(long[] x, int from, int to) {
		long most = 0;
		for (int i = from; i < to; i++) {
			most = Math.max(most, Math.abs(x[i]));
		}
		return most;
	}

	/** The level of a sine at hz in the second half second, 1 for unchanged. */
	static double gain(EffectChain chain, int type, int hz) {
		// Only the second half second is measured, so the start-up of the effect is left out; a
		// peak of 15000 gives 1.5.
		return peak(run(chain, TYPES.get(type), hz)[0], chain.sampleRate / 2, chain.sampleRate) / 10000.0;
	}

	@Test
	public void eachTypeChangesASignalAsItsNameSays() {
		engine.pausePlayback();
		EffectChain chain = engine.mainTrack;
		int n = chain.sampleRate;
		for (int i = 0; i < 9; i++) {
			// Checks that TYPES follows the order of the name list.
			assertEquals(EffectChain.getEffectNames()[i], TYPES.get(i).get().name);
		}
		long[] echo = run(chain, TYPES.get(0), 0)[0];
		// The impulse at sample 0 must come back at n*3/10, that is 300 ms, with nothing from
		// sample 1 until then.
		assertTrue("echo: silent, then the impulse after 300 ms", peak(echo, 1, n * 3 / 10) == 0 && echo[n * 3 / 10] > 0);
		long[] flanger = run(chain, TYPES.get(1), 1000)[0];
		long low = Long.MAX_VALUE, high = 0;
		for (int i = 0; i < 20; i++) {
			// Twenty windows of 50 ms each; the flanger's sweep must make the quietest window less
			// than half as loud as the loudest.
			low = Math.min(low, peak(flanger, i * n / 20, (i + 1) * n / 20));
			high = Math.max(high, peak(flanger, i * n / 20, (i + 1) * n / 20));
		}
		assertTrue("flanger: the sweep moves the level", low < high / 2);
		long[] reverb = run(chain, TYPES.get(2), 0)[0];
		// The reverb at 50 to 200 ms must be louder than at 0.5 to 1 s, and the later tail must
		// still be above 0.
		assertTrue("reverb: a decaying tail", peak(reverb, n / 20, n / 5) > peak(reverb, n / 2, n) && peak(reverb, n / 2, n) > 0);
		assertTrue("bass booster", gain(chain, 3, 100) > 1.5 && gain(chain, 3, 3000) < 1.1);
		assertTrue("band pass", gain(chain, 4, 1000) > 0.9 && gain(chain, 4, 100) < 0.2 && gain(chain, 4, 3000) < 0.2);
		assertTrue("high pass", gain(chain, 5, 3000) > 0.9 && gain(chain, 5, 100) < 0.2);
		assertTrue("low pass (SP)", gain(chain, 6, 100) > 0.9 && gain(chain, 6, 3000) < 0.5);
		assertTrue("low pass (FS)", gain(chain, 7, 100) > 0.9 && gain(chain, 7, 3000) < 0.1);
		long[][] stereo = run(chain, TYPES.get(8), 1000);
		long apart = 0;
		for (int i = 0; i < n; i++) {
			// Left and right start identical, so any difference above 1000 comes from the effect.
			apart = Math.max(apart, Math.abs(stereo[0][i] - stereo[1][i]));
		}
		assertTrue("3D sound: mono input gets different sides", apart > 1000);
	}

	static SeekBar firstSlider(AlertDialog dialog) {
		// The slider is the second child of the dialog's layout.
		return (SeekBar) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
	}

	@Test
	public void chainKeepsEffectsThroughSaveAndLoadAndEachDialogOpens() throws Exception {
		engine.pausePlayback();
		// thirdTrack is only the target of the load, so the comparison is between two chains.
		EffectChain chain = engine.mainTrack, loaded = engine.thirdTrack;
		for (int i = 0; i < 9; i++) {
			chain.addEffect(TYPES.get(i).get());
			// Even positions are enabled and odd ones disabled, so the round trip checks both
			// states.
			chain.setEffectEnabled(chain.getEffectCount() - 1, i % 2 == 0);
		}
		AlertDialog dialog = null;
		for (int i = 0; i < chain.getEffectCount(); i++) {
			chain.openEffectSettings(i, controller.get());
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(chain.getEffectName(i), shadowOf(dialog).getTitle());
		}
		// After the loop this is the dialog of the last effect, at index 10: the loaded count of
		// 11 shows the chain already held two effects before the nine added.
		SeekBar width = firstSlider(dialog);
		width.setProgress(77);
		// Stopping the touch is what stores the new slider value in the effect.
		shadowOf(width).getOnSeekBarChangeListener().onStopTrackingTouch(width);

		ByteArrayOutputStream saved = new ByteArrayOutputStream(), again = new ByteArrayOutputStream();
		chain.save(new LittleEndianOutput(saved));
		loaded.load(new DataReader(new ByteArrayInputStream(saved.toByteArray())));
		assertEquals(11, loaded.getEffectCount());
		for (int i = 0; i < 11; i++) {
			assertEquals(chain.getEffectName(i), loaded.getEffectName(i));
			assertEquals(chain.isEffectEnabled(i), loaded.isEffectEnabled(i));
		}
		loaded.openEffectSettings(10, controller.get());
		assertEquals(77, firstSlider(ShadowAlertDialog.getLatestAlertDialog()).getProgress());
		loaded.save(new LittleEndianOutput(again));
		// Saving the loaded chain must give the same bytes, so no setting is lost or reordered.
		assertArrayEquals(saved.toByteArray(), again.toByteArray());
	}

	@Test
	public void masterReverbLeavesADecayingTail() throws Exception {
		int rate = engine.sampleRate;
		engine.setSampleRate(rate, 16);
		// A full wet mix, so the tail below comes from the master reverb.
		engine.reverbWet = 1;
		// The playback thread stops after it has ticked, so the keyboard track's section stays listed
		// for renderBlock.
		while (engine.elapsedTime < 20) {
			Thread.sleep(1);
		}
		// Ends the playback thread and waits up to 2 s for it, so renderBlock below runs only on
		// this thread.
		engine.running = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getSimpleName().equals("PlaybackThread")) {
				thread.join(2000);
			}
		}
		// A 10 ms click on key 62.
		ByteBuffer wav = ByteBuffer.allocate(44 + rate / 50).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + rate / 50).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
			.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(rate / 50);
		while (wav.hasRemaining()) {
			wav.putShort((short) 30000);
		}
		File click = new File(controller.get().getCacheDir(), "click.wav");
		Files.write(click.toPath(), wav.array());
		assertTrue(engine.loadClip(62, click.getPath(), (byte) 0));
		engine.sendKeyEvent((short) 2, -1, 62, 100);
		long[] blocks = new long[140];
		for (int b = 0; b < blocks.length; b++) {
			engine.renderBlock();
			// Stepping by 2 reads the left channel only.
			for (int i = 0; i < engine.outputBuffer.length; i += 2) {
				blocks[b] = Math.max(blocks[b], Math.abs(engine.outputBuffer[i]));
			}
		}
		long early = 0, late = 0;
		// Sums blocks 10 to 49 against blocks 100 to 139, so the tail must fall off while still
		// sounding.
		for (int b = 0; b < 40; b++) {
			early += blocks[10 + b];
			late += blocks[100 + b];
		}
		assertTrue("the click sounds", blocks[0] > 0);
		assertTrue("a tail after the click, decaying", early > late && late > 0);
	}
}
