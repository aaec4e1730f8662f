/*
 * Mixes sampled instrument voices into a pair of stereo long buffers, one block per render call.
 * noteOn resolves the instrument's preset and layers, and playNote picks a sample key and computes
 * pitch, pan and volume. playNote then either bends the newest voice toward the new key or hands
 * the voice to allocateVoice, which fills a slot in channels. render advances each live voice,
 * applies the per-voice effects, resamples into the output and removes finished voices by shifting
 * the array down. Callers must set bufferLeft, bufferRight and bufferLength before render, and
 * setPatch or load fills settings and effects.
 */
package com.garberex.android.music3;

import com.garberex.android.audio3.EffectChain;
import com.garberex.android.io.DataReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class VoiceMixer {

	/**
	 * Scratch state for render, overwritten for each voice in turn rather than kept per channel;
	 * looping and finished are recomputed for every voice.
	 */
	boolean looping, finished;
	int renderMode, bufferLength;
	/**
	 * Frame indexes and sample offsets used while resampling the current voice; sampleIndex2 and
	 * sampleIndex3 are only used by the four-point interpolation.
	 */
	int outIndex, channelIndex, sampleIndex, sampleIndex2, sampleIndex3, nextIndex;
	int frameOffset, frameOffset2, frameOffset3, nextFrameOffset;
	int frameShift, channelOffset, lastIndex;
	int pedalState, loopStart, loopEnd;
	int masterVolumeL, masterVolumeR;

	/**
	 * The up to four neighbouring sample values and powers of the fractional position used by the
	 * interpolating render modes.
	 */
	float sampleA, sampleB, sampleC, sampleD;
	float fraction, fractionSq, fractionCube;		
			
	short[] sampleData;	
	Channel currentChannel;
	Clip currentZone;
	RhythmEngine engine;
	
	/**
	 * voiceMode picks the volume formula in playNote, the voice limit in allocateVoice (10 in mode
	 * 0, 14 otherwise) and whether render applies effects (modes 0 and 2); modes from 6 up drop
	 * the key and pitch shifts. patchIndex is -1 while no preset is selected.
	 */
	int voiceMode, patchIndex;
	/**
	 * activeCount is the number of live voices, held in channels[0..activeCount-1] in start order;
	 * frameCounter grows by one per render and paces the slow release decay.
	 */
	int activeCount, frameCounter;
	Channel[] channels;
	EffectChain settings;
	/**
	 * Render reads slot 0 for repeat, 1 for glide, 2 for pitch shake and 3 for volume shake;
	 * playNote also reads slot 1 to decide whether to bend the newest voice.
	 */
	FlangerSettings[] effects;
	/**
	 * bufferLeft and bufferRight are the mix destination set by the caller; outputLeft and
	 * outputRight point either at them or at the engine's scratch arrays, depending on whether the
	 * effect chain has active effects.
	 */
	long[] bufferLeft, bufferRight, outputLeft, outputRight;
	
	/**
	 * Builds eight effect slots, each set up for its own index, and leaves channels and all
	 * buffers null until allocateVoice and the caller supply them.
	 */
	public VoiceMixer(RhythmEngine engine) {
		patchIndex = -1;
		channels = null;
		effects = new FlangerSettings[8];
		bufferLeft = null;		bufferRight = null;
		outputLeft = null;		outputRight = null;
		this.engine = engine;
		voiceMode = 0;
		activeCount = 0;
		channels = null;
		frameCounter = 0;
		settings = new EffectChain();
		for (int i = 0; i < effects.length; i++) effects[i] = new FlangerSettings(i);
	}//
	
	/**Removes all voices and resets the effect settings.**/
	public final void reset() {
		// Clears Close on the live voices and then forgets them, so later allocateVoice calls
		// reuse the slots; channels must already exist whenever activeCount is above zero.
		for (int i = 0; i < activeCount; i++) channels[i].Close = false;
		activeCount = 0;
		settings.resetEffects();
	}//
	
	/**Releases all channels associated with a specific sound ID.**/
	public final void releaseById(int id) {
		// Every voice with a matching ID is marked, not just the first; render then fades it out
		// instead of cutting it.
		for (int i = 0; i < activeCount; i++) {
			if (channels[i].ID == id) channels[i].Close = true;
		}//
	}//
	
	/**Releases all channels, optionally clearing their pedal mode.**/
	public final void releaseAll(boolean resetPedal) {
		for (int i = 0; i < activeCount; i++) {
			// A PedalMode of 0 makes render treat the closed voice as unpedalled, which selects
			// the fast fade.
			if (resetPedal) channels[i].PedalMode = 0;
			channels[i].Close = true;
		}//
	}//
	
	/**Lets the voices go when the track stops; a running track keeps them.**/
	public final void setRunning(boolean running) {
		if (!running) releaseAll(false);
	}//
	
	/**Configures an instrument preset by initializing and loading effects settings for a specified preset index.**/
	public final void setPatch(int instIndex, int index) {
		// Negative indexes clear the preset, and so does an index at or beyond variantCount: with
		// three variants, index 3 clears and leaves patchIndex at -1.
		boolean clear = index < 0 ? true : false;
		
		if (!clear) {
			Instrument inst = engine.patternBank.getTrack(instIndex);
			if (inst.variantCount <= index) { clear = true;	index = -1; }
			else {
				patchIndex = index;
				// Loads the preset's effect chain and its eight effect slots into this mixer's own
				// settings and effects.
				settings.copyFrom(inst.presets[patchIndex].effectChain);				
				for (int i = 0; i < effects.length; i++) effects[i].copyFrom(inst.presets[patchIndex].settings[i]);				
			}//
		}//
		
		if (clear) {
			settings.clearEffects();
			for (int i = 0; i < effects.length; i++) {
				// Each slot is switched off and then given the defaults for its index.
				effects[i].enabled = false;
				effects[i].applyPreset(i);
			}//
			
			patchIndex = index;
		}//
	}//
	
	private void playNote(int zone, int id, int key, int velocity, int length, int instIndex, int ochestraIndex, int volumePercent, int panOffset, int soundPitchAdd, int pitchMove, int pedalMode, int pedal, boolean effectAllow, int channel, int repeat) {
		// Gets its result in stages: shift the key and pitch, choose a sample key from the layer,
		// derive left and right volumes and a release stability, then either retarget the newest
		// voice or allocate a new one, and finally maybe start an extra sound-pool sound.
		final Instrument inst = engine.patternBank.getTrack(instIndex);
			
		int octave;
		
		// Balance is capped at 100, so only one side attenuates. In voiceMode 0 with balance -30
		// the result is 70 * velocity / 100.
		final int mixVolume = voiceMode == 0 ? Math.min(100, engine.mainTrack.balance + 100) * velocity / 100 :
			engine.thirdTrack.volume * velocity * Math.min(100, 100 - engine.mainTrack.balance) / 10000 * Math.min(100, inst.kind == 0 ? 100 - engine.thirdTrack.balance : engine.thirdTrack.balance + 100) / 100;

		int drumSoundAdd;
		//--------------<cancel effects>--------------//
		if (voiceMode >= 6) {
			soundPitchAdd = 0;
			drumSoundAdd = 0;
		} else {
			drumSoundAdd = settings.keyShift + engine.mainTrack.keyShift;
			int octaveShift = settings.octaveShift + (voiceMode == 0 ? engine.mainTrack : engine.thirdTrack).octaveShift;
			if (inst.kind == 0) {
				soundPitchAdd += settings.treble + engine.mainTrack.treble;
				key += octaveShift * 12 + drumSoundAdd;
			}//
		}//
		
		//--------------<sample key>--------------//
		int sampleKey = -1;
		// A key outside 0..127 leaves sampleKey at -1, so the note is dropped below.
		if (key >= 0 && key < 128) {
			switch (inst.layers[zone].mode) {
				case 0: {
					// Nearest key that has a sample
					int minDistance = 127;
					for (int k = 0; k < 128; k++) {
						if (inst.layers[zone].hasSample(k) && Math.abs(key - k) < minDistance) {
							minDistance = Math.abs(key - k);
							sampleKey = k;
						}//
					}//
					break;
				}//
				// The probing in this case never assigns sampleKey, and the case has no break, so
				// it falls into case 2 and a voice plays only when the key has its own sample.
				case 1: {
					int low = 0;
					int high = -1;
					while (low < 128) {
						if (inst.layers[zone].hasSample(low)) {
							for (high = 127; high >= 0; high--) {
								if (inst.layers[zone].hasSample(high)) {
									int span = high - low + 1;
									if (span > 0) {
										low = key;
										for (int step = 0; step <= 128 / span && inst.layers[zone].hasSample(low); step++) {
											low += span;
											if (low < 128) {
												while (low - span >= 0) low -= span;
											}//
										}//
										high = -1;
										break;
									}//
								}//
							}//
							if (low > 0) {
								int step = low;
								int probe = key;
								for (; step <= 128 / low && inst.layers[zone].hasSample(probe); step++) {
									if (!inst.layers[zone].hasSample(probe)) {
										step = probe;
										continue;
									}//
									probe += low;
									if (probe < 128) {
										while (probe - low >= 0) probe -= low;
									}//
								}//
								high = -1;
								low = probe;
							}//
							break;
						}//
						low++;
					}//
					int start = -1;
					while (high >= 0) {
						if (inst.layers[zone].hasSample(high)) {
							int span = high - start + 1;
							if (span > 0) {
								int probe = key;
								while (start <= 128 / span) {
									if (!inst.layers[zone].hasSample(probe)) {
										probe += span;
										if (probe < 128) {
											while (probe - span >= 0) probe -= span;
										}//
										continue;
									}//
									start = probe;
								}//
								start = probe;
								high = -1;
							}//
						}//
					}//
					if (start > 0) {
						int step = start;
						int probe = key;
						while (step <= 128 / start) {
							if (!inst.layers[zone].hasSample(probe)) {
								step = probe;
								continue;
							}//
							probe += start;
							if (probe < 128) {
								while (probe - start >= 0) probe -= start;
							}//
						}//
					}//
					// then checked like mode 2
				}//
				// Reached directly and by falling through from case 1.
				case 2:
					// Exact key only
					if (inst.layers[zone].hasSample(key)) sampleKey = key;
					break;
				default:
					break;
			}//
		}//
				
		// Without a sample key nothing plays: no voice is allocated and no sound-pool sound
		// starts.
		if (sampleKey == -1) return;
		final Clip Sample = inst.layers[zone].clips[sampleKey];
		// A zero gain or zero volumeScale leaves volumePercent unscaled. Gain 80, volumeScale 50 and
		// volumePercent 100 give 40.
		int gainVolume = (inst.gain == 0 || Sample.volumeScale == 0) ? volumePercent : inst.gain * volumePercent * Sample.volumeScale / 10000;
		int pan = inst.pan + panOffset + Sample.pan;
		int volume = gainVolume * mixVolume;
		// Pan only attenuates the opposite side: pan 20 with gainVolume 100 and mixVolume 100
		// (volume 10000) gives left 80*10000/10000 = 80 and right 100.
		int leftVolume = Math.min(100, 100 - pan) * volume / 10000;
		int rightVolume = Math.min(100, pan + 100) * volume / 10000;
		int averageVolume = (leftVolume + rightVolume) / 2;
		// Level 50 with left 80 and right 100 (average 90) gives 50*100/90 = 55, then times both
		// master volumes of 100 over 10000 stays 55; a zero average uses the level directly. A
		// value of 0 or below becomes 1 in allocateVoice, since render divides by it.
		int stability = (averageVolume != 0 ? inst.layers[zone].level * 100 / averageVolume : inst.layers[zone].level) * settings.masterVolume * engine.mainTrack.masterVolume / 10000;
		
		// Glide the last voice to the new key instead of starting a new one
		if (effects[1].enabled && activeCount != 0 && (!effects[1].heldOnly || !channels[activeCount - 1].Close) && (!effects[1].pedalOnly || pedal != 0) && Math.abs(channels[activeCount - 1].Key - key) <= effects[1].depth / 4 && (channels[activeCount - 1].VolumeL + channels[activeCount - 1].VolumeR > ((volume / 128) - (effects[1].gain + 250)))) {
			// The newest voice takes the new ID, is reopened, and its old Pitch becomes the glide
			// start; the new Pitch is computed from that voice's own BaseKey, and the ratio of
			// sample rate to engine rate converts it to a step per output frame.
			channels[activeCount - 1].ID = id;
			channels[activeCount - 1].Close = false;
			channels[activeCount - 1].Pedal = pedal;
			channels[activeCount - 1].iKeyConnectionPitch = channels[activeCount - 1].Pitch;
			channels[activeCount - 1].Pitch = (int)Math.round((RhythmEngine.noteFrequency(key, channels[activeCount - 1].BaseKey, drumSoundAdd, engine.instrumentBank.getTrack(ochestraIndex).tuning.values, inst.kind == 0, Sample.pitchCents + 2048 + soundPitchAdd) * Sample.sample.sampleRate / engine.sampleRate));
			// A pitch gap of 4096 with speed 2 gives 4096*20/8192 = 10 per render block; a step
			// that truncates to 0 is forced to +1 or -1 so the glide still reaches its target.
			channels[activeCount - 1].iKeyConnectionSpeed = (channels[activeCount - 1].Pitch - channels[activeCount - 1].iKeyConnectionPitch) * effects[1].speed * 10 / 8192;
			if (channels[activeCount - 1].iKeyConnectionSpeed != 0) return;
			if (channels[activeCount - 1].Pitch - channels[activeCount - 1].iKeyConnectionPitch > 0) channels[activeCount - 1].iKeyConnectionSpeed = 1;
			else channels[activeCount - 1].iKeyConnectionSpeed = -1;
			return;
		}//

		// Passing channel -1 appends a voice; any other value overwrites that slot without
		// changing activeCount.
		allocateVoice(id, 2, key, sampleKey, (int)Math.round((RhythmEngine.noteFrequency(key, sampleKey, drumSoundAdd, engine.instrumentBank.getTrack(ochestraIndex).tuning.values, inst.kind == 0, Sample.pitchCents + 2048 + soundPitchAdd) * Sample.sample.sampleRate / engine.sampleRate)),
				pitchMove, length, leftVolume, rightVolume, stability, inst.layers[zone].looped, settings.enabled, pedalMode, pedal, Sample, effectAllow, channel);

		// Extra sound played through the sound pool
		if (repeat > 1 && (octave = key / 12) >= 3 && octave <= 9 && engine.cachedFiles.indexOfKey(engine.drumSounds[octave]) < 0) {
			if (repeat == 3 && activeCount > 0) {
				channels[activeCount - 1].dVolumeStarter = 0;
			}//
			float pitch = (1.0f + soundPitchAdd / 2048.0f) * pitchMove / 1000.0f;
			int soundVolumeL, soundVolumeR;
			// Positive balance trims the left side and negative balance trims the right: balance
			// 40 scales the left by 60/100.
			if (settings.balance > 0) {
				soundVolumeR = settings.volume * rightVolume;
				soundVolumeL = settings.volume * leftVolume * (100 - settings.balance) / 100;
			} else {
				soundVolumeR = settings.volume * rightVolume * (settings.balance + 100) / 100;
				soundVolumeL = settings.volume * leftVolume;
			}//
			// Settings volume 100, side volume 100 and track volume 100 give 100*100*100/2000000 =
			// 0.5. The rate uses only the pitch class of the key with base 0.
			engine.soundPool.play(engine.drumSounds[octave], soundVolumeL * engine.mainTrack.volume / 2000000.0f, engine.mainTrack.volume * soundVolumeR / 2000000.0f, 0, 0, (float)RhythmEngine.noteFrequency(key % 12, 0, drumSoundAdd % 12, engine.instrumentBank.getTrack(ochestraIndex).tuning.values, inst.kind == 0, pitch));
		}//

	}//
	
	public final void noteOn(int id, int key, int velocity, boolean bReleaseZone, int length, int instIndex, int ochestraIndex, int volumePercent, int panOffset, final int soundPitchAdd, int pitchMove, int pedalMode, int pedal, boolean effectAllow, int channel, int repeat) {
		// Instruments without variants play zone 0 once. Otherwise the current preset plays its
		// release slot when bReleaseZone is set and that slot is 0 or more, or else its main slot,
		// and each valid keyMap entry adds one more layer.
		final Instrument inst = engine.patternBank.getTrack(instIndex);
		if (inst.variantCount == 0) {
			playNote(0, id, key, velocity, length, instIndex, ochestraIndex, volumePercent, panOffset, soundPitchAdd, pitchMove, pedalMode, pedal, effectAllow, channel, repeat);
			return;
		}//
		
		int Sec;
		// The first note selects preset 0; after that patchIndex keeps whatever setPatch last
		// chose.
		if (patchIndex < 0) setPatch(instIndex, 0);
		// A mode with no slot of its own (below 0) plays zone 0, as a pattern without modes does.
		int instSlot = Math.max(0, inst.presets[patchIndex].slot);
		playNote(bReleaseZone && inst.presets[patchIndex].releaseSlot >= 0 ? inst.presets[patchIndex].releaseSlot : instSlot, id, key, velocity, length, instIndex, ochestraIndex, volumePercent, panOffset, soundPitchAdd, pitchMove, pedalMode, pedal, effectAllow, channel, repeat);
		
		for (Sec = 0; Sec < inst.presets[patchIndex].keyMap.length; Sec++) {
			// Entries outside 0..layerCount-1 are skipped.
			if (inst.presets[patchIndex].keyMap[Sec] >= 0 && inst.presets[patchIndex].keyMap[Sec] < inst.layerCount)
				playNote(inst.presets[patchIndex].keyMap[Sec], id, key, velocity, length, instIndex, ochestraIndex, volumePercent, panOffset, soundPitchAdd, pitchMove, pedalMode, pedal, effectAllow, -1, 0);
		}//
	}//
	
	//-----------------<voices>-------------------//
	public final synchronized void allocateVoice(int id, int musicEvent, int Key, int BaseKey, int Pitch, int PitchMove, int Length, int VolumeL, int VolumeR, int Stability, boolean AutoClose, boolean ForceLoop, int PedalMode, int Pedal, Clip InstSec, boolean EffectAllow, int index) {
		if (channels == null) {
			// The slots are created once and then reused; copyFrom moves voice data between them
			// rather than swapping the objects.
			channels = new Channel[14];
			for (int i = 0; i < channels.length; i++) channels[i] = new Channel();
		}//
		
		// When full, the oldest voice at index 0 is dropped by shifting the rest down: with 10
		// live voices in mode 0 the count becomes 9 and the new voice goes into slot 9.
		while (activeCount >= (voiceMode == 0 ? 10 : 14)) {
			for (int i = 0; i < activeCount - 1; i++) {
				channels[i].copyFrom(channels[i + 1]);
			}//
			activeCount--;
		}//
		
		// An explicit index overwrites that slot in place; a slot at or beyond activeCount is
		// written but not rendered until the count reaches it.
		Channel newChannel = index == -1 ? channels[activeCount] : channels[index];
		newChannel.ID = id;
		newChannel.Event = musicEvent;
		newChannel.Key = Key;
		newChannel.BaseKey = BaseKey;
		newChannel.Length = Length;
		newChannel.PitchMove = PitchMove;
		newChannel.Pitch = Pitch;
		newChannel.iPitch = 0;
		// PitchMove is in thousandths: Pitch 2048 with PitchMove 1500 gives 3072, and 1000 leaves
		// the pitch unchanged.
		newChannel.dPitch = Pitch * PitchMove / 1000;
		newChannel.diPitch = 0.0f;
		newChannel.dPitchChangeValue = 0.0f;
		newChannel.VolumeL = VolumeL;
		newChannel.VolumeR = VolumeR;
		newChannel.iFirstVolumeL = VolumeL;
		newChannel.iFirstVolumeR = VolumeR;
		newChannel.iVolumeL = 0;
		newChannel.iVolumeR = 0;
		newChannel.dVolumeL = VolumeL;
		newChannel.dVolumeR = VolumeR;
		newChannel.diVolumeL = 0.0f;
		newChannel.diVolumeR = 0.0f;
		newChannel.dVolumeSubValue = 0.0f;
		// 1.0 means no fade-in; playNote may lower it afterwards.
		newChannel.dVolumeStarter = 1.0f;
		newChannel.iKeyRepeatStart = 0;
		newChannel.iKeyRepeatCount = 0;
		newChannel.iKeyConnectionStart = 0;
		newChannel.iKeyConnectionPitch = 0;
		newChannel.iKeyConnectionSpeed = 0;
		newChannel.iPitchShakeStart = 0;
		newChannel.iPitchShakeCount = 0;
		newChannel.iVolumeShakeStart = 0;
		newChannel.iVolumeShakeCount = 0;
		newChannel.Stability = (Stability <= 0 ? 1 : Stability);
		newChannel.AutoClose = AutoClose;
		newChannel.ForceLoop = ForceLoop;
		newChannel.PedalMode = PedalMode;
		newChannel.Pedal = Pedal;
		newChannel.InstSec = InstSec;
		newChannel.Close = false;
		newChannel.Position = 0;
		newChannel.EffectAllow = EffectAllow;
		
		if (index == -1) activeCount++;
	}//
	
	/**
	 * Selects voices by the high byte of their ID, by an exact ID in 1..0xFFFF, or all voices when
	 * updateAll is set; ID 0x0305 matches noteID 3. Only event types 2 and 4 that are still held
	 * are changed.
	 */
	public final void updateVoices(int noteID, int noteBaseID, int scaleVolumeX100, int volumeBalance, int newPitchMoveX1k, boolean updateAll) {
		for (int i = 0; i < activeCount; i++) {
			if (updateAll || (channels[i].ID & 0xFF00) >> 8 == noteID || (noteBaseID > 0 && noteBaseID <= 0xFFFF && channels[i].ID == noteBaseID)) {
				if (channels[i].Event != 2 && channels[i].Event != 4) continue;
				if (!channels[i].Close) {
					if (scaleVolumeX100 < 0) {
						// Negative values give an absolute volume
						int volume = -scaleVolumeX100;
						channels[i].VolumeL = volume * Math.min(100, 100 - volumeBalance) / 100;
						channels[i].VolumeR = volume * Math.min(100, 100 + volumeBalance) / 100;
					} else {
						// Scaling starts from the voice's starting volume, so repeated calls do
						// not compound: 80 with scale 50 and balance 20 gives left 80*50*80/10000
						// = 32 and right 40.
						channels[i].VolumeL = channels[i].iFirstVolumeL * scaleVolumeX100 * Math.min(100, 100 - volumeBalance) / 10000;
						channels[i].VolumeR = channels[i].iFirstVolumeR * scaleVolumeX100 * Math.min(100, 100 + volumeBalance) / 10000;
					}//
					// The float volumes are updated too, so the interpolating render modes pick up
					// the new level in the next block.
					channels[i].dVolumeL = channels[i].VolumeL;
					channels[i].dVolumeR = channels[i].VolumeR;
					channels[i].PitchMove = newPitchMoveX1k;
				}//
			}//
		}//
	}//
		
	public final void load(DataReader is, String version) {
		// Files before 1.2.0 hold 1792 little-endian bytes read as 448 ints, of which only indexes
		// 6 to 10 are kept. An IOException is printed, and the values are then taken from whatever
		// the buffer holds.
		if (version.compareTo("1.2.0") < 0) {
			int[] IntData = new int[448];
	        ByteBuffer buffer = ByteBuffer.allocate(1792);
	        buffer.order(ByteOrder.LITTLE_ENDIAN);
	        try {
				is.read(buffer.array());
			} catch (IOException e) {
				e.printStackTrace();
			}
	        buffer.asIntBuffer().get(IntData);
	        settings.volume = IntData[6];
	        settings.balance = IntData[7];
			settings.keyShift = IntData[8];
			settings.octaveShift = IntData[9];
			settings.treble = IntData[10];
		} else if (version.compareTo("1.2.1") < 0) {
	        settings.load(is);
	        // The second effect chain in these files is read only to move the stream past it and
	        // is then discarded.
	        EffectChain deprecatedSettings = new EffectChain();
	        deprecatedSettings.load(is);
		} else {
	        settings.load(is);
		}//
					
		//Effekte uebernehmen
		for (int i = 0; i < effects.length; i++) {
			effects[i].load(is);
			// For files before 1.2.4, each slot is reset to the defaults for its index after its
			// record is read, which keeps the stream position but discards the stored values.
			if (version.compareTo("1.2.4") < 0) effects[i].applyPreset(i);
		}//
		
	}//
	
	/**
	 * Only the first voice with the ID decides: with checkActive false any match counts, and with
	 * it true the match must still be held.
	 */
	public final boolean isVoicePlaying(int id, boolean checkActive) {
		for (int i = 0; i < activeCount; i++) {
			if (channels[i].ID == id) {
				return !checkActive || !channels[i].Close;
			}//
		}//
		return false;
	}//
	
	/**
	 * With no active chain effects, voices mix straight into bufferLeft and bufferRight. Otherwise
	 * they mix into cleared scratch arrays, which the chain processes and then adds to the
	 * buffers.
	 */
	public final synchronized void render() {
		frameCounter++;
		if (settings.activeEffects.size() == 0) {
			outputLeft = bufferLeft;
			outputRight = bufferRight;
		} else {
			Arrays.fill(engine.scratchA, 0);
			Arrays.fill(engine.scratchB, 0);
			outputLeft = engine.scratchA;
			outputRight = engine.scratchB;
		}//
		
		
		// Volume 100 with balance 30 gives right 100 and left 70.
		if (settings.balance > 0) {
			masterVolumeR = settings.volume;
			masterVolumeL = masterVolumeR * (100 - settings.balance) / 100;
		} else {
			masterVolumeL = settings.volume;
			masterVolumeR = masterVolumeL * (100 + settings.balance) / 100;
		}
		
		// channelIndex advances only when the voice survives, because removing a voice shifts the
		// next one into the same index.
		for (channelIndex = 0; channelIndex < activeCount;) {
						
			currentChannel = channels[channelIndex];
			currentZone = currentChannel.InstSec;
			
			//-----------------<pitch>------------------//
			currentChannel.iPitch = currentChannel.Pitch * currentChannel.PitchMove / 1000;
			currentChannel.diPitch = currentChannel.dPitch;
			
			//Anpassung ans Tempo
			if (engine.autoMute && currentZone.loopMode == 3) {
				// Tempo 120 turns Pitch 2048 at PitchMove 1000 into 2048*1000*120/100000 = 2457;
				// dPitch is set as well so the float path follows.
				currentChannel.iPitch = currentChannel.Pitch * currentChannel.PitchMove * engine.tempo / 100000;
				currentChannel.dPitch = currentChannel.iPitch;  
			}//
			
			//-----------------<volume>-----------------//
			currentChannel.iVolumeL = currentChannel.VolumeL * masterVolumeL / 100;
			currentChannel.iVolumeR = currentChannel.VolumeR * masterVolumeR / 100;
			currentChannel.diVolumeL = currentChannel.dVolumeL * masterVolumeL / 100.0f;
			currentChannel.diVolumeR = currentChannel.dVolumeR * masterVolumeR / 100.0f;

			//Fade in
			if (currentChannel.dVolumeStarter < 1.0f) {
				currentChannel.diVolumeL *= currentChannel.dVolumeStarter;
				currentChannel.diVolumeR *= currentChannel.dVolumeStarter;
				currentChannel.dVolumeStarter += 0.05f;
			}//
			
			//-----------------<effekte>-------------------//
			if (currentChannel.EffectAllow && (voiceMode == 0 || voiceMode == 2)) {
				//-----------------<repeat>-------------------//
				if (effects[0].enabled) {				
					// Each effect's start counter grows by 10 per block while the voice is held
					// (and pedalled, when pedalOnly is set); with startDelay 100 the effect begins
					// in the 11th held block.
					if (!effects[0].pedalOnly || currentChannel.Pedal != 0) {
						if (!currentChannel.Close) currentChannel.iKeyRepeatStart += 10;
					}//
					
					if ((!effects[0].heldOnly || !currentChannel.Close) && currentChannel.iKeyRepeatStart > effects[0].startDelay) {
						currentChannel.iKeyRepeatCount++;
						// The period is 5000/(speed*10)+1 blocks, so speed 10 repeats every 51
						// blocks. With gain 5 at count 51 the copy is 5*51*10/100 = 25 louder than
						// the starting volume. When the list is not full, the copy lands at
						// activeCount and is rendered later in this same loop.
						if (currentChannel.iKeyRepeatCount % (5000 / (effects[0].speed	* 10) + 1) == 0) {
							allocateVoice(currentChannel.ID, currentChannel.Event, currentChannel.Key, currentChannel.BaseKey, currentChannel.Pitch, currentChannel.PitchMove, currentChannel.Length, currentChannel.iFirstVolumeL + effects[0].gain * currentChannel.iKeyRepeatCount * 10 / 100, effects[0].gain * currentChannel.iKeyRepeatCount * 10 / 100 + currentChannel.iFirstVolumeR, currentChannel.Stability, currentChannel.AutoClose, currentChannel.ForceLoop, currentChannel.PedalMode, currentChannel.Pedal, currentChannel.InstSec, false, -1);
						}//
					}//
				}//
				
				//-----------------<glissando>-------------------//
				if (effects[1].enabled) {
					if (!effects[1].pedalOnly || currentChannel.Pedal != 0) {
						if (!currentChannel.Close) currentChannel.iKeyConnectionStart += 10;
					}//
					
					// The glide pitch moves by iKeyConnectionSpeed per block and snaps to the
					// target once it is within one step. The float path divides PitchMove back
					// out: 3000 at PitchMove 1500 gives 2000.
					if ((!effects[1].heldOnly || !currentChannel.Close) && currentChannel.iKeyConnectionStart > effects[1].startDelay && currentChannel.iKeyConnectionPitch != 0) {
						if (Math.abs(currentChannel.iKeyConnectionPitch - currentChannel.iPitch) < Math.abs(currentChannel.iKeyConnectionSpeed)) currentChannel.iKeyConnectionPitch = currentChannel.iPitch;
						else currentChannel.iKeyConnectionPitch += currentChannel.iKeyConnectionSpeed;
						
						if (renderMode == 0) currentChannel.iPitch = currentChannel.iKeyConnectionPitch;
						else currentChannel.diPitch = currentChannel.iKeyConnectionPitch * 1000 / currentChannel.PitchMove;
					}//
				}//
				
				//-----------------<pitch shake>-------------------//
				if (effects[2].enabled) {
					if (!effects[2].pedalOnly || currentChannel.Pedal != 0) {
						if (!currentChannel.Close) currentChannel.iPitchShakeStart += 10;
					}//
					
					if ((!effects[2].heldOnly || !currentChannel.Close) && currentChannel.iPitchShakeStart > effects[2].startDelay) {
						currentChannel.iPitchShakeCount += effects[2].speed * 10;
						
						float pitchRandom = 0.0f;
						// The counter is divided as an integer, so the sine's argument changes
						// once per 1000 counts, which is every 20 blocks at speed 5.
						pitchRandom = (float)Math.sin(currentChannel.iPitchShakeCount / 1000) * effects[2].depth;
						
						// On top of the sine, a drift of count*gain/10000 grows for as long as the
						// effect runs.
						if (renderMode == 0) currentChannel.iPitch += pitchRandom + currentChannel.iPitchShakeCount * effects[2].gain / 10000;
						else currentChannel.diPitch += (pitchRandom * effects[2].speed / 100.0f + currentChannel.iPitchShakeCount * effects[2].gain / 10000) * 1000.0f / currentChannel.PitchMove;
					}//
				}//
				
				//-----------------<volume shake>-------------------//
				if (effects[3].enabled) {
					if (!effects[3].pedalOnly || currentChannel.Pedal != 0) {
						if (!currentChannel.Close) currentChannel.iVolumeShakeStart += 10;
					}//
					
					if ((!effects[3].heldOnly || !currentChannel.Close) && currentChannel.iVolumeShakeStart > effects[3].startDelay) {
						currentChannel.iVolumeShakeCount += effects[3].speed * 10;
						
						float volRandom = 0;
						// Both offsets are percentages of the volume: volRandom 10 and balRandom 4
						// raise the left by 6 percent and the right by 14 percent.
						volRandom += (float)Math.sin(currentChannel.iVolumeShakeCount / 1000) * effects[3].depth;
						float balRandom = 0;		
						balRandom += (float)Math.sin(currentChannel.iVolumeShakeCount / 1000) * effects[3].gain;
						
						if (renderMode == 0) {
							currentChannel.iVolumeL += (volRandom - balRandom) * currentChannel.iVolumeL / 100.0f;
							currentChannel.iVolumeR += (volRandom + balRandom) * currentChannel.iVolumeR / 100.0f;
						} else {
							currentChannel.diVolumeL += (volRandom - balRandom) * currentChannel.dVolumeL / 100.0f;
							currentChannel.diVolumeR += (volRandom + balRandom) * currentChannel.dVolumeR / 100.0f;
						}//
					}//
				}//
			}//
			
			// At least 1 keeps Position moving in renderMode 0.
			if (currentChannel.iPitch <= 0) currentChannel.iPitch = 1;
			
			//-----------------<sound>-----------------//
			if (currentZone != null && (currentZone.sample.samples != null || currentZone.sample.nativeBuffer != null)) {
				sampleData = currentZone.sample.samples;
				frameShift = currentZone.sample.frameShift;
				channelOffset = currentZone.sample.channelOffset;

				// A mode 1 loop holds only while the key is down and the voice is not AutoClose;
				// once released, the voice plays on to the end of the sample. ForceLoop loops the
				// whole sample.
				looping = currentZone.loopMode >= 2 || (currentZone.loopMode == 1 && !currentChannel.Close && !currentChannel.AutoClose) || currentChannel.ForceLoop;
				loopStart = currentChannel.ForceLoop ? 0 : currentZone.loopStart;
				loopEnd = currentChannel.ForceLoop ? currentZone.sample.frameCount : currentZone.loopEnd;
				lastIndex = looping ? loopEnd : currentZone.sample.frameCount;
				finished = false;
								
				//--------------<lastIndex decrement>--------------------//
				lastIndex--;
				
				// Sample data held only in a native buffer is mixed by NMusic.ChannelProcess,
				// whose return value takes the place of the finished flag.
				if (sampleData == null) finished = NMusic.ChannelProcess(renderMode, currentChannel, currentZone.sample.nativeBuffer, outputLeft, outputRight, bufferLength, lastIndex, loopStart, looping, frameShift, channelOffset);
				else {			
					// The shake effects can push volumes below 0, and these lines set them back to
					// 0 before mixing.
					if (currentChannel.iVolumeL < 0) currentChannel.iVolumeL = 0;
					if (currentChannel.iVolumeR < 0) currentChannel.iVolumeR = 0;
					if (currentChannel.diVolumeL < 0) currentChannel.diVolumeL = 0;
					if (currentChannel.diVolumeR < 0) currentChannel.diVolumeR = 0;
					if (renderMode == 0) {
						if (currentChannel.iVolumeL > 0 || currentChannel.iVolumeR > 0) {
							for (outIndex = 0; outIndex < bufferLength && !finished; outIndex++) {
								// Position counts 2048 units per frame: 5120 is frame 2 at
								// fraction 0.5, and a Pitch of 2048 steps one frame per output
								// frame.
								sampleIndex = (int)(currentChannel.Position / 2048);
								if (sampleIndex > lastIndex) {
									// On wrapping, Position is set exactly to loopStart, and the
									// overshoot past the end is dropped.
									if (looping) { sampleIndex = loopStart; currentChannel.Position = sampleIndex * 2048; }
									else { sampleIndex = lastIndex;	finished = true; }
								}//
								// The index shifted by frameShift locates the frame in sampleData,
								// and channelOffset picks the right channel's value within it;
								// frameShift 0 with channelOffset 0 feeds one channel to both
								// sides.
								frameOffset = sampleIndex << frameShift;
								outputLeft[outIndex] += sampleData[frameOffset] * currentChannel.iVolumeL;
								outputRight[outIndex] += sampleData[frameOffset + channelOffset] * currentChannel.iVolumeR;
								currentChannel.Position += currentChannel.iPitch;
							}//
						}//
					} else if (renderMode == 1) {
						if (currentChannel.diVolumeL > 0 || currentChannel.diVolumeR > 0) {
							for (outIndex = 0; outIndex < bufferLength && !finished; outIndex++) {
								sampleIndex = (int)(currentChannel.Position / 2048);
								nextIndex = sampleIndex + 1;
								if (looping) {
									// Lookahead wraps into the loop: with lastIndex 999, next
									// index 1000 becomes loopStart.
									if (nextIndex > lastIndex) nextIndex = loopStart + (nextIndex - lastIndex - 1);
									if (sampleIndex > lastIndex) {
										sampleIndex = loopStart; currentChannel.Position = sampleIndex * 2048;
										if (currentChannel.diVolumeL <= 0 && currentChannel.diVolumeR <= 0) finished = true;
									}//
								} else {
									if (sampleIndex > lastIndex) { sampleIndex = lastIndex; finished = true; }
									if (nextIndex > lastIndex) nextIndex = lastIndex;
								}//
								
								frameOffset = sampleIndex << frameShift;
								nextFrameOffset = nextIndex << frameShift;
								// Linear interpolation between the two frames. Each side's volume
								// falls by dVolumeSubValue per frame, so a release fades within
								// the block instead of stepping.
								fraction = (currentChannel.Position / 2048.0f) - sampleIndex;
								if (currentChannel.diVolumeL > 0) {
									 sampleA = sampleData[frameOffset];
									 sampleB = sampleData[nextFrameOffset];
									 outputLeft[outIndex] += (sampleA + fraction * (sampleB - sampleA)) * currentChannel.diVolumeL;
									 currentChannel.diVolumeL -= currentChannel.dVolumeSubValue;
								}//
								if (currentChannel.diVolumeR > 0) {    	 							
					    	 	    sampleA = sampleData[frameOffset + channelOffset];
					    	 	    sampleB = sampleData[nextFrameOffset + channelOffset];
					    	 	    outputRight[outIndex] += (sampleA + fraction * (sampleB - sampleA)) * currentChannel.diVolumeR;
					    	 	    currentChannel.diVolumeR -= currentChannel.dVolumeSubValue;
					    	 	}//
								
								// The pitch ramps by dPitchChangeValue per frame; a pitch of 0 or
								// below holds the position still.
								currentChannel.diPitch += currentChannel.dPitchChangeValue;
								if (currentChannel.diPitch > 0) currentChannel.Position += currentChannel.diPitch;
							}//
						}//
					} else {
						//--------------<interpolate Hermite>--------------------//
						if (currentChannel.diVolumeL > 0 || currentChannel.diVolumeR > 0) {
							// All four indexes wrap into the loop or are held at lastIndex, in the
							// same way as the linear path.
							for (outIndex = 0; outIndex < bufferLength && !finished; outIndex++) {
								sampleIndex = (int)(currentChannel.Position / 2048);
								
								nextIndex = sampleIndex + 1;
								sampleIndex2 = sampleIndex + 2;
								sampleIndex3 = sampleIndex + 3;

								if (looping) {
									if (nextIndex > lastIndex) nextIndex = loopStart + (nextIndex - lastIndex - 1);
									if (sampleIndex2 > lastIndex) sampleIndex2 = loopStart + (sampleIndex2 - lastIndex - 1);							
									if (sampleIndex3 > lastIndex) sampleIndex3 = loopStart + (sampleIndex3 - lastIndex - 1);
									if (sampleIndex > lastIndex) { sampleIndex = loopStart; currentChannel.Position = sampleIndex * 2048;
										if (currentChannel.diVolumeL <= 0 && currentChannel.diVolumeR <= 0) finished = true;
									}//
								} else {
									if (sampleIndex > lastIndex) { sampleIndex = lastIndex; finished = true; }
									if (nextIndex > lastIndex) nextIndex = lastIndex;
									if (sampleIndex2 > lastIndex) sampleIndex2 = lastIndex;
									if (sampleIndex3 > lastIndex) sampleIndex3 = lastIndex;
								}//
								
								//-----------//
								frameOffset = sampleIndex << frameShift;
								nextFrameOffset = nextIndex << frameShift;
								frameOffset2 = sampleIndex2 << frameShift;
								frameOffset3 = sampleIndex3 << frameShift;
								fraction = (currentChannel.Position / 2048.0f) - sampleIndex;
								fractionSq = fraction * fraction;
								fractionCube = fractionSq * fraction;
								
								//-----------//
								if (currentChannel.diVolumeL > 0) {
									sampleA = sampleData[frameOffset];
									sampleB = sampleData[nextFrameOffset];
									sampleC = sampleData[frameOffset2];
									sampleD = sampleData[frameOffset3];
									// The curve equals sampleB at fraction 0 and sampleC at
									// fraction 1, so output is drawn between frames sampleIndex+1
									// and sampleIndex+2.
									outputLeft[outIndex] += 0.5f * (2.0f * sampleB + (sampleC - sampleA) * fraction
											+ (2.0f * sampleA - 5.0f * sampleB + 4.0f * sampleC - sampleD) * fractionSq
											+ (3.0f * sampleB - sampleA - 3.0f * sampleC + sampleD) * fractionCube) * currentChannel.diVolumeL;
									currentChannel.diVolumeL -= currentChannel.dVolumeSubValue;
								}//
								
								if (currentChannel.diVolumeR > 0) {
									sampleA = sampleData[frameOffset + channelOffset];		             
									sampleB = sampleData[nextFrameOffset + channelOffset];
									sampleC = sampleData[frameOffset2 + channelOffset];
									sampleD = sampleData[frameOffset3 + channelOffset];
									outputRight[outIndex] += 0.5f * (2.0f * sampleB + (sampleC - sampleA) * fraction
											+ (2.0f * sampleA - 5.0f * sampleB + 4.0f * sampleC - sampleD) * fractionSq
											+ (3.0f * sampleB - sampleA - 3.0f * sampleC + sampleD) * fractionCube) * currentChannel.diVolumeR;
									currentChannel.diVolumeR -= currentChannel.dVolumeSubValue;
								}//
								                                
				    			currentChannel.diPitch += currentChannel.dPitchChangeValue;
				    			if (currentChannel.diPitch > 0) currentChannel.Position += currentChannel.diPitch;
							}//
						}//
					}//
				}//
			}//

			// Length counts down by 10 per block and 0 means unlimited: Length 25 goes to 15, then
			// 5, then -5, closing the voice on the third block.
			if (currentChannel.Length > 0) {
				currentChannel.Length -= 10;
				if (currentChannel.Length <= 0) currentChannel.Close = true;
			}//

			if (currentChannel.Close || (currentChannel.AutoClose && !currentChannel.ForceLoop)) {
				// PedalMode -1 defers to the voice's Pedal value; an unpedalled closed voice takes
				// the fast fade.
				if (currentChannel.PedalMode == -1) pedalState = currentChannel.Pedal;
				else pedalState = currentChannel.PedalMode;
								
				// A closed, unpedalled voice loses 10 per block. Otherwise it loses 10/Stability+1
				// every Stability/10+1 blocks: Stability 30 loses 1 on every 4th block, and
				// Stability 1 loses 11 on every block.
				if (renderMode == 0) {
					if (pedalState == 0 && currentChannel.Close) {
						currentChannel.VolumeL -= 10;
						currentChannel.VolumeR -= 10;
					} else if (frameCounter % (currentChannel.Stability / 10 + 1) == 0) {
						currentChannel.VolumeL -= (10 / currentChannel.Stability) + 1;
						currentChannel.VolumeR -= (10 / currentChannel.Stability) + 1;
					}//
					
					if (currentChannel.VolumeL < 0) currentChannel.VolumeL = 0;
					if (currentChannel.VolumeR < 0) currentChannel.VolumeR = 0;
				} else {
					// The ramp applied inside this block is first taken off the stored volume,
					// then the next ramp is set. With bufferLength 256 and Stability 1 that ramp
					// is 10/256 per frame, or 10 per block, and 250 per block for the fast fade.
					currentChannel.dVolumeL -= currentChannel.dVolumeSubValue * bufferLength;
					currentChannel.dVolumeR -= currentChannel.dVolumeSubValue * bufferLength;
					
					currentChannel.dVolumeSubValue = 10.0f / (bufferLength * currentChannel.Stability);
					
					if ((pedalState == 0 && currentChannel.Close)) currentChannel.dVolumeSubValue *= 25.0f;
				}//
			}//
			
			// A voice ends when its sample ran out without looping or when both volumes reach 0.
			if (renderMode == 0) finished = finished || (currentChannel.VolumeL <= 0 && currentChannel.VolumeR <= 0);
			else {
				currentChannel.dPitch = currentChannel.diPitch;
				// The next block's ramp starts where this one ended and covers a fifth of the gap:
				// dPitch 2000, iPitch 2500 and bufferLength 100 give 500/500 = 1 per frame.
				currentChannel.dPitchChangeValue = (currentChannel.iPitch - currentChannel.dPitch) / (5.0f * bufferLength);
				
				finished = finished || (currentChannel.dVolumeL <= 0 && currentChannel.dVolumeR <= 0);
			}//
			
			if (finished) {
				// Shifting keeps the remaining voices in start order, which the glide in playNote
				// relies on to find the newest voice.
				for (int i = channelIndex; i < activeCount - 1; i++) channels[i].copyFrom(channels[i + 1]);
				if (activeCount > 0) activeCount--;
			} else channelIndex++;
		}//

		// The chain processes the scratch arrays frame by frame, and the results are added to
		// whatever bufferLeft and bufferRight already hold.
		if (settings.activeEffects.size() != 0) {
			for (outIndex = 0; outIndex < bufferLength; outIndex++) {
				settings.processLongBuffers(engine.scratchA, engine.scratchB, outIndex);
				bufferLeft[outIndex] += engine.scratchA[outIndex];
				bufferRight[outIndex] += engine.scratchB[outIndex];
			}
		}
		
	}//
}//
