package com.garberex.android.audio3;

/**
 * High pass: a two-pole filter that damps everything below the cutoff.
 */
public class EffectType17 extends AudioEffect {
	
	public EffectType17() {
		super(17, "High pass", new String[] {"Cutoff (Hz)"}, new int[] {5000}, new int[] {500});
	}
	
	@Override
	public void prepare() {
		double w = omega(values[0]), cos = Math.cos(w), alpha = Math.sin(w) / Math.sqrt(2);
		setFilter((1 + cos) / 2, -(1 + cos), (1 + cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
	}
}
