package com.garberex.android.audio3;

/**
 * Low pass (SP): a single-pole filter, a gentle slope above the cutoff.
 */
public class EffectType20 extends AudioEffect {
	
	public EffectType20() {
		super(20, "Low pass (SP)", new String[] {"Cutoff (Hz)"}, new int[] {10000}, new int[] {1000});
	}
	
	@Override
	public void prepare() {
		double k = 1 - Math.exp(-omega(values[0]));
		setFilter(k, 0, 0, 1, k - 1, 0);
	}
}
