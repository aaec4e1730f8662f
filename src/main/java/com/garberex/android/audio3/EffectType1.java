/*
 * Echo delay on both sides: prepare sizes two 2-second ring buffers and turns the settings into a
 * sample delay and gains, so process must come after prepare.
 */
package com.garberex.android.audio3;

/**
 * Echo delay: each side repeats after the delay time, every repeat fed back at the feedback level.
 */
public class EffectType1 extends AudioEffect {
	
	double[] left, right;
	int position, delay;
	double feedback, mix;
	
	public EffectType1() {
		super(1, "Echo delay", new String[] {"Delay (ms)", "Feedback (%)", "Mix (%)"}, new int[] {2000, 90, 100}, new int[] {300, 40, 50});
	}
	
	@Override
	public void prepare() {
		left = line(left, 2);
		right = line(right, 2);
		// At most 2 seconds of samples, one fewer than the line holds; at least 1 keeps the read
		// slot apart from the write slot.
		delay = Math.max(1, values[0] * chain.sampleRate / 1000);
		feedback = values[1] / 100.0;
		mix = values[2] / 100.0;
	}
	
	@Override
	void process(double l, double r) {
		// q is the slot written delay samples ago, wrapping around the ring.
		int n = left.length, p = position % n, q = (p + n - delay) % n;
		left[p] = l + left[q] * feedback;
		right[p] = r + right[q] * feedback;
		outL = l + left[q] * mix;
		outR = r + right[q] * mix;
		position = p + 1;
	}
	
	@Override
	public void release() {
		clear(left);
		clear(right);
	}
}
