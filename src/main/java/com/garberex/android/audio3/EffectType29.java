package com.garberex.android.audio3;

/**
 * Low pass (FS): a two-pole filter, a steep slope above the cutoff, with a resonance peak there.
 */
public class EffectType29 extends AudioEffect {
	
	public EffectType29() {
		super(29, "Low pass (FS)", new String[] {"Cutoff (Hz)", "Resonance (Q x10)"}, new int[] {10000, 100}, new int[] {1000, 7});
	}
	
	@Override
	public void prepare() {
		double w = omega(values[0]), cos = Math.cos(w), alpha = Math.sin(w) / (2 * Math.max(5, values[1]) / 10.0);
		setFilter((1 - cos) / 2, 1 - cos, (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
	}
}
