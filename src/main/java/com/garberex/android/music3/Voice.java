/*
 * Holds one tuning entry, a name and 24 double offsets, and moves it to and from a stream after
 * DocumentView's part, as little-endian doubles.
 */
package com.garberex.android.music3;

import android.app.Activity;

import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;

import java.io.IOException;

/** A tuning entry: its name and the 24 offsets, in semitones, that noteFrequency adds. */
final class Voice extends DocumentView
{
    final Tuning tuning = new Tuning();

    static final class Tuning
    {
        final double[] values = new double[24];
    }

    Voice(Activity activity, RhythmEngine rhythmEngine, int sectionId)
    {
        super(activity, rhythmEngine, sectionId);
    }

    @Override
    public void readFromStream(DataReader in, boolean full)
    {
        super.readFromStream(in, full);
        try
        {
            for (int i = 0; i < tuning.values.length; i++)
            {
                // Each offset is stored as the double's bits in little-endian order, so the long
                // is reversed before the bits become a double.
                tuning.values[i] = Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToStream(LittleEndianOutput out)
    {
        super.writeToStream(out);
        for (double value : tuning.values)
        {
            long bits = Double.doubleToLongBits(value);
            // The low 32 bits are written before the high 32 bits, each little-endian, so the
            // eight bytes together are the long in little-endian order.
            out.writeLittleEndianInt((int) bits);
            out.writeLittleEndianInt((int) (bits >> 32));
        }
    }
}
