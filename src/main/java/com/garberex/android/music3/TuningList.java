/*
 * Keeps the tuning bank's Voice entries, creating each one through addTrack.
 */
package com.garberex.android.music3;

import android.app.Activity;

/** The tuning bank: named 24-step tuning curves. */
final class TuningList extends TrackList<Voice>
{
    TuningList(Activity activity, RhythmEngine rhythmEngine)
    {
        super(activity, rhythmEngine);
    }

    @Override
    public Voice addTrack(int sectionId)
    {
        // The new entry is appended, so its list position is the index getTrack uses.
        Voice voice = new Voice(activity, rhythmEngine, sectionId);
        items.add(voice);
        return voice;
    }

    @Override
    public Voice getTrack(int index)
    {
        return (Voice) super.getTrack(index);
    }
}
