/*
 * Bundles a name, bank index, slot, release slot, an eight-entry key map initialised to −1, an
 * EffectChain and eight FlangerSettings. The settings come from presets 0–7, and entries 4–7 get
 * zero values because applyPreset only fills in 0–3. copyFromChainAndSettings copies the values
 * into the preset's own chain and settings objects rather than sharing the caller's.
 */
package com.garberex.android.music3;

import com.garberex.android.audio3.EffectChain;

final class SoundPreset
{
	String name = "";
	int bankIndex, slot;
	/** The layer a release plays, or -1 for the main slot. */
	int releaseSlot = -1;
	byte[] keyMap;
	EffectChain effectChain;
	FlangerSettings[] settings;
	
	public SoundPreset() {
		bankIndex = 0;
		slot = -1;
		keyMap = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
		effectChain = new EffectChain();
		settings = new FlangerSettings[8];
		for (int i = 0; i < settings.length; i++) {
			settings[i] = new FlangerSettings(i);
		}
	}
	
	/**
	 * mSettings must have at least as many entries as settings, which is eight; each entry is
	 * copied field by field into the existing objects.
	 */
	public final void copyFromChainAndSettings(EffectChain chain, FlangerSettings[] mSettings) {
		effectChain.copyFrom(chain);
		for (int i = 0; i < settings.length; i++) {
			settings[i].copyFrom(mSettings[i]);
		}
	}
}
