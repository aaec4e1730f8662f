package com.garberex.android.audio3;

/**
 * Band pass: passes the band around the center frequency; a larger Q makes the band narrower.
 */
public class EffectType10 extends AudioEffect {
	
	public EffectType10() {
		super(10, "Band pass", new String[] {"Center (Hz)", "Q (x10)"}, new int[] {10000, 100}, new int[] {1000, 10});
	}
	
	@Override
	public void prepare() {
		double w = omega(values[0]), alpha = Math.sin(w) / (2 * Math.max(1, values[1]) / 10.0);
		setFilter(alpha, 0, -alpha, 1 + alpha, -2 * Math.cos(w), 1 - alpha);
	}
}
