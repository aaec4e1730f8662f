/*
 * Stores one set of flanger-style parameters: start delay, speed, depth and gain, plus pedal-only
 * and held-only flags. The values come from a numbered preset, can be saved to and loaded from a
 * fixed binary layout, and can be copied from another instance. They can also be edited in a
 * dialog whose seek bars write straight into the fields, so changes apply at once with no confirm
 * step.
 */
package com.garberex.android.music3;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;

import java.io.IOException;

import tools.photo.video.apps.realpiano.R;

public final class FlangerSettings
{
	public int depth, gain, speed, startDelay;
	public boolean enabled, pedalOnly, heldOnly;

	/**
	 * Fields not set by the chosen preset keep Java's default of 0. For example, sel 5 gives all
	 * four numbers 0 and both flags false.
	 */
	public FlangerSettings(int sel) {
		this.enabled = false;
		applyPreset(sel);
	}

	/**
	 * Always clears both flags and never touches enabled. A sel outside 0–3 leaves the four
	 * numbers unchanged.
	 */
	public final void applyPreset(int sel) {
		pedalOnly = false;
		heldOnly = false;
		switch (sel) {
		case 0:
			startDelay = 60;
			speed = 70;
			depth = 0;
			gain = -6;
			break;

		case 1:
			startDelay = 0;
			speed = 40;
			depth = 120;
			gain = 0;
			heldOnly = true;
			break;

		case 2:
			startDelay = 100;
			speed = 20;
			depth = 50;
			gain = 0;
			break;

		case 3:
			startDelay = 120;
			speed = 30;
			depth = 50;
			gain = 120;
			break;

		}
	}
	
	/**
	 * Layout: enabled, 3 ignored booleans, 16 ignored bytes, startDelay, pedalOnly, heldOnly, 2
	 * ignored booleans, speed, depth, gain. Ints are byte-reversed to match save.
	 */
	public final void load(DataReader reader) {
		try {
			enabled = reader.readBoolean();
			reader.readBoolean();
			reader.readBoolean();
			reader.readBoolean();
			for (int i = 0; i < 16; i++) {
				reader.readByte();
			}
			startDelay = Integer.reverseBytes(reader.readInt());
			pedalOnly = reader.readBoolean();		
			heldOnly = reader.readBoolean();
			reader.readBoolean();
			reader.readBoolean();
			speed = Integer.reverseBytes(reader.readInt());
			depth = Integer.reverseBytes(reader.readInt());
			gain = Integer.reverseBytes(reader.readInt());
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes false or zero in every slot that load reads and discards, which keeps the two layouts
	 * the same size.
	 */
	public final void save(LittleEndianOutput output) {
		try {
			output.writeBoolean(enabled);
			output.writeBoolean(false);
			output.writeBoolean(false);
			output.writeBoolean(false);
			for (int i = 0; i < 16; i++) {
				output.writeByte(0);
			}
			output.writeLittleEndianInt(startDelay);
			output.writeBoolean(pedalOnly);
			output.writeBoolean(heldOnly);
			output.writeBoolean(false);
			output.writeBoolean(false);
			output.writeLittleEndianInt(speed);
			output.writeLittleEndianInt(depth);
			output.writeLittleEndianInt(gain);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies exactly the fields that save persists.
	 */
	public final void copyFrom(FlangerSettings subject) {
		this.enabled = subject.enabled;
		this.startDelay = subject.startDelay;
		this.pedalOnly = subject.pedalOnly;
		this.heldOnly = subject.heldOnly;
		this.speed = subject.speed;
		this.depth = subject.depth;
		this.gain = subject.gain;
	}
	
	/**
	 * Shows four rows, each pairing a label with a seek bar and a value text. Dragging a bar
	 * updates its field immediately. Releasing it calls notifyDataSetChanged, which rebuilds the
	 * rows from the current values. The close button only dismisses the dialog.
	 */
	public final void showSettingsDialog(String title, final Context context) {
		new AlertDialog.Builder(context).setTitle(title)
			.setAdapter(new ArrayAdapter<String>(context, R.layout.lst_volume, android.R.id.text1, new String[] {"Start Delay", "Speed", "Depth", "Gain"}){

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// Rows can be rebuilt or recycled, so every call sets the range and progress
					// again and attaches a new listener for its position.
					View view = super.getView(position, convertView, parent);
					final TextView textView = (TextView)view.findViewById(R.id.value);
					SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekbar);
					switch (position) {
					case 0:
						// Start delay maps one to one onto progress 0–2000.
						seekBar.setMax(2000);
						seekBar.setProgress(startDelay);
						textView.setText(Integer.toString(startDelay));
						seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {							
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								notifyDataSetChanged();
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// The fromUser check stops the setProgress calls made while
								// binding the row from writing back into the field.
								if (fromUser) {
									startDelay = progress;
									textView.setText(Integer.toString(startDelay));
								}
							}
						});
						break;

					case 1:
						// Speed is stored one above the progress, giving 1–150. For example, speed
						// 70 is shown at progress 69.
						seekBar.setMax(149);
						seekBar.setProgress(speed - 1);
						textView.setText(Integer.toString(speed));
						seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {							
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								notifyDataSetChanged();
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									speed = progress + 1;
									textView.setText(Integer.toString(speed));
								}
							}
						});
						break;

					case 2:
						// Depth uses the same offset as speed, giving 1–300.
						seekBar.setMax(299);
						seekBar.setProgress(depth - 1);
						textView.setText(Integer.toString(depth));
						seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {							
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								notifyDataSetChanged();
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									depth = progress + 1;
									textView.setText(Integer.toString(depth));
								}
							}
						});
						break;

					case 3:
						// Gain is offset by 250, giving −250 to 250. For example, preset 0's gain
						// of −6 is shown at progress 244.
						seekBar.setMax(500);
						seekBar.setProgress(gain + 250);
						textView.setText(Integer.toString(gain));
						seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {							
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								notifyDataSetChanged();
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									gain = progress - 250;
									textView.setText(Integer.toString(gain));
								}
							}
						});
						break;

					}
					return view;
				}
				
			}, null)
			.setNegativeButton(context.getString(R.string.close), null)
				.show();
	}
	
}
