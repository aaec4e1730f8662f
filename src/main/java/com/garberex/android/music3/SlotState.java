package com.garberex.android.music3;

import com.garberex.android.audio3.EffectChain;

/** What a registration slot keeps for one track (Track reads and writes it, RhythmEngine fills it). */
final class SlotState
{
    boolean enabled;
    byte[] nameBytes = new byte[16];
    int channel, instrumentIndex;
    short tempo, pedal, patchIndex;
    byte transposeOffset, voice;
    short[] chordMasks = new short[12];
    EffectChain settings = new EffectChain();
    FlangerSettings[] effects = new FlangerSettings[8];

    SlotState()
    {
        for (int i = 0; i < effects.length; i++)
        {
            effects[i] = new FlangerSettings(i);
        }
    }
}
