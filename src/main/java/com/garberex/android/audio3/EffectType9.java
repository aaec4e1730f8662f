package com.garberex.android.audio3;

/**
 * Bass Booster: a low shelf that lifts everything below the frequency by the boost.
 */
public class EffectType9 extends AudioEffect {
	
	public EffectType9() {
		super(9, "Bass Booster", new String[] {"Frequency (Hz)", "Boost (dB)"}, new int[] {500, 18}, new int[] {120, 9});
	}
	
	@Override
	public void prepare() {
		double w = omega(values[0]), cos = Math.cos(w), a = Math.pow(10, values[1] / 40.0);
		double alpha = Math.sin(w) / Math.sqrt(2), root = 2 * Math.sqrt(a) * alpha;
		setFilter(a * ((a + 1) - (a - 1) * cos + root), 2 * a * ((a - 1) - (a + 1) * cos), a * ((a + 1) - (a - 1) * cos - root),
				(a + 1) + (a - 1) * cos + root, -2 * ((a - 1) + (a + 1) * cos), (a + 1) + (a - 1) * cos - root);
	}
}
