package com.garberex.android.audio3;

/**
 * 3D Sound (Stereo): widens the side signal and adds a delayed copy of the middle to the left and
 * subtracts it from the right, so even mono input comes out with different sides.
 */
public class EffectType31 extends AudioEffect {
	
	double[] middle;
	int position, delay;
	double width, spread;
	
	public EffectType31() {
		super(31, "3D Sound (Stereo)", new String[] {"Width (%)", "Spread (%)", "Delay (ms)"}, new int[] {200, 100, 30}, new int[] {150, 50, 12});
	}
	
	@Override
	public void prepare() {
		middle = line(middle, 0.031);
		delay = Math.max(1, values[2] * chain.sampleRate / 1000);
		width = values[0] / 100.0;
		spread = values[1] / 100.0;
	}
	
	@Override
	void process(double l, double r) {
		int n = middle.length, p = position % n;
		middle[p] = (l + r) / 2;
		double side = (l - r) / 2 * width + middle[(p + n - delay) % n] * spread;
		outL = middle[p] + side;
		outR = middle[p] - side;
		position = p + 1;
	}
	
	@Override
	public void release() {
		clear(middle);
	}
}
