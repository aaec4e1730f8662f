package com.garberex.android.music3;

import android.app.Activity;

import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;
import com.garberex.android.tools3.DialogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import tools.photo.video.apps.realpiano.R;

/**
 * A part of a document that reads and writes itself: the song, its banks, their entries and the
 * tracks. Each level writes this header (version, name, section id) and then its own data, so
 * readFromStream and writeToStream run from the file down to every level.
 */
public class DocumentView
{
    /** The version written into every header; readers compare the one they find as text. */
    static final String VERSION = "1.2.7";
    Activity activity;
    RhythmEngine rhythmEngine;
    public String name = "";
    public String title = "";
    String fileVersion = VERSION;
    int sectionId;
    /** 0 for a part of the loaded document; 1 for one read on its own, such as a style's track. */
    int playMode;

    public DocumentView(Activity activity, RhythmEngine rhythmEngine, int sectionId)
    {
        this.activity = activity;
        this.rhythmEngine = rhythmEngine;
        this.sectionId = sectionId;
        reset(false);
    }

    public void reset(boolean keepName)
    {
        if (!keepName)
        {
            name = "";
        }
    }

    public void readFromStream(DataReader in, boolean full)
    {
        playMode = full ? 0 : 1;
        try
        {
            fileVersion = in.readString();
            name = in.readString();
            sectionId = Integer.reverseBytes(in.readInt());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void writeToStream(LittleEndianOutput out)
    {
        fileVersion = VERSION;
        out.writeString(fileVersion);
        out.writeString(name);
        out.writeLittleEndianInt(sectionId);
    }

    public boolean loadFile(String path, boolean quiet, boolean merge)
    {
        try (DataReader in = new DataReader(new BufferedInputStream(new FileInputStream(path), 32768)))
        {
            readFromStream(in, true);
            onStateChanged(true);
            return true;
        }
        catch (Exception e)
        {
            if (!quiet)
            {
                DialogUtil.showMessage(activity, "Error", "Cannot open " + getDisplayName() + ": " + path, R.drawable.ic_error);
            }
            return false;
        }
    }

    public boolean saveAs(String path, boolean quiet, boolean merge)
    {
        try (LittleEndianOutput out = new LittleEndianOutput(new BufferedOutputStream(new FileOutputStream(path), 32768)))
        {
            writeToStream(out);
            onStateChanged(false);
            return true;
        }
        catch (Exception e)
        {
            if (!quiet)
            {
                DialogUtil.showMessage(activity, "Error", "Cannot save " + getDisplayName() + ": " + path, R.drawable.ic_error);
            }
            return false;
        }
    }

    public void saveFile(String path)
    {
        saveAs(path, false, false);
    }

    public boolean importFile(String path)
    {
        return loadFile(path, false, true);
    }

    public void onStateChanged(boolean state)
    {
    }

    public String getTitle()
    {
        return name;
    }

    public String getTypeName()
    {
        return getTitle();
    }

    public String getDisplayName()
    {
        return getTypeName();
    }
}
