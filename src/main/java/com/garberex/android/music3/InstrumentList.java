/*
 * Keeps the pattern bank's Instrument entries, creating each one through addTrack.
 */
package com.garberex.android.music3;

import android.app.Activity;

/** The pattern bank: the instruments that tracks name by their channel. */
final class InstrumentList extends TrackList<Instrument>
{
    InstrumentList(Activity activity, RhythmEngine rhythmEngine)
    {
        super(activity, rhythmEngine);
    }

    @Override
    public Instrument addTrack(int sectionId)
    {
        // The new entry is appended to the list, so its position in items is the index that
        // getTrack later uses.
        Instrument instrument = new Instrument(activity, rhythmEngine, sectionId);
        items.add(instrument);
        return instrument;
    }

    @Override
    public Instrument getTrack(int index)
    {
        // Returns null when index is out of range.
        return (Instrument) super.getTrack(index);
    }
}
