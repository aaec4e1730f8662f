package com.garberex.android.music3;

/** One layer of an instrument: a sample per key and how keys without one find a sample. */
final class Layer
{
    /** 0 takes the nearest key with a sample, 1 repeats the sampled range, 2 the exact key only. */
    byte mode;
    int offset;
    boolean looped;
    int level = 100;
    Clip[] clips = new Clip[128];

    final boolean hasSample(int key)
    {
        return key >= 0 && key < clips.length && clips[key] != null;
    }
}
