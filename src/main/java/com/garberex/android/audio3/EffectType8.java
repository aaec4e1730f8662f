package com.garberex.android.audio3;

import java.util.Arrays;

/**
 * Reverb: the mono sum runs through four damped feedback combs and two allpasses per side, the
 * right side's lines a little longer than the left's.
 */
public class EffectType8 extends AudioEffect {
	
	static final int[] COMB = {1116, 1188, 1277, 1356}, PASS = {556, 441};
	final double[][] lines = new double[12][];
	final int[] positions = new int[12];
	final double[] damped = new double[8];
	double feedback, damping, mix;
	
	public EffectType8() {
		super(8, "Reverb", new String[] {"Room size (%)", "Damping (%)", "Mix (%)"}, new int[] {100, 100, 100}, new int[] {50, 50, 30});
	}
	
	@Override
	public void prepare() {
		// Lines 0-3 and 4-7 are the combs of each side, 8-9 and 10-11 the allpasses; the lengths
		// are samples at 44100 Hz.
		for (int i = 0; i < 12; i++) {
			int samples = i < 8 ? COMB[i % 4] + (i < 4 ? 0 : 23) : PASS[i % 2] + (i < 10 ? 0 : 23);
			lines[i] = line(lines[i], samples / 44100.0);
		}
		feedback = 0.7 + values[0] * 0.0028;
		damping = values[1] * 0.004;
		mix = values[2] / 100.0;
	}
	
	@Override
	void process(double l, double r) {
		double in = (l + r) * 0.05;
		outL = l + side(in, 0, 8) * mix;
		outR = r + side(in, 4, 10) * mix;
	}
	
	double side(double in, int comb, int pass) {
		double out = 0;
		for (int i = comb; i < comb + 4; i++) {
			double[] line = lines[i];
			int p = positions[i] % line.length;
			damped[i] = line[p] * (1 - damping) + damped[i] * damping;
			out += line[p];
			line[p] = in + damped[i] * feedback;
			positions[i] = p + 1;
		}
		for (int i = pass; i < pass + 2; i++) {
			double[] line = lines[i];
			int p = positions[i] % line.length;
			double delayed = line[p];
			line[p] = out + delayed * 0.5;
			out = delayed - out * 0.5;
			positions[i] = p + 1;
		}
		return out;
	}
	
	@Override
	public void release() {
		for (double[] line : lines) {
			clear(line);
		}
		Arrays.fill(damped, 0);
	}
}
