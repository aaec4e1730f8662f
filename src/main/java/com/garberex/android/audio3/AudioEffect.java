package com.garberex.android.audio3;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;

import java.io.IOException;
import java.util.Arrays;

import tools.photo.video.apps.realpiano.R;

/**
 * One effect of an EffectChain. Its settings are the ints in values, each edited by a slider from
 * 0 to its maximum. The chain hands it one sample at a time: process reads a left and right value
 * and leaves the result in outL and outR. The filter types only set the biquad in prepare.
 */
public abstract class AudioEffect {
	
	public String name;
	public int typeId;
	public boolean enabled;
	public EffectChain chain;
	final String[] labels;
	final int[] maxima, values;
	double outL, outR;
	
	/** Biquad coefficients, normalized by a0, and the last two inputs and outputs of each side. */
	double b0, b1, b2, a1, a2;
	final double[] history = new double[8];
	
	AudioEffect(int typeId, String name, String[] labels, int[] maxima, int[] values) {
		this.typeId = typeId;
		this.name = name;
		this.labels = labels;
		this.maxima = maxima;
		this.values = values;
	}
	
	/** Works out what process needs from values at the chain's sampleRate. */
	public abstract void prepare();
	
	/** By default both sides go through the biquad. */
	void process(double left, double right) {
		outL = filter(left, 0);
		outR = filter(right, 4);
	}
	
	/** Forgets earlier samples, so the next sample starts from silence. */
	public void release() {
		Arrays.fill(history, 0);
	}
	
	/** Processes frame index of both buffers in place. */
	public void processLong(long[] left, long[] right, int index) {
		process(left[index], right[index]);
		left[index] = (long)outL;
		right[index] = (long)outR;
	}
	
	/** Processes sample index of mono input in place: the input feeds both sides, left is kept. */
	public void processShort(short[] data, int index) {
		process(data[index], data[index]);
		data[index] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, outL));
	}
	
	public void copyFrom(AudioEffect subject) {
		enabled = subject.enabled;
		System.arraycopy(subject.values, 0, values, 0, values.length);
	}
	
	/** The chain has already read the type id that save writes first. */
	public void load(DataReader reader) throws IOException {
		enabled = reader.readBoolean();
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.reverseBytes(reader.readInt());
		}
	}
	
	public void save(LittleEndianOutput output) {
		output.writeLittleEndianInt(typeId);
		try {
			output.writeBoolean(enabled);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < values.length; i++) {
			output.writeLittleEndianInt(values[i]);
		}
	}
	
	/** One slider per setting; the effect takes a new value once dragging ends. */
	public void showSettings(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < values.length; i++) {
			final int index = i;
			final TextView label = new TextView(context);
			label.setText(labels[i] + ": " + values[i]);
			SeekBar seekBar = new SeekBar(context);
			seekBar.setMax(maxima[i]);
			seekBar.setProgress(values[i]);
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					values[index] = seekBar.getProgress();
					prepare();
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					label.setText(labels[index] + ": " + progress);
				}
			});
			layout.addView(label);
			layout.addView(seekBar);
		}
		new AlertDialog.Builder(context).setTitle(name).setView(layout)
			.setNegativeButton(context.getString(R.string.close), null)
				.show();
	}
	
	/*************** shared helpers ***************/
	
	/** The angle of hz at the chain's rate, kept between 10 Hz and 45% of the rate. */
	final double omega(int hz) {
		return 2 * Math.PI * Math.min(Math.max(hz, 10), chain.sampleRate * 0.45) / chain.sampleRate;
	}
	
	final void setFilter(double b0, double b1, double b2, double a0, double a1, double a2) {
		this.b0 = b0 / a0;
		this.b1 = b1 / a0;
		this.b2 = b2 / a0;
		this.a1 = a1 / a0;
		this.a2 = a2 / a0;
	}
	
	/** Runs x through the biquad with the history at h (0 left, 4 right). */
	final double filter(double x, int h) {
		double y = b0 * x + b1 * history[h] + b2 * history[h + 1] - a1 * history[h + 2] - a2 * history[h + 3];
		history[h + 1] = history[h];
		history[h] = x;
		history[h + 3] = history[h + 2];
		history[h + 2] = y;
		return y;
	}
	
	/** Clears a delay line, which stays null until the first prepare. */
	static void clear(double[] line) {
		if (line != null) Arrays.fill(line, 0);
	}
	
	/** A delay line of seconds at the chain's rate, kept when it already has that length. */
	final double[] line(double[] old, double seconds) {
		int length = (int)(chain.sampleRate * seconds) + 1;
		return old != null && old.length == length ? old : new double[length];
	}
}
