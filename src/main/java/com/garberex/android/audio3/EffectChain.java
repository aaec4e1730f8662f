/*
 * Holds a sound's level, balance, tone and pitch-shift settings plus an ordered list of audio
 * effects, and runs a filtered list of them over sample buffers. Effects appear in activeEffects
 * only when both the chain-wide effectsEnabled flag and the effect's own enabled flag are set.
 * Every method that changes an effect or either flag ends with rebuildActiveEffects, which keeps
 * that list in step. load and save use the same little-endian layout: seven ints, the enabled
 * flag, 18 padding bytes, effectsEnabled, an effect count, then each effect's own data.
 */
package com.garberex.android.audio3;

import android.content.Context;

import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;

import java.io.IOException;
import java.util.ArrayList;

public final class EffectChain {
	
	/*************** static members ***************/
	
	public static String[] getEffectNames() {
		// Builds a new array of nine fixed names on each call; it does not read the effects list.
		return new String[] {"Echo delay", "Flanger (Phaser)", "Reverb", "Bass Booster", "Band pass", "High pass", "Low pass (SP)", "Low pass (FS)", "3D Sound (Stereo)"};
	}
	
	/*************** dynamic members ***************/
	
	public int volume, balance, bass, treble, keyShift, octaveShift, masterVolume, sampleRate;
	public boolean enabled, effectsEnabled;
	/**
	 * Every effect the chain owns, in load or add order; activeEffects is the subset that the
	 * process methods run.
	 */
	ArrayList<AudioEffect> effects;
	public ArrayList<AudioEffect> activeEffects;
	
	/*************** constructor ***************/
	
	public EffectChain() {
		volume = 100;
		balance = 0;
		treble = 0;
		bass = 0;
		keyShift = 0;
		octaveShift = 0;
		masterVolume = 100;
		sampleRate = 44100;
		enabled = false;
		effectsEnabled = false;
		effects = new ArrayList<AudioEffect>();
		activeEffects = new ArrayList<AudioEffect>();

	}
	
	/*************** public methods ***************/
	
	public final String getEffectName(int index) {
		return effects.get(index).name;
	}

	public final void openEffectSettings(int index, Context context) {
		effects.get(index).showSettings(context);
	}
	
	public final int getEffectCount() {
		return effects.size();
	}
	
	public final boolean isEffectEnabled(int index) {
		return effects.get(index).enabled;
	}
	
	public final void setEffectEnabled(int index, boolean value) {
		// Turning any effect on also turns on the chain-wide flag so the effect actually runs;
		// turning one off never clears that flag.
		if (value) effectsEnabled = true;
		effects.get(index).enabled = value;
		rebuildActiveEffects();
	}
	
	/**
	 * Reads each int with readInt and then reverseBytes, which undoes the little-endian order that
	 * save writes. On an IOException the trace is printed and any fields and effects read before
	 * the failure are kept.
	 */
	public final synchronized void load(DataReader reader) {
		clearEffects();
		try {
			volume = Integer.reverseBytes(reader.readInt());
			balance = Integer.reverseBytes(reader.readInt());
			treble = Integer.reverseBytes(reader.readInt());
			bass = Integer.reverseBytes(reader.readInt());
			keyShift = Integer.reverseBytes(reader.readInt());
			octaveShift = Integer.reverseBytes(reader.readInt());
			masterVolume = Integer.reverseBytes(reader.readInt());
			// A stored master volume of 0 is read as 100.
			if (masterVolume == 0) masterVolume = 100;
			enabled = reader.readBoolean();
			// Skips the 18 bytes that save fills with zeros.
			for (int i = 0; i < 18; i++) {
				reader.readByte();
			}
			effectsEnabled = reader.readBoolean();
			int count = Integer.reverseBytes(reader.readInt());
			effects.clear();
			for (int i = 0; i < count; i++) {
				int typeId = Integer.reverseBytes(reader.readInt());
				AudioEffect item = null;
				switch (typeId) {
				case 1:
					item = new EffectType1();
					break;
					
				case 6:
					item = new EffectType6();
					break;
					
				case 8:
					item = new EffectType8();
					break;
					
				case 9:
					item = new EffectType9();
					break;
					
				case 10:
					item = new EffectType10();
					break;
					
				case 17:
					item = new EffectType17();
					break;
					
				case 20:
					item = new EffectType20();
					break;

				case 29:
					item = new EffectType29();
					break;

				case 31:
					item = new EffectType31();
					break;
					
				}
				// A recognised type id reads its own data from the reader and is then attached
				// through addEffect; an unrecognised id creates nothing and reads nothing more.
				if (item != null) {
					item.load(reader);
					addEffect(item);
				}
			}
			rebuildActiveEffects();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Field order here must match load exactly. Each effect appends its own data after the count.
	 */
	public final void save(LittleEndianOutput output) {
		output.writeLittleEndianInt(volume);
		output.writeLittleEndianInt(balance);
		output.writeLittleEndianInt(treble);
		output.writeLittleEndianInt(bass);
		output.writeLittleEndianInt(keyShift);
		output.writeLittleEndianInt(octaveShift);
		output.writeLittleEndianInt(masterVolume);
		try {
			output.writeBoolean(enabled);
			for (int i = 0; i < 18; i++) {
				output.writeByte(0);
			}
			output.writeBoolean(effectsEnabled);
			int count = effects.size();
			output.writeLittleEndianInt(count);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < effects.size(); i++) {
			effects.get(i).save(output);
		}
	}
	
	public final void addEffect(AudioEffect item) {
		// Sets the back-reference and calls prepare before adding, then rebuilds the active list.
		item.chain = this;
		item.prepare();
		effects.add(item);
		rebuildActiveEffects();
	}
	
	/**
	 * Empties both lists without calling release on the effects.
	 */
	public final void clearEffects() {
		effects.clear();
		activeEffects.clear();
	}
	
	public final void removeEffect(int index) {
		effects.remove(index);
		rebuildActiveEffects();
	}
	
	public final void copyFrom(EffectChain subject) {
		copyFromSelective(subject, true, true, true, true, true, true);
	}
	
	/**
	 * Merges effects by typeId instead of replacing the list, and ifVolume also controls bass and
	 * treble. Example: this chain holds types {1, 6} and the subject holds {6, enabled 9}. Type 1
	 * is disabled but kept, type 6 copies the subject's state, and a new type 9 is built, copied
	 * and added. A subject effect of a missing type that is disabled is not added.
	 */
	public final synchronized void copyFromSelective(EffectChain subject, boolean ifVolume, boolean ifBalance, boolean ifKeyShift, boolean ifOctaveShift, boolean ifMasterVolume, boolean ifEffects) {
		if (ifVolume) volume = subject.volume;
		if (ifBalance) balance = subject.balance;
		if (ifVolume) bass = subject.bass;
		if (ifVolume) treble = subject.treble;
		if (ifKeyShift) keyShift = subject.keyShift;
		if (ifOctaveShift) octaveShift = subject.octaveShift;
		if (ifMasterVolume) masterVolume = subject.masterVolume;
		if (ifEffects) {
			activeEffects.clear();
			effectsEnabled = subject.effectsEnabled;
			boolean found;
			for (int i = 0; i < effects.size(); i++) {
				found = false;
				for (int x = 0; x < subject.effects.size(); x++) {
					if (effects.get(i).typeId == subject.effects.get(x).typeId) {
						found = true;
						break;
					}
				}
				if (!found) {
					effects.get(i).enabled = false;
				}
			}
			// The size is taken before any new effect is added, so later subject effects are
			// compared only against effects that already existed.
			int count = effects.size();
			AudioEffect item;
			for (int i = 0; i < subject.effects.size(); i++) {
				found = false;
				for (int x = 0; x < count; x++) {
					if (subject.effects.get(i).typeId == effects.get(x).typeId) {
						found = true;
						effects.get(x).copyFrom(subject.effects.get(i));
						break;
					}
				}
				if (!found) {
					if (subject.effects.get(i).enabled) {
						item = null;
						int classId = subject.effects.get(i).typeId;
						switch (classId) {
						case 1:
							item = new EffectType1();
							break;
							
						case 6:
							item = new EffectType6();
							break;
							
						case 8:
							item = new EffectType8();
							break;
							
						case 9:
							item = new EffectType9();
							break;
							
						case 10:
							item = new EffectType10();
							break;
							
						case 17:
							item = new EffectType17();
							break;
							
						case 20:
							item = new EffectType20();
							break;

						case 29:
							item = new EffectType29();
							break;

						case 31:
							item = new EffectType31();
							break;
							
						}
						if (item != null) {
							item.copyFrom(subject.effects.get(i));
							addEffect(item);
						}
					}
				}
			}
			rebuildActiveEffects();
		}
	}
	
	/**
	 * Calls release on every effect but leaves both lists and all enabled flags unchanged.
	 */
	public final void resetEffects() {
		for (int i = 0; i < effects.size(); i++) {
			effects.get(i).release();
		}
	}
	
	long sampleValue;
	/**
	 * Scales the sample by value percent, then subtracts s²/128000 with the sign of s to bend loud
	 * samples down. Example: 20000 at 100% gives 20000 − 3125 = 16875, and 32767 gives 32767 −
	 * 8388 = 24379. The field sampleValue is shared scratch space between calls.
	 */
	public final void softClipSample(short[] buffer, int index, int value) {
		sampleValue = buffer[index] * value / 100;
		sampleValue = sampleValue - ((sampleValue < 0) ? (sampleValue * sampleValue / -128000) : (sampleValue * sampleValue / 128000));
		buffer[index] = (short)sampleValue;
	}
	
	/*************** active effect list ***************/
	
	public final void rebuildActiveEffects() {
		activeEffects.clear();
		AudioEffect item;
		for (int i = 0; i < effects.size(); i++) {
			item = effects.get(i);
			if (effectsEnabled && item.enabled) {
				item.prepare();
				activeEffects.add(item);
			}
			else {
				item.release();
			}
		}
	}
	
	/*************** apply multi-effect ***************/
	
	int longLoopIndex, shortLoopIndex;
	
	/**
	 * The loop counter is kept in the field longLoopIndex, and i mirrors it on each pass.
	 */
	public final void processLongBuffers(long[] dataL, long[] dataR, int sampleCount) {
		for (int i = longLoopIndex = 0; longLoopIndex < activeEffects.size(); i = ++longLoopIndex) {
			activeEffects.get(i).processLong(dataL, dataR, sampleCount);
		}
	}
	
	public final void processShortBuffer(short[] data, int sampleCount) {
		for (shortLoopIndex = 0; shortLoopIndex < activeEffects.size(); shortLoopIndex++) {
			activeEffects.get(shortLoopIndex).processShort(data, sampleCount);
		}
	}
}
