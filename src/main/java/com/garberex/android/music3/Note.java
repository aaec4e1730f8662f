/*
 * Holds one sequence section and moves it to and from a stream, with readFrom and writeTo handling
 * the same fields in the same order. minKey and exportId are not serialized. writeTo can replace
 * the section's id and parent id, which lets a section be written under new numbers.
 */
package com.garberex.android.music3;

import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;

import java.io.IOException;

/** A section of the sequence (song, pattern variation, fill...), or a repeat or jump marker. */
final class Note
{
    int id, parentId;
    String name = "";
    byte beat, kind;
    boolean fixed, pinned, shifted;
    int shift, endTime, linkId, counter;
    short tempoValue;
    int priority;
    byte velocity;
    int phase;
    int octave;
    byte minKey;
    /** Only set while a style is exported. */
    int exportId;

    final void readFrom(DataReader in)
    {
        try
        {
            // The stored ints are little-endian, so their bytes are reversed after readInt.
            id = Integer.reverseBytes(in.readInt());
            parentId = Integer.reverseBytes(in.readInt());
            name = in.readString();
            beat = in.readByte();
            kind = in.readByte();
            fixed = in.readBoolean();
            pinned = in.readBoolean();
            shifted = in.readBoolean();
            shift = Integer.reverseBytes(in.readInt());
            endTime = Integer.reverseBytes(in.readInt());
            linkId = Integer.reverseBytes(in.readInt());
            counter = Integer.reverseBytes(in.readInt());
            // The tempo is a 16-bit value, reversed to match writeShortLE.
            tempoValue = Short.reverseBytes(in.readShort());
            priority = Integer.reverseBytes(in.readInt());
            velocity = in.readByte();
            phase = Integer.reverseBytes(in.readInt());
            octave = Integer.reverseBytes(in.readInt());
        }
        catch (IOException e)
        {
            // If the stream ends early, the fields already read keep their new values and the rest
            // keep their old ones.
            e.printStackTrace();
        }
    }

    /** Writes the section under the given id and parent id; a 0 keeps the section's own. */
    final void writeTo(LittleEndianOutput out, int id, int parentId)
    {
        try
        {
            // Passing 0 keeps the section's own id. For example, writeTo(out, 0, 7) writes this.id
            // with parent 7, so an id of 0 can never be forced.
            out.writeLittleEndianInt(id != 0 ? id : this.id);
            out.writeLittleEndianInt(parentId != 0 ? parentId : this.parentId);
            out.writeString(name);
            out.writeByte(beat);
            out.writeByte(kind);
            out.writeBoolean(fixed);
            out.writeBoolean(pinned);
            out.writeBoolean(shifted);
            out.writeLittleEndianInt(shift);
            out.writeLittleEndianInt(endTime);
            out.writeLittleEndianInt(linkId);
            out.writeLittleEndianInt(counter);
            // tempoValue is written as two bytes, not as an int like the fields around it.
            out.writeShortLE(tempoValue);
            out.writeLittleEndianInt(priority);
            out.writeByte(velocity);
            out.writeLittleEndianInt(phase);
            out.writeLittleEndianInt(octave);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
