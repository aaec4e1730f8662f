/*
 * Keeps the entries of one document part in items. reset clears the list and creates a default
 * entry 0 through addTrack. readFromStream replaces every entry with as many as the stream's count
 * says, each reading its own data. writeToStream writes the count and then each entry. Subclasses
 * only create entries, and they must append them to items.
 */
package com.garberex.android.music3;

import android.app.Activity;

import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A document part made of entries: the sequence's tracks, the pattern bank and the tuning bank.
 * A new list holds one entry, which callers index as entry 0.
 */
public abstract class TrackList<T extends DocumentView> extends DocumentView
{
    ArrayList<T> items;

    public TrackList(Activity activity, RhythmEngine rhythmEngine)
    {
        super(activity, rhythmEngine, -1);
    }

    /**
     * Implementations create the entry and append it to items. reset and readFromStream rely on
     * that append, because they keep nothing but the returned object.
     */
    public abstract DocumentView addTrack(int sectionId);

    public DocumentView getTrack(int index)
    {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * sectionId is ignored; the result is the count of all entries.
     */
    public int getTrackCount(int sectionId)
    {
        return items.size();
    }

    public boolean removeTrack(int index)
    {
        if (index < 0 || index >= items.size())
        {
            return false;
        }
        // Removing an entry can leave the list empty; nothing re-creates entry 0.
        items.remove(index);
        return true;
    }

    @Override
    public void reset(boolean keepName)
    {
        super.reset(keepName);
        // The list is first created here, so items is null until the first reset.
        if (items == null)
        {
            items = new ArrayList<T>();
        }
        items.clear();
        addTrack(0);
    }

    @Override
    public void onStateChanged(boolean state)
    {
        for (T item : items)
        {
            item.onStateChanged(state);
        }
    }

    @Override
    public void readFromStream(DataReader in, boolean full)
    {
        super.readFromStream(in, full);
        try
        {
            int count = Integer.reverseBytes(in.readInt());
            // The default entry from reset is dropped too, so a count of 0 leaves the list empty.
            items.clear();
            for (int i = 0; i < count; i++)
            {
                // Entries loaded from the stream are created with sectionId -1.
                addTrack(-1).readFromStream(in, full);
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
        // The count comes first, matching the reversed readInt in readFromStream.
        out.writeLittleEndianInt(items.size());
        for (T item : items)
        {
            item.writeToStream(out);
        }
    }
}
