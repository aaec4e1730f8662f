package com.garberex.android.audio3;

/**
 * Flanger (Phaser): each side is mixed with a copy whose short delay sweeps with a slow sine, the
 * right side a quarter turn behind the left.
 */
public class EffectType6 extends AudioEffect {
	
	double[] left, right;
	int position;
	double phase, step, depth, feedback, mix;
	
	public EffectType6() {
		super(6, "Flanger (Phaser)", new String[] {"Rate (0.1 Hz)", "Depth (ms)", "Feedback (%)", "Mix (%)"}, new int[] {50, 10, 90, 100}, new int[] {5, 3, 50, 70});
	}
	
	@Override
	public void prepare() {
		left = line(left, 0.02);
		right = line(right, 0.02);
		step = 2 * Math.PI * Math.max(1, values[0]) / 10.0 / chain.sampleRate;
		depth = values[1] * chain.sampleRate / 1000.0;
		feedback = values[2] / 100.0;
		mix = values[3] / 100.0;
	}
	
	@Override
	void process(double l, double r) {
		int n = left.length, p = position % n;
		phase = (phase + step) % (2 * Math.PI);
		double dl = read(left, p, 1 + depth * (1 + Math.sin(phase)) / 2);
		double dr = read(right, p, 1 + depth * (1 + Math.cos(phase)) / 2);
		left[p] = l + dl * feedback;
		right[p] = r + dr * feedback;
		outL = l + dl * mix;
		outR = r + dr * mix;
		position = p + 1;
	}
	
	/** The value delay samples before p, between two stored samples read linearly. */
	static double read(double[] line, int p, double delay) {
		int n = line.length, whole = (int)delay;
		double part = delay - whole;
		return line[(p + n - whole) % n] * (1 - part) + line[(p + 2 * n - whole - 1) % n] * part;
	}
	
	@Override
	public void release() {
		clear(left);
		clear(right);
	}
}
