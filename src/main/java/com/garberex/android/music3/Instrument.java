/*
 * Holds one pattern bank entry's eight sample layers and sixteen presets, and moves them to and
 * from a stream after DocumentView's own part. reset must run first: it builds the layer and
 * preset arrays that readFromStream fills in place. readFromStream and writeToStream go through
 * the same fields in the same order, so a change to one must be made in the other. The stream
 * always holds every array slot, whatever layerCount and variantCount say.
 */
package com.garberex.android.music3;

import android.app.Activity;

import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;

import java.io.IOException;

/**
 * A pattern bank entry: sampled layers and the presets (modes) that choose a layer and carry
 * effect settings. kind 0 is melodic, 2 is audio.
 */
final class Instrument extends DocumentView
{
    byte kind;
    Layer[] layers;
    byte layerCount;
    SoundPreset[] presets;
    byte variantCount;
    int gain, pan;
    byte sourceType, variation;

    Instrument(Activity activity, RhythmEngine rhythmEngine, int sectionId)
    {
        super(activity, rhythmEngine, sectionId);
    }

    @Override
    public void reset(boolean keepName)
    {
        super.reset(keepName);
        kind = 0;
        layers = new Layer[8];
        for (int i = 0; i < layers.length; i++)
        {
            layers[i] = new Layer();
        }
        layerCount = 0;
        presets = new SoundPreset[16];
        for (int i = 0; i < presets.length; i++)
        {
            presets[i] = new SoundPreset();
        }
        variantCount = 0;
        gain = 100;
        pan = 0;
        sourceType = 0;
        variation = 0;
    }

    final void setKind(byte kind)
    {
        this.kind = kind;
    }

    /** Whether an embedded instrument is the same as this bank entry. */
    final boolean matches(Instrument other)
    {
        // Only name, kind and layer count are compared, so two entries whose samples or presets
        // differ still match.
        return other != null && name.equals(other.name) && kind == other.kind && layerCount == other.layerCount;
    }

    @Override
    public void readFromStream(DataReader in, boolean full)
    {
        // DocumentView's fields come first in the stream; this class's fields follow.
        super.readFromStream(in, full);
        try
        {
            kind = in.readByte();
            layerCount = in.readByte();
            variantCount = in.readByte();
            sourceType = in.readByte();
            variation = in.readByte();
            // Reversing the bytes undoes the little-endian order that writeLittleEndianInt uses in
            // writeToStream.
            gain = Integer.reverseBytes(in.readInt());
            pan = Integer.reverseBytes(in.readInt());
            // All eight layer slots are read, not just layerCount of them, because writeToStream
            // writes every slot.
            for (Layer layer : layers)
            {
                layer.mode = in.readByte();
                layer.offset = Integer.reverseBytes(in.readInt());
                layer.looped = in.readBoolean();
                layer.level = Integer.reverseBytes(in.readInt());
                for (int key = 0; key < layer.clips.length; key++)
                {
                    // The slot is cleared first, so a key with no clip in the stream loses any
                    // clip it held before this load.
                    layer.clips[key] = null;
                    if (in.readBoolean())
                    {
                        layer.clips[key] = new Clip();
                        // The clip is given the file version and the engine's buffer table, which
                        // is where it looks up a shared sample.
                        layer.clips[key].load(in, fileVersion, rhythmEngine.buffers);
                    }
                }
            }
            for (SoundPreset preset : presets)
            {
                preset.name = in.readString();
                preset.bankIndex = Integer.reverseBytes(in.readInt());
                preset.slot = Integer.reverseBytes(in.readInt());
                preset.releaseSlot = Integer.reverseBytes(in.readInt());
                // readFully fills the whole keyMap, so keyMap must be the same length as when it
                // was written.
                in.readFully(preset.keyMap);
                preset.effectChain.load(in);
                // Each preset's list of effect settings follows its effect chain, one block per
                // array element.
                for (FlangerSettings settings : preset.settings)
                {
                    settings.load(in);
                }
            }
        }
        catch (IOException e)
        {
            // After a read error, the fields already read keep their new values and the rest keep
            // their old ones.
            e.printStackTrace();
        }
    }

    @Override
    public void writeToStream(LittleEndianOutput out)
    {
        super.writeToStream(out);
        try
        {
            out.writeByte(kind);
            out.writeByte(layerCount);
            out.writeByte(variantCount);
            out.writeByte(sourceType);
            out.writeByte(variation);
            out.writeLittleEndianInt(gain);
            out.writeLittleEndianInt(pan);
            // Each layer writes its settings and then 128 clip entries, one for every key.
            for (Layer layer : layers)
            {
                out.writeByte(layer.mode);
                out.writeLittleEndianInt(layer.offset);
                out.writeBoolean(layer.looped);
                out.writeLittleEndianInt(layer.level);
                for (Clip clip : layer.clips)
                {
                    // A presence flag comes before each clip, so an empty key costs one boolean in
                    // the stream.
                    out.writeBoolean(clip != null);
                    if (clip != null)
                    {
                        // Only a song file holds the buffer table; a pattern file keeps its frames.
                        clip.save(out, rhythmEngine.serializing ? rhythmEngine.buffers : null);
                    }
                }
            }
            for (SoundPreset preset : presets)
            {
                out.writeString(preset.name);
                out.writeLittleEndianInt(preset.bankIndex);
                out.writeLittleEndianInt(preset.slot);
                out.writeLittleEndianInt(preset.releaseSlot);
                // The key map is written raw at its full length, which is what readFully expects.
                out.write(preset.keyMap, 0, preset.keyMap.length);
                preset.effectChain.save(out);
                for (FlangerSettings settings : preset.settings)
                {
                    settings.save(out);
                }
            }
        }
        catch (IOException e)
        {
            // A failed write is only logged, so the stream can end partway through this entry.
            e.printStackTrace();
        }
    }
}
