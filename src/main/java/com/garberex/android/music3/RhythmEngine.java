/*
 * Real-time music engine: it owns the song (a pattern bank, a tuning bank and a Sequencer of
 * tracks grouped into sections), three mixing effect chains, native sample buffers and the audio
 * input and output. startTransport sizes the output and calls prepareBuffers, which attaches every
 * track's synth to the main, second or third block buffer pair. It then starts PlaybackThread,
 * which every 10 ms block calls sequence.tick, then renderBlock, then sends the mixed shorts to
 * the native output or an AudioTrack and to the file writer. startPlay snapshots tempo, chains and
 * per-track state before a run, and finishPlayback restores them, so changes made while playing
 * are undone on stop. readFromStream and writeToStream must keep one field order, and
 * RecordingThread handles live microphone monitoring and recording into audio tracks.
 */
package com.garberex.android.music3;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.garberex.android.audio3.AudioEffect;
import com.garberex.android.audio3.AudioWriter;
import com.garberex.android.audio3.EffectChain;
import com.garberex.android.audio3.EffectType1;
import com.garberex.android.audio3.EffectType31;
import com.garberex.android.audio3.EffectType8;
import com.garberex.android.audio3.EffectType9;
import com.garberex.android.audio3.GVerb;
import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;
import com.garberex.android.io.SkinFiles;
import com.garberex.android.tools3.DialogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

import tools.photo.video.apps.realpiano.R;

@SuppressLint("DefaultLocale")
public final class RhythmEngine extends DocumentView
{
    /**
     * Metronome loudness; playSound divides it by 200 for the sound pool, so 50 gives 0.25 and 200
     * gives full volume.
     */
    public int metronomeVolume = 50;
    public int beatsPerBar = 6;
    public int beatLength = 4;
    public int timeSignatureDenominator = 4;
    public boolean modified = false;
    /**
     * Key state indexed by key number: commands 2 and 4 in sendKeyEvent set an entry, command 1
     * clears it, and releaseNotes clears all of them. drumNotesOn is only updated for tracks of
     * format 3.
     */
    public boolean[] notesOn = new boolean[256];
    public boolean[] drumNotesOn = new boolean[256];
    /**
     * Fixed-point fade gain where 1,000,000,000 is full level; renderBlock adds fadeRate to it
     * once per frame and clamps it to 0..1,000,000,000.
     */
    public long fadeLevel = 1000000000L;
    /**
     * Zero means no fade, a negative rate fades out and stops playback at level 0, and a positive
     * rate fades in until full level; getFadeState maps these to 0, 1 and 2.
     */
    public long fadeRate = 0L;
    /**
     * Milliseconds counted down by 10 per rendered block: while positive it holds a fade-in at its
     * current level and delays the stop after a fade-out has reached zero.
     */
    public int fadeFrames = 0;
    Thread playbackThread = null;
    Thread recordingThread = null;
    /**
     * Set by startTransport when the device reports a native output rate and buffer size, then
     * overwritten by PlaybackThread to match the output path it actually uses.
     */
    public boolean lowLatency = false;
    public String audioInfo = "";
    /**
     * Output rate in Hz; startTransport may replace it with the device's reported rate, and
     * blockSize is always derived from it as one hundredth.
     */
    public int sampleRate = 8000;
    public byte sampleBits = 16;
    int bufferMs = 1000;
    public byte channelCount = 2;
    /**
     * startTransport multiplies the AudioTrack minimum buffer by bufferFactor / 2 and uses
     * bufferFactor * 2, capped at 16, as the native buffer count.
     */
    public int bufferFactor = 16;
    public int recordRate = 8000;
    public byte recordBits = 16;
    public byte recordChannels = 2;
    /**
     * Copied into each track synth's renderMode by prepareBuffers: this one for voiceMode 0,
     * secondRenderMode for voiceMode 2 and thirdRenderMode for voiceMode 1.
     */
    public int mainRenderMode = 1;
    public int secondRenderMode = 1;
    public int thirdRenderMode = 0;
    public boolean autoMute = true;
    public int chordMode = 0;
    public int octaveSpan = 2;
    public int chordSize = 3;
    /**
     * When false, sendKeyEvent sends control 0 to clear the chord whenever a drum-track key event
     * does not form a recognised chord.
     */
    public boolean keepSounding = true;
    public boolean autoAdvance = true;
    public boolean hasFlag = false;
    public int patternIndex = 0;
    public static final String[] patternNames = new String[]{"Manual", "Intro", "Variation", "Fill", "Break", "Ending", "Pad"};
    public static final int[] patternCodes = new int[]{16, 17, 18, 32, 33, 34, 35, 48, 49, 50, 51, 64, 80, 81, 82, 96, 97, 98, 99};
    /**
     * Mutable static table; assignPattern copies its last row into each stored slot's chord masks.
     */
    public static int[][] chordPresets = new int[][]{new int[]{145, 290, 2180, 1096, 529, 2084, 1090, 161, 265, 548, 1096, 2192}, new int[]{545, 1058, 548, 1096, 2192, 545, 1090, 2180, 2308, 529, 1060, 2084}, new int[]{145, 290, 580, 1160, 2320, 545, 1090, 2180, 265, 530, 1060, 2120}, new int[]{137, 274, 548, 1096, 2192, 289, 578, 1156, 2312, 529, 1058, 2116}, new int[]{73, 146, 292, 584, 1168, 2336, 577, 1154, 2308, 521, 1042, 2084}, new int[]{145, 290, 2180, 1096, 529, 2084, 1090, 161, 265, 548, 1096, 2192}};
    /**
     * Row 0 supplies the note letter for getNoteName and getChordName, indexed by root % 12.
     */
    public static final String[][] noteNames = new String[][]{new String[]{"C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B"}, new String[]{"Do", "Do#", "Re", "Mib", "Mi", "Fa", "Fa#", "Sol", "Sol#", "La", "Sib", "Si"}};
    public String title = "";
    /**
     * Lines of the text block after the title; readFromStream splits them on carriage returns and
     * writeToStream joins them the same way.
     */
    public String[] notes = {};
    public boolean titleEmpty = true;
    public int transpose = 0;
    public static int defaultTempo = 100;
    public int tempo;
    /**
     * Snapshot taken by startPlay only while transportState is 0 and restored by finishPlayback,
     * together with the three saved effect chains below.
     */
    int savedTempo;
    boolean savedShuffle;
    EffectChain savedPrimary;
    EffectChain savedSecondary;
    EffectChain savedTertiary;
    /**
     * Non-null while a file recording runs; PlaybackThread appends every block to it, and
     * startWavRecord and stopWavWrite create and close it.
     */
    AudioWriter wavWriter;
    String recordPath;
    /**
     * startWavRecord sets this to 2, and stopWavWrite writes ID3 tags only for that value.
     */
    int recordMode;
    /**
     * Loop index of renderBlock, kept in a field like the other per-frame values below.
     */
    int frameIndex;
    /**
     * Frames per rendered block, always sampleRate / 100, so each block is 10 ms: 441 frames at
     * 44100 Hz.
     */
    int blockSize;
    /**
     * Shorts read from the microphone per loop, recordRate / 100.
     */
    int recordBlock;
    String exportDir;
    int sampleOffset;
    long mainLevel;
    long reverbOut;
    long leftOut;
    long rightOut;
    /**
     * Divides the mixed sum: 20000 normally, and 20000 * 1,000,000,000 during a fade because
     * mainLevel then also carries fadeLevel.
     */
    long scaleDivisor;
    /**
     * Set per block in renderBlock; the second chain's effects run only when a voiceMode 2 track
     * has voices and that chain has active effects.
     */
    boolean hasSecondary;
    public String album;
    public String genre;
    public String artist;
    public short fileFlags;
    /**
     * finishPlayback increments it when a run in state 2 or 4 ends past position 3000.
     */
    int playCount = 0;
    public boolean shuffle = false;
    /**
     * Fixed 115 bytes, read and written raw between the shuffle flag and the buffer table.
     */
    byte[] patternData = new byte[115];
    /**
     * Parallel to buffers: bufferLengths[i] is the byte size of native buffer i, and 0 marks a
     * free slot that writeToStream skips. A sample's bufferIndex refers to slot bufferIndex - 1,
     * with 0 meaning none.
     */
    int[] bufferLengths = null;
    ByteBuffer[] buffers = null;
    boolean serializing = false;
    /**
     * Flags indexed by position; applyPattern reads entries 0, 1, 8, 9, 10, 11, 12, 18 and 20 to
     * decide which stored parts of a slot it restores.
     */
    public boolean[] enabledEvents;
    /**
     * startTransport tries the low-latency native output only in mode 1, and loadSampleSet
     * rebuilds drum sounds from resources in mode 2 and renders them in mode 3.
     */
    public int playMode;
    /**
     * Maps a sound pool sample id to the random name of its temporary wave file; LoadListener
     * deletes a file once loaded, and pausePlayback deletes any left.
     */
    SparseArray<String> cachedFiles;
    int[] metronomeSounds;
    /**
     * Sound pool ids; loadSampleSet replaces only entries 3 to 9.
     */
    int[] drumSounds;
    /**
     * Per-block mix buffers, blockSize long, allocated by prepareBuffers(true); each track renders
     * into the pair chosen by its synth's voiceMode.
     */
    long[] mainLeftBuf;
    long[] mainRightBuf;
    long[] secLeftBuf;
    long[] secRightBuf;
    long[] thirdLeftBuf;
    long[] thirdRightBuf;
    long[] scratchA;
    long[] scratchB;
    /**
     * Native reverb handle from GVerb.init, 0 when none; setSampleRate passes the old handle back
     * in and shutdown closes it.
     */
    int reverbHandle;
    /**
     * Divisor applied to the reverb output before it is added to both channels; 0 turns the reverb
     * off, and 4 adds a quarter of it.
     */
    public int reverbWet;
    /**
     * Chord table filled by setChordTable: up to 256 names with 12 intervals each, and 12 masks
     * per chord, one per root, at index chord * 12 + root, hence 3072 entries.
     */
    int chordCount;
    String[] chordNames;
    short[][] chordIntervals;
    int[] chordMasks;
    SoundPool soundPool;
    public boolean running;
    public boolean recording;
    public EffectChain mainTrack;
    public EffectChain secondTrack;
    public EffectChain inputMixer;
    public EffectChain thirdTrack;
    InstrumentList patternBank;
    TuningList instrumentBank;
    Sequencer sequence;
    /**
     * 0 is stopped; pauseToggle swaps 1 with 3 and 2 with 4. exportAudio runs in 3,
     * RecordingThread records into audio tracks only in 4, and playCount counts runs in 2 or 4.
     */
    public int transportState;
    public String currentFile;
    /**
     * Milliseconds rendered, advanced by 10 per block and reset when the playback thread ends.
     */
    public long elapsedTime;
    public boolean inRecord;
    public boolean inPlayback;
    /**
     * Null while the native output is used; both threads release their object and null the field
     * on exit, which pausePlayback and stopRecording poll for.
     */
    AudioTrack playTrack;
    AudioTrack outputTrack;
    AudioRecord inputRecord;
    public short[] inputBuffer;
    public short[] outputBuffer;

    /**
     * Builds the engine: metronome sounds load into a new sound pool, the three output chains get
     * their default effects, and the pattern bank, tuning bank and sequencer are created with this
     * engine as owner.
     */
    public RhythmEngine(Activity activity) {
        super(activity, null, -1);
        this.tempo = defaultTempo;
        this.enabledEvents = new boolean[]{false, false, true, true, false, false, false, true, true, true, true, true, false, true, true, true, true, true, true, true, false};
        this.playMode = 1;
        this.cachedFiles = new SparseArray<>();
        this.metronomeSounds = new int[2];
        this.drumSounds = new int[11];
        this.mainLeftBuf = null;
        this.mainRightBuf = null;
        this.secLeftBuf = null;
        this.secRightBuf = null;
        this.thirdLeftBuf = null;
        this.thirdRightBuf = null;
        this.scratchA = null;
        this.scratchB = null;
        this.reverbHandle = 0;
        this.reverbWet = 0;
        this.chordCount = 0;
        this.chordNames = new String[256];
        this.chordIntervals = new short[256][12];
        this.chordMasks = new int[3072];
        // rhythmEngine is assigned before the banks and the sequencer are constructed with this
        // instance.
        rhythmEngine = this;
        this.soundPool = DialogUtil.createSoundPool();
        // The listener is registered before any load so no completion is missed.
        this.soundPool.setOnLoadCompleteListener(new LoadListener(this));
        this.metronomeSounds[0] = this.soundPool.load(activity, R.raw.metronome0, 1);
        this.metronomeSounds[1] = this.soundPool.load(activity, R.raw.metronome1, 1);
        this.running = false;
        this.recording = false;
        this.transpose = 0;
        this.tempo = defaultTempo;
        // Each output chain gets one enabled first effect and one disabled second effect; the
        // input chain starts empty and later copies the second chain.
        this.mainTrack = new EffectChain();
        AudioEffect effect = new EffectType8();
        effect.enabled = true;
        this.mainTrack.addEffect(effect);
        effect = new EffectType1();
        effect.enabled = false;
        this.mainTrack.addEffect(effect);
        this.secondTrack = new EffectChain();
        this.secondTrack.effectsEnabled = true;
        effect = new EffectType8();
        effect.enabled = true;
        this.secondTrack.addEffect(effect);
        effect = new EffectType31();
        effect.enabled = false;
        this.secondTrack.addEffect(effect);
        this.inputMixer = new EffectChain();
        this.thirdTrack = new EffectChain();
        effect = new EffectType9();
        effect.enabled = true;
        this.thirdTrack.addEffect(effect);
        effect = new EffectType1();
        effect.enabled = false;
        this.thirdTrack.addEffect(effect);
        this.patternBank = new InstrumentList(activity, this);
        this.instrumentBank = new TuningList(activity, this);
        this.sequence = new Sequencer(activity, this);
        this.transportState = 0;
        this.currentFile = "";
        this.elapsedTime = 0L;
        this.inRecord = false;
        this.inPlayback = false;
        this.playTrack = null;
        this.outputTrack = null;
        this.inputRecord = null;
        this.inputBuffer = null;
        this.outputBuffer = null;
    }

    private void seekTo(int position) {
        this.sequence.seek(position);
    }

    /**
     * Frees each native buffer through NMusic.FreeMem and drops both arrays; with bufferLengths
     * null, writeToStream writes zero buffer counts.
     */
    private void freeBuffers() {
        if (this.bufferLengths != null) {
            for (int i = 0; i < this.bufferLengths.length; i++) {
                if (this.buffers[i] != null) {
                    NMusic.FreeMem(this.buffers[i]);
                    this.buffers[i] = null;
                }
            }
            this.buffers = null;
            this.bufferLengths = null;
        }
    }

    /**
     * Silences everything without touching song data: channel groups cleared, each track's synth
     * reset, chain effect states reset and the six mix buffers zeroed. It must follow
     * prepareBuffers(true), because Arrays.fill throws NullPointerException on the still-null
     * buffers.
     */
    private void resetPlayback() {
        for (int i = 0; i < this.sequence.channelCount; i++) {
            this.sequence.channels[i].clear();
        }
        for (int i = 0; i < this.sequence.getTrackCount(-1); i++) {
            this.sequence.trackAt(i).synth.reset();
        }
        this.mainTrack.resetEffects();
        this.secondTrack.resetEffects();
        this.thirdTrack.resetEffects();
        Arrays.fill(this.mainLeftBuf, 0L);
        Arrays.fill(this.mainRightBuf, 0L);
        Arrays.fill(this.secLeftBuf, 0L);
        Arrays.fill(this.secRightBuf, 0L);
        Arrays.fill(this.thirdLeftBuf, 0L);
        Arrays.fill(this.thirdRightBuf, 0L);
    }

    /** Frees the sample buffers that no instrument layer refers to any more. */
    private void releaseUnusedBuffers() {
        // Marks each slot referenced by any sample of any layer of any pattern, then frees the
        // slots no sample refers to.
        if (this.bufferLengths != null && this.bufferLengths.length > 0) {
            boolean[] used = new boolean[this.bufferLengths.length];
            Arrays.fill(used, false);
            for (int i = 0; i < this.patternBank.getTrackCount(-1); i++) {
                // A layerCount of 0 is still scanned as one layer, so patterns stored with no
                // count keep their layer 0 samples.
                byte layerCount = this.patternBank.getTrack(i).layerCount;
                if (layerCount == 0) {
                    layerCount = 1;
                }
                for (byte layer = 0; layer < layerCount; layer++) {
                    for (int key = 0; key < 128; key++) {
                        if (this.patternBank.getTrack(i).layers[layer].hasSample(key)
                                && this.patternBank.getTrack(i).layers[layer].clips[key].sample.bufferIndex > 0) {
                            // bufferIndex is one-based: a sample with bufferIndex 3 keeps slot 2
                            // alive, and 0 means it owns no shared buffer.
                            used[this.patternBank.getTrack(i).layers[layer].clips[key].sample.bufferIndex - 1] = true;
                        }
                    }
                }
            }
            for (int i = 0; i < used.length; i++) {
                // Only slots holding data are freed; setting the length to 0 makes writeToStream
                // skip them.
                if (!used[i] && this.bufferLengths[i] > 0) {
                    if (this.buffers[i] != null) {
                        NMusic.FreeMem(this.buffers[i]);
                        this.buffers[i] = null;
                    }
                    this.bufferLengths[i] = 0;
                }
            }
        }
    }

    /**
     * Scales base by 1.059463094 per semitone through exp(log(ratio) * semitones): 12 semitones
     * from 440 give about 880, and -12 give about 220.
     */
    public static double semitoneScale(double semitones, double base) {
        return Math.exp(Math.log(1.059463094D) * semitones) * base;
    }

    /**
     * Frequency of a note relative to baseNote at baseFrequency, plus an optional per-note offset
     * in semitones from a 24-entry tuning table.
     */
    public static double noteFrequency(int note, int baseNote, int tuningRoot, double[] tuning, boolean useTuning, double baseFrequency) {
        double offset;
        if (useTuning) {
            // Java's remainder keeps the sign, so a negative difference is shifted up: note 58
            // with root 60 gives -2, then 22, and tuning[22] is used.
            int index = (note - tuningRoot) % 24;
            if (index < 0) {
                index += 24;
                index %= 24;
            }
            offset = tuning[index];
        } else {
            offset = 0.0D;
        }
        return semitoneScale(offset + ((double) note - baseNote), baseFrequency);
    }

    public static EffectChain getRowSettings(Track track) {
        return track.synth.settings;
    }

    public static void sendEvent(Track track, int command, int value1, int value2, int value3) {
        track.dispatchCommand(command, value1, value2, value3, 0);
    }

    /**
     * Linear scan of the synth's active voices; the empty loop stops at the first voice with this
     * ID, so stopping before activeCount means it was found.
     */
    public static boolean hasEventId(Track track, int id) {
        VoiceMixer mixer = track.synth;
        int i = 0;
        for (; i < mixer.activeCount && mixer.channels[i].ID != id; i++) {
        }
        return i < mixer.activeCount;
    }

    public static FlangerSettings[] getRowEffects(Track track) {
        return track.synth.effects;
    }

    public static int getEventCount(Track track) {
        return track.synth.activeCount;
    }

    /**
     * First section whose name equals the argument, or -1.
     */
    private int findSongIndex(String name) {
        for (int i = 0; i < this.sequence.sections.size(); i++) {
            if (this.sequence.sections.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks only at enabled tracks of format 1 and their effective sustain value. It returns 0
     * when none has value 1 (also when there are no such tracks), 1 when all have 1, and 2 when
     * they are mixed.
     */
    public final int getPlayState() {
        int state = 1;
        int noneOn = 1;
        int noneOff = 1;
        for (Track track : this.sequence.items) {
            if (track.enabled && track.formatVersion == 1) {
                // A sustainMode of -1 means the track's pedal value is used instead.
                if ((track.sustainMode == -1 ? track.pedal : track.sustainMode) == 1) {
                    noneOn = 0;
                    continue;
                }
                noneOff = 0;
            }
        }
        if (noneOn != 0) {
            state = 0;
        } else if (noneOff == 0) {
            state = 2;
        }
        return state;
    }

    /**
     * Reads from section 0's track list; returns null only when that list is null.
     */
    public final Track getSequenceRow(int index) {
        ArrayList<Track> list = this.sequence.getSectionTracks(0);
        return list != null ? list.get(index) : null;
    }

    public final int getInstrumentCount() {
        return this.instrumentBank.getTrackCount(-1);
    }

    public final void disableRow(int index) {
        this.setRowActive(this.sequence.trackAt(index), false);
    }

    public final void setDefaultName() {
        // The new tuning entry gets "System " and the value of randomInt(8999) plus 1000.
        this.instrumentBank.addTrack(-1).name = "System " + (DialogUtil.randomInt(8999, false) + 1000);
    }

    public final boolean isPatternActive(int slot) {
        if (this.sequence.trackAt(0) != null) {
            return this.sequence.trackAt(0).enabledSlots[slot];
        }
        return false;
    }

    /**
     * Slot 0 or below is named "My Setting". Otherwise, if the master track has the slot, it
     * returns the pattern name of the first track from index 1 whose stored slot is enabled with a
     * valid pattern index, else "empty".
     */
    public final String getPatternName(int slot) {
        if (slot <= 0) {
            return "My Setting";
        }
        if (this.sequence.trackAt(0).enabledSlots[slot]) {
            ArrayList<Track> tracks = this.sequence.items;
            for (int i = 1; i < tracks.size(); i++) {
                if (tracks.get(i).slotData[slot] == null) {
                    // Missing slot states are created on demand, so even this lookup fills in
                    // slotData.
                    tracks.get(i).slotData[slot] = new SlotState();
                }
                if (tracks.get(i).slotData[slot].channel < this.patternBank.getTrackCount(-1) && tracks.get(i).enabledSlots[slot]
                        && tracks.get(i).slotData[slot].enabled) {
                    return this.patternBank.getTrack(tracks.get(i).slotData[slot].channel).name;
                }
            }
        }
        return "empty";
    }

    public final void resetSelection() {
        this.sequence.sendControl(0);
    }

    public final int getBankSize() {
        return this.patternBank.getTrackCount(-1);
    }

    /** Stores the current tempo, instruments and effects of every track into the given slot. */
    public final void assignPattern(int slot) {
        // Track 0 acts as master and stores the global part of the slot; tracks from index 1 store
        // their own part below.
        Track master = this.sequence.trackAt(0);
        master.enabledSlots[slot] = true;
        if (master.slotData[slot] == null) {
            master.slotData[slot] = new SlotState();
        }
        // The tempo is narrowed to a short for storage.
        master.slotData[slot].tempo = (short) this.tempo;
        master.slotData[slot].instrumentIndex = master.instrumentIndex;
        master.slotData[slot].settings.copyFrom(this.mainTrack);
        master.slotData[slot].voice = (byte) this.chordMode;
        // The chord masks of a slot come from the last chordPresets row.
        for (int i = 0; i < chordPresets[chordPresets.length - 1].length; i++) {
            master.slotData[slot].chordMasks[i] = (short) chordPresets[chordPresets.length - 1][i];
        }
        ArrayList<Track> tracks = this.sequence.items;
        for (int i = 1; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            track.enabledSlots[slot] = true;
            if (track.slotData[slot] == null) {
                track.slotData[slot] = new SlotState();
            }
            track.slotData[slot].enabled = track.enabled;
            track.slotData[slot].channel = track.channel;
            track.slotData[slot].instrumentIndex = track.instrumentIndex;
            track.slotData[slot].pedal = (short) track.pedal;
            track.slotData[slot].patchIndex = (short) track.synth.patchIndex;
            track.slotData[slot].settings.copyFrom(track.synth.settings);
            // Effects are copied index by index, so each slot's effects array must be no longer
            // than the synth's.
            for (int k = 0; k < track.slotData[slot].effects.length; k++) {
                track.slotData[slot].effects[k].copyFrom(track.synth.effects[k]);
            }
        }
    }

    public final int getSongCount() {
        return this.sequence.sections.size();
    }

    /** Restores the state stored in the given slot, as far as the enabled events allow. */
    public final void applyPattern(int slot) {
        // Nothing happens for a slot the master track has not stored. Commands 222 and 223 carry
        // the stored tempo and instrument index when flags 0 and 1 allow, and 224 always carries
        // the slot.
        if (this.sequence.trackAt(0).enabledSlots[slot]) {
            Track master = this.sequence.trackAt(0);
            if (master.slotData[slot] == null) {
                master.slotData[slot] = new SlotState();
            }
            if (this.enabledEvents[0]) {
                this.sequence.sendEvent(master, (short) 222, master.slotData[slot].tempo);
            }
            if (this.enabledEvents[1]) {
                this.sequence.sendEvent(master, (short) 223, master.slotData[slot].instrumentIndex);
            }
            this.sequence.sendEvent(master, (short) 224, slot);
            if (this.enabledEvents[20]) {
                this.sequence.sendEvent(master, (short) 225, slot);
            }
            ArrayList<Track> tracks = this.sequence.items;
            for (int i = 1; i < tracks.size(); i++) {
                Track track = tracks.get(i);
                if (track.slotData[slot] == null) {
                    track.slotData[slot] = new SlotState();
                }
                if (this.enabledEvents[8]) {
                    // Flag 8 restores the enabled state directly, without sending an event.
                    track.enabled = track.slotData[slot].enabled;
                }
                if (this.enabledEvents[9] && track.channel != track.slotData[slot].channel) {
                    // value1 is -1 for tracks 1 to 4 when flag 11 is off and 0 otherwise: track 2
                    // then gets -1, track 5 gets 0.
                    this.sendNote(track, (short) 62, !this.enabledEvents[11] && i <= 4 ? -1 : 0, track.slotData[slot].channel, -1);
                }
                if (this.enabledEvents[12] && track.instrumentIndex != track.slotData[slot].instrumentIndex) {
                    this.sendCommandValue(track, (short) 63, track.slotData[slot].instrumentIndex);
                }
                if (this.enabledEvents[10]) {
                    // A stored pedal of 0 sends command 11 and any other value command 12.
                    if (track.slotData[slot].pedal == 0) {
                        this.sendNoteShort(track, (short) 11);
                    } else {
                        this.sendNoteShort(track, (short) 12);
                    }
                }
                // Only tracks of format 0 or 1 get the patch change, and of those only tracks 1 to
                // 4 get command 64 with the slot.
                if (track.formatVersion == 0 || track.formatVersion == 1) {
                    if (this.enabledEvents[11]) {
                        this.sendNote(track, (short) 61, !this.enabledEvents[18] && i <= 4 ? -1 : 0, track.slotData[slot].patchIndex, -1);
                    }
                    if (i <= 4) {
                        this.sendCommandValue(track, (short) 64, slot);
                    }
                }
            }
        }
    }

    public final int getSelectedIndex() {
        return this.sequence.getSelectedIndex();
    }

    /**
     * Clears the slot flag on every track but keeps the stored slot states, so assignPattern can
     * overwrite them later.
     */
    public final void clearPatternFlag(int slot) {
        this.sequence.trackAt(0).enabledSlots[slot] = false;
        ArrayList<Track> tracks = this.sequence.items;
        for (int i = 1; i < tracks.size(); i++) {
            tracks.get(i).enabledSlots[slot] = false;
        }
    }

    /**
     * Parent id of the primary section of the first channel group that has one, or 0.
     */
    public final int getFirstInstrumentId() {
        for (int i = 0; i < this.sequence.channelCount; i++) {
            if (this.sequence.channels[i].primary != null) {
                return this.sequence.channels[i].primary.parentId;
            }
        }
        return 0;
    }

    public final Note getSong(int index) {
        return this.sequence.sections.get(index);
    }

    public final int getPlayTime() {
        // timeOffset in hundredths of its own unit.
        return (int) (this.sequence.timeOffset / 100L);
    }

    public final Note getSongByIndex(int id) {
        return this.sequence.sections.get(this.sequence.indexOfSection(id));
    }

    public final int getSongIndex(int id) {
        return this.sequence.indexOfSection(id);
    }

    public final Note getSelectedSong() {
        // Null when there is no channel group or the first group has no primary section.
        return this.sequence.channelCount > 0 && this.sequence.channels[0].primary != null ? this.sequence.channels[0].primary : null;
    }

    public final int getCursorPosition() {
        return this.sequence.chordKey;
    }

    public final String getSongName(int id) {
        Note note = this.sequence.getSection(id);
        return note != null ? note.name : "empty";
    }

    public final void selectSong(int id) {
        this.sequence.selectSection(id);
    }

    /**
     * True when the currently pressed keys form a chord that findChordRoot recognises.
     */
    public final boolean isSongPlaying() {
        return this.sequence.findChordRoot(this.sequence.getPressedChord()) >= 0;
    }

    public final boolean isRepeatEnabled() {
        return this.sequence.repeatActive;
    }

    public final boolean isFollowing() {
        return this.sequence.jumpActive;
    }

    /**
     * Any exception from loading becomes -1.
     */
    public final int loadSample(String path, int value1, int value2, boolean flag) {
        try {
            return this.sequence.loadAudio(path, value1, value2, flag);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The track format chooses the synth's voiceMode, which prepareBuffers uses to pick a mix
     * buffer pair: format 1 to main, 2 to second, 3 to third. Other formats keep the voiceMode
     * that addTrack gave the track.
     */
    public final Track addTrack(byte type) {
        Track track = this.sequence.addTrack(0);
        track.formatVersion = type;
        switch (track.formatVersion) {
            case 1:
                track.synth.voiceMode = 0;
                break;
            case 2:
                track.synth.voiceMode = 2;
                break;
            case 3:
                track.synth.voiceMode = 1;
                break;
            default:
                break;
        }
        return track;
    }

    @Override
    public final String getDisplayName() {
        // Returns "music" when a title is set and "Music" otherwise.
        return this.title != null && !this.title.isEmpty() ? "music" : "Music";
    }

    /**
     * The root index returned for the mask packs both parts: root % 12 picks the note and root /
     * 12 the chord. Root 27 gives noteNames[0][3] followed by chordNames[2]. Any exception yields
     * an empty string.
     */
    public final String getNoteName(int chordMask) {
        try {
            int root = this.sequence.findChordRoot(chordMask);
            if (root >= 0) {
                return noteNames[0][root % 12] + " " + this.chordNames[root / 12];
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Like the other per-key clip setters, this acts only on layer 0 of pattern 0 and ignores keys
     * without a sample.
     */
    public final void setNoteLoopMode(int key, byte loopMode) {
        if (this.patternBank.getTrack(0).layers[0].hasSample(key)) {
            this.patternBank.getTrack(0).layers[0].clips[key].loopMode = loopMode;
        }
    }

    /** Opens the microphone and plays it back live through the input effect chain. */
    @TargetApi(Build.VERSION_CODES.M)
    public final void startRecording(int audioSource, int channels) {
        if (!this.recording) {
            // Candidate rates, highest first, tried when the engine's own rate is not accepted for
            // recording.
            int[] rates = {48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
            int outputMask = AudioFormat.CHANNEL_OUT_STEREO;
            int inputMask;
            if (channels == 1) {
                inputMask = AudioFormat.CHANNEL_IN_MONO;
            } else {
                inputMask = AudioFormat.CHANNEL_IN_STEREO;
            }
            this.recordChannels = (byte) channels;
            this.recordRate = 0;
            // First choice is the output rate, so input and output blocks match.
            int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, inputMask, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                this.recordRate = this.sampleRate;
            }
            if (this.recordRate == 0) {
                for (int i = 0; i < 9; i++) {
                    int rate = rates[i];
                    minBufferSize = AudioRecord.getMinBufferSize(rate, inputMask, AudioFormat.ENCODING_PCM_16BIT);
                    if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        this.recordRate = rate;
                        break;
                    }
                }
            }
            // As a last resort every rate from 8000 to 48000 Hz in 100 Hz steps is tried; if none
            // works, recordRate stays 0, nothing opens and recording stays false.
            if (this.recordRate == 0) {
                for (int rate = 8000; rate <= 48000; rate += 100) {
                    minBufferSize = AudioRecord.getMinBufferSize(rate, inputMask, AudioFormat.ENCODING_PCM_16BIT);
                    if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        this.recordRate = rate;
                        break;
                    }
                }
            }
            if (this.recordRate != 0) {
                try {
                    // minBufferSize comes from the query that chose recordRate, so it fits that
                    // rate; the monitor output uses the same byte size.
                    this.inputRecord = new AudioRecord(audioSource, this.recordRate, inputMask, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    if (channels == 1) {
                        outputMask = AudioFormat.CHANNEL_OUT_MONO;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.outputTrack = new AudioTrack.Builder()
                                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(this.recordRate)
                                        .setChannelMask(outputMask).build()).setBufferSizeInBytes(minBufferSize).build();
                    } else {
                        this.outputTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.recordRate, outputMask, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                    }
                    // The input chain is rebuilt for the record rate and takes over the second
                    // chain's settings.
                    this.inputMixer.sampleRate = this.recordRate;
                    this.inputMixer.rebuildActiveEffects();
                    this.inputMixer.copyFrom(this.secondTrack);
                    // 10 ms worth of shorts: at 44100 Hz that is 441 shorts, which is 10 ms of
                    // mono or 5 ms of interleaved stereo.
                    this.recordBlock = this.recordRate / 100;
                    this.inputBuffer = new short[this.recordBlock];
                    Arrays.fill(this.inputBuffer, (short) 0);
                    this.inputRecord.startRecording();
                    this.outputTrack.play();
                    this.updateVolume();
                    // recording must be true before the thread starts, because its loop runs only
                    // while the flag holds.
                    this.recording = true;
                    this.recordingThread = new RecordingThread(this);
                    this.recordingThread.start();
                } catch (Throwable e) {
                    // On any failure both devices are released and nulled, and recording stays
                    // false.
                    if (this.inputRecord != null) this.inputRecord.release();
                    if (this.outputTrack != null) this.outputTrack.release();
                    this.inputRecord = null;
                    this.outputTrack = null;
                }
            }
        }
    }

    /**
     * type -1 applies the key range to every track; otherwise only tracks of that format change.
     */
    public final void setRange(int type, int low, int high) {
        for (Track track : this.sequence.items) {
            if (type != -1 && track.formatVersion != type) {
                continue;
            }
            track.keyLow = low;
            track.keyHigh = high;
        }
    }

    public final void setRowName(int index, String name) {
        this.instrumentBank.getTrack(index).name = name;
    }

    /** Sets the volume of matching tracks; falls back to the "Default " entries of the root section. */
    public final void setTrackLevelByName(int parentId, String name, int level) {
        // First pass: a section under parentId whose own name matches sets all its tracks, and
        // otherwise tracks with that name are set. If nothing matched and parentId was not 0, one
        // more pass runs under parent 0 with "Default " prefixed, e.g. "Bass" becomes "Default
        // Bass".
        while (true) {
            boolean found = false;
            for (Note note : this.sequence.sections) {
                if (note.parentId == parentId) {
                    if (note.name.equals(name)) {
                        for (Track track : this.sequence.getSectionTracks(note.id)) {
                            track.synth.settings.volume = level;
                        }
                        found = true;
                        continue;
                    }
                    for (Track track : this.sequence.getSectionTracks(note.id)) {
                        if (track.name.equals(name)) {
                            track.synth.settings.volume = level;
                            found = true;
                        }
                    }
                }
            }
            if (parentId == 0 || found) {
                return;
            }
            name = "Default ".concat(String.valueOf(name));
            parentId = 0;
        }
    }

    /**
     * An empty name saves under the current name; a given name is used only for the saved file and
     * then put back.
     */
    public final void savePatternTo(int index, String name, String path) {
        try {
            String oldName = this.patternBank.getTrack(index).name;
            if (!name.isEmpty()) {
                this.patternBank.getTrack(index).name = name;
            }
            this.patternBank.getTrack(index).saveFile(path);
            this.patternBank.getTrack(index).name = oldName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup and "Default " fallback as setTrackLevelByName, sending command 13 to turn on
     * and 14 to turn off.
     */
    public final void triggerByName(int parentId, String name, boolean on) {
        while (true) {
            boolean found = false;
            for (Note note : this.sequence.sections) {
                if (note.parentId == parentId) {
                    if (note.name.equals(name)) {
                        for (Track track : this.sequence.getSectionTracks(note.id)) {
                            this.sendNoteShort(track, on ? (short) 13 : (short) 14);
                        }
                        found = true;
                        continue;
                    }
                    for (Track track : this.sequence.getSectionTracks(note.id)) {
                        if (track.name.equals(name)) {
                            this.sendNoteShort(track, on ? (short) 13 : (short) 14);
                            found = true;
                        }
                    }
                }
            }
            if (parentId == 0 || found) {
                return;
            }
            name = "Default ".concat(String.valueOf(name));
            parentId = 0;
        }
    }

    /** Starts playing or recording; on the first start the current settings are saved for restoring later. */
    public final void startPlay(int mode, boolean reset) {
        // A reset zeroes the sequencer's clock fields, so the run starts from the beginning.
        if (reset) {
            this.elapsedTime = 0L;
            this.sequence.positionTicks = 0L;
            this.sequence.lastTime = 0L;
            this.sequence.position = 0;
            this.sequence.accumulatedTime = 0L;
            this.sequence.lastClock = 0L;
            this.sequence.tickPosition = 0;
            this.sequence.timeOffset = 0L;
        }
        this.sequence.chordKey = 0;
        this.sequence.chordRoot = -1;
        // startPos becomes the length of section 0; with an empty song nothing below runs unless
        // mode is 4.
        this.sequence.startPos = this.sequence.getMaxLength(0);
        if (mode == 4 || this.sequence.startPos > 0) {
            for (EffectSlotGroup channel : this.sequence.channels) {
                channel.clear();
            }
            // The snapshot is taken only when coming from the stopped state, so a mode change
            // during a run keeps the original values for finishPlayback.
            if (this.transportState == 0) {
                this.savedTempo = this.tempo;
                this.savedShuffle = this.shuffle;
                if (this.savedPrimary == null) {
                    this.savedPrimary = new EffectChain();
                }
                this.savedPrimary.copyFrom(this.mainTrack);
                if (this.savedSecondary == null) {
                    this.savedSecondary = new EffectChain();
                }
                this.savedSecondary.copyFrom(this.secondTrack);
                if (this.savedTertiary == null) {
                    this.savedTertiary = new EffectChain();
                }
                this.savedTertiary.copyFrom(this.thirdTrack);
                for (int i = 0; i < this.sequence.getTrackCount(-1); i++) {
                    Track track = this.sequence.trackAt(i);
                    // finishPlayback restores these saved values.
                    track.savedInstrumentIndex = track.instrumentIndex;
                    track.savedChannel = track.channel;
                    track.savedOutputMode = track.outputMode;
                    track.savedMuted = track.muted;
                    track.savedPaused = track.paused;
                    track.savedPedal = track.pedal;
                    if (track.audioOutput == null) {
                        track.audioOutput = new EffectChain();
                    }
                    track.audioOutput.copyFrom(track.synth.settings);
                    for (int k = 0; k < track.effectSlots.length; k++) {
                        if (track.effectSlots[k] == null) {
                            track.effectSlots[k] = new FlangerSettings(k);
                        }
                        track.effectSlots[k].copyFrom(track.synth.effects[k]);
                    }
                }
            }
            for (int i = 0; i < this.sequence.getTrackCount(-1); i++) {
                this.sequence.trackAt(i).startAt(0);
            }
            // A position at or past the end wraps to 0 before seeking.
            if (this.sequence.position >= this.sequence.startPos) {
                this.sequence.position = 0;
            }
            this.transportState = mode;
            this.sequence.seek(this.sequence.position);
        }
    }

    /**
     * melodic selects tracks whose pattern kind is 0, otherwise tracks with any other kind; only
     * sections directly under parentId are searched.
     */
    public final void setVolumeByGroup(int parentId, boolean melodic, int level) {
        for (Note note : this.sequence.sections) {
            if (note.parentId == parentId) {
                for (Track track : this.sequence.getSectionTracks(note.id)) {
                    if (melodic && this.patternBank.getTrack(track.channel).kind == 0) {
                        track.synth.settings.volume = level;
                        continue;
                    }
                    if (!melodic && this.patternBank.getTrack(track.channel).kind != 0) {
                        track.synth.settings.volume = level;
                    }
                }
            }
        }
    }

    /**
     * Same selection as setVolumeByGroup, sending command 13 to turn on and 14 to turn off.
     */
    public final void triggerGroup(int parentId, boolean melodic, boolean on) {
        for (Note note : this.sequence.sections) {
            if (note.parentId == parentId) {
                for (Track track : this.sequence.getSectionTracks(note.id)) {
                    int command = 14;
                    if (melodic && this.patternBank.getTrack(track.channel).kind == 0) {
                        if (on) {
                            command = 13;
                        }
                        this.sendNoteShort(track, (short) command);
                        continue;
                    }
                    if (!melodic && this.patternBank.getTrack(track.channel).kind != 0) {
                        if (on) {
                            command = 13;
                        }
                        this.sendNoteShort(track, (short) command);
                    }
                }
            }
        }
    }

    /**
     * Copies as many values as given, so values must not be longer than the tuning table.
     */
    public final void setCurve(int index, double[] values) {
        for (int i = 0; i < values.length; i++) {
            this.instrumentBank.getTrack(index).tuning.values[i] = values[i];
        }
    }

    @Override
    public final void readFromStream(DataReader reader, boolean full) {
        int i = 1;
        this.serializing = true;
        // The base class reads its own header first; fileVersion checked below belongs to that
        // part.
        super.readFromStream(reader, full);
        this.album = reader.readString();
        this.genre = reader.readString();
        this.artist = reader.readString();
        try {
            // Numbers were written with writeLittleEndianInt and writeShortLE, and each one read is passed
            // through reverseBytes to match. Everything after the three strings must stay in
            // exactly the order writeTo writes it.
            int length = Integer.reverseBytes(reader.readInt());
            if (length < 0) {
                throw new IOException("Invalid text block length: " + length);
            }
            byte[] bytes = new byte[length];
            reader.read(bytes, 0, length);
            // the text block is stored XOR-masked, line breaks are left as they are
            for (int k = 0; k < bytes.length; k++) {
                if (bytes[k] != 13) {
                    bytes[k] = (byte) (bytes[k] & 0xff ^ 0xc2);
                }
            }
            // The limit -1 keeps trailing empty lines: "Song\rA\rB" gives title "Song" and notes A
            // and B, and "Song\r" gives one empty note.
            String[] lines = new String(bytes).split("\r", -1);
            this.title = lines[0];
            this.titleEmpty = this.title.isEmpty();
            this.notes = new String[lines.length - 1];
            for (; i < lines.length; i++) {
                this.notes[i - 1] = lines[i];
            }
            // Fixed fields follow the text block: flags, transpose, tempo, play count, shuffle
            // flag and the raw pattern bytes.
            this.fileFlags = Short.reverseBytes(reader.readShort());
            this.transpose = Integer.reverseBytes(reader.readInt());
            this.tempo = Integer.reverseBytes(reader.readInt());
            this.playCount = Integer.reverseBytes(reader.readInt());
            this.shuffle = reader.readBoolean();
            reader.read(this.patternData, 0, this.patternData.length);
            // Both counts are always read; the table itself only for files from version 1.2.7 on
            // that store at least one buffer, and otherwise bufferLengths stays null.
            int bufferCount = Integer.reverseBytes(reader.readInt());
            int storedCount = Integer.reverseBytes(reader.readInt());
            // Old native buffers are freed first, so the file's buffers fully replace them.
            this.freeBuffers();
            if (fileVersion.compareTo("1.2.7") >= 0 && storedCount > 0) {
                if (bufferCount < 0 || storedCount > bufferCount) {
                    throw new IOException("Invalid buffer count: " + bufferCount + "/" + storedCount);
                }
                this.bufferLengths = new int[bufferCount];
                Arrays.fill(this.bufferLengths, 0);
                this.buffers = new ByteBuffer[bufferCount];
                for (int k = 0; k < storedCount; k++) {
                    int index = Integer.reverseBytes(reader.readInt());
                    int size = Integer.reverseBytes(reader.readInt());
                    if (index < 0 || index >= bufferCount || size < 0) {
                        throw new IOException("Invalid buffer entry: " + index + ", " + size);
                    }
                    this.bufferLengths[index] = size;
                    // Each entry is read into a heap array and then copied into a native buffer of
                    // the same size, whose slot and size come from the file.
                    ByteBuffer buffer = ByteBuffer.allocate(size);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    reader.read(buffer.array(), 0, size);
                    this.buffers[index] = NMusic.allocate(size);
                    this.buffers[index].put(buffer);
                    buffer.clear();
                }
            }
            // Files older than 1.2.1 hold one older mixer block, of which only five main-chain
            // values are used; the second and third chains keep their current settings.
            if (fileVersion.compareTo("1.2.1") < 0) {
                VoiceMixer legacy = new VoiceMixer(this);
                legacy.load(reader, fileVersion);
                this.mainTrack.volume = legacy.settings.volume;
                this.mainTrack.balance = legacy.settings.balance;
                this.mainTrack.treble = legacy.settings.treble;
                this.mainTrack.keyShift = legacy.settings.keyShift;
                this.mainTrack.octaveShift = legacy.settings.octaveShift;
            } else {
                this.mainTrack.load(reader);
                this.secondTrack.load(reader);
                this.thirdTrack.load(reader);
            }
            // Pattern bank, tuning bank and sequencer follow in the same order writeToStream uses.
            this.patternBank.readFromStream(reader, full);
            this.instrumentBank.readFromStream(reader, full);
            this.sequence.readFromStream(reader, full);
            this.serializing = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void writeToStream(LittleEndianOutput output) {
        this.serializing = true;
        super.writeToStream(output);
        output.writeString(this.album);
        output.writeString(this.genre);
        output.writeString(this.artist);
        // Title and notes are joined with carriage returns, which readFromStream splits on.
        String text = this.title;
        for (String note : this.notes) {
            text = text + "\r" + note;
        }
        byte[] bytes = text.getBytes();
        // XOR with 0xffffffc2 narrows to the low byte, the same mask readFromStream removes;
        // carriage return bytes stay unmasked so the split still finds them.
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 13) {
                bytes[i] ^= 0xffffffc2;
            }
        }
        int length = bytes.length;
        output.writeLittleEndianInt(length);
        try {
            output.write(bytes, 0, length);
            output.writeShortLE(this.fileFlags);
            output.writeLittleEndianInt(this.transpose);
            output.writeLittleEndianInt(this.tempo);
            output.writeLittleEndianInt(this.playCount);
            output.writeBoolean(this.shuffle);
            output.write(this.patternData, 0, this.patternData.length);
            // With no buffer table, two zero counts are written so the reader still consumes both
            // ints.
            if (this.bufferLengths != null) {
                output.writeLittleEndianInt(this.bufferLengths.length);
                // Only slots with data are stored, each as index, byte length and bytes: lengths
                // 0, 120, 0, 64 give count 4, stored 2, then entries for slots 1 and 3.
                int storedCount = 0;
                for (int i = 0; i < this.bufferLengths.length; i++) {
                    if (this.bufferLengths[i] > 0) {
                        storedCount++;
                    }
                }
                output.writeLittleEndianInt(storedCount);
                for (int i = 0; i < this.bufferLengths.length; i++) {
                    if (this.bufferLengths[i] > 0) {
                        output.writeLittleEndianInt(i);
                        output.writeLittleEndianInt(this.bufferLengths[i]);
                        ByteBuffer buffer = ByteBuffer.allocate(this.bufferLengths[i]);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        NMusic.copyToArray(this.buffers[i], buffer.array());
                        output.write(buffer.array(), 0, this.bufferLengths[i]);
                        buffer.clear();
                    }
                }
            } else {
                output.writeLittleEndianInt(0);
                output.writeLittleEndianInt(0);
            }
            // The three chains, banks and sequencer follow in the order readFromStream reads them.
            this.mainTrack.save(output);
            this.secondTrack.save(output);
            this.thirdTrack.save(output);
            this.patternBank.writeToStream(output);
            this.instrumentBank.writeToStream(output);
            this.sequence.writeToStream(output);
            this.serializing = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the command with all three values set to -1.
     */
    public final void sendNoteShort(Track track, short command) {
        this.sequence.sendNote(track, command, -1, -1, -1);
    }

    public final void sendCommandValue(Track track, short command, int value) {
        this.sequence.sendEvent(track, command, value);
    }

    public final void sendNote(Track track, short command, int value1, int value2, int value3) {
        this.sequence.sendNote(track, command, value1, value2, value3);
    }

    /**
     * A null track is ignored; disabling also sends command 3 to the track.
     */
    public final void setRowActive(Track track, boolean enabled) {
        if (track != null) {
            track.enabled = enabled;
            if (!track.enabled) {
                this.sendNoteShort(track, (short) 3);
            }
        }
    }

    /** Parses the chord table: one chord per line, its name followed by up to twelve intervals. */
    public final void setChordTable(String table) {
        // Lines end with LF or CRLF; at most 256 chords are read and extra lines are ignored.
        String[] lines = table.split("\\r?\\n");
        this.chordCount = Math.min(lines.length, 256);
        for (int i = 0; i < this.chordCount; i++) {
            // Parts are split on single spaces: the first is the name and up to twelve following
            // numbers are intervals, with missing ones stored as -1. A non-numeric interval makes
            // parseInt throw out of the method.
            String[] parts = lines[i].split(" ");
            this.chordNames[i] = parts[0];
            for (int k = 0; k < 12; k++) {
                if (k + 1 < parts.length) {
                    this.chordIntervals[i][k] = (short) Integer.parseInt(parts[k + 1]);
                } else {
                    this.chordIntervals[i][k] = -1;
                }
            }
            // For each of the 12 roots the mask has bit (interval + root) % 12 set for every
            // interval: intervals 0, 4 and 7 at root 10 set bits 10, 2 and 5, giving 1060.
            for (int root = 0; root < 12; root++) {
                int index = i * 12 + root;
                this.chordMasks[index] = 0;
                for (int k = 0; k < 12; k++) {
                    if (this.chordIntervals[i][k] != -1) {
                        this.chordMasks[index] = this.chordMasks[index] | 1 << (this.chordIntervals[i][k] + root) % 12;
                    }
                }
            }
        }
    }

    /**
     * Synchronized with stopWavWrite. If the writer cannot be created, wavWriter stays null, so
     * isRecordingActive is false and PlaybackThread writes nothing.
     */
    public final synchronized void startWavRecord(String path, int quality, int channelMode, int bitRate, int outputRate) {
        this.recordPath = path;
        this.recordMode = 2;
        try {
            this.wavWriter = new AudioWriter(path, 2, this.sampleRate, this.channelCount, this.sampleBits, quality, channelMode, bitRate, outputRate);
        } catch (Exception e) {
            this.wavWriter = null;
        }
    }

    /** Renders the whole song into a file; format 2 files also get ID3 tags. */
    public final void exportAudio(String path, int format, int quality, int channelMode, int bitRate, int outputRate) {
        // The live thread is stopped first, so the song is rendered here on the calling thread in
        // mode 3 from the start.
        this.pausePlayback();
        try {
            AudioWriter writer = new AudioWriter(path, format, this.sampleRate, this.channelCount, this.sampleBits, quality, channelMode, bitRate, outputRate);
            this.startPlay(3, true);
            while (true) {
                // The loop ends only when the transport is back at 0 and the listed sections have
                // no voices left, so release tails are still written; each pass renders one 10 ms
                // block.
                if (this.transportState == 0) {
                    int active = 0;
                    for (Note note : this.sequence.recentSections) {
                        for (Track track : this.sequence.getSectionTracks(note.id)) {
                            active += track.synth.activeCount;
                        }
                    }
                    if (active == 0) {
                        writer.close();
                        this.finishPlayback();
                        this.resetPlayback();
                        break;
                    }
                }
                try {
                    this.elapsedTime += 10L;
                    this.sequence.tick();
                    this.renderBlock();
                    writer.write(this.outputBuffer, this.blockSize);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // Live output restarts even when the writer could not be created.
        this.startTransport();
        if (format == 2) {
            File file = new File(path);
            MusicMetadataSet set = null;
            try {
                set = new MyID3().read(file);
            } catch (Exception e) {
            }
            if (set != null) {
                try {
                    IMusicMetadata simplified = set.getSimplified();
                    // The title comes from the inherited name field, the other tags from this
                    // engine.
                    simplified.setSongTitle(name);
                    simplified.setAlbum(this.album);
                    simplified.setGenreName(this.genre);
                    simplified.setArtist(this.artist);
                    new MyID3().update(file, set, simplified);
                } catch (Exception e) {
                }
            }
        }
    }

    /** Renders the given notes with the given patch into a wave file. */
    public final void renderToWav(String path, int patchIndex, int octave, int[] noteLevels) {
        // blockSize is shared with renderBlock and set to 10 ms here as well.
        this.blockSize = this.sampleRate / 100;
        long[] left = new long[this.blockSize];
        long[] right = new long[this.blockSize];
        // A private synth outside the sequence renders into two local buffers with voiceMode 6.
        VoiceMixer mixer = new VoiceMixer(this);
        mixer.voiceMode = 6;
        mixer.bufferLength = this.blockSize;
        mixer.renderMode = 1;
        mixer.bufferLeft = left;
        mixer.bufferRight = right;
        mixer.patchIndex = patchIndex;
        short[] samples = new short[this.blockSize * 2];
        for (int i = 0; i < noteLevels.length; i++) {
            if (noteLevels[i] > 0) {
                // Every note with a level above 0 starts with voice id equal to its index, at key
                // octave * 12: octave 3 gives key 36.
                mixer.noteOn(i, octave * 12 + 0, 100, false, -1, noteLevels[i], 0, 100, 0, 0, 1000, 1, 1, false, -1, 0);
                if (mixer.channels[i].Stability > 5) {
                    mixer.channels[i].Stability = 5;
                }
            }
        }
        AudioWriter writer;
        int block;
        try {
            // If the file cannot be opened, nothing is written.
            writer = new AudioWriter(path, this.sampleRate, this.channelCount, this.sampleBits);
            block = 0;
        } catch (Exception e) {
            return;
        }
        while (true) {
            try {
                // Rendering runs until the mixer has no active voices left, then closes the file.
                if (mixer.activeCount == 0) {
                    writer.close();
                    return;
                }
            } catch (Exception e) {
                break;
            }
            try {
                Arrays.fill(left, 0L);
                Arrays.fill(right, 0L);
                mixer.render();
                for (int i = 0; i < this.blockSize; i++) {
                    // Each sample is divided by 200, then soft clipped as x - x*x/128000: 32000
                    // becomes 24000, and 64000 becomes 32000, the top of the curve.
                    left[i] /= 200L;
                    right[i] /= 200L;
                    // soft clipping
                    left[i] -= left[i] < 0L ? left[i] * left[i] / -128000L : left[i] * left[i] / 128000L;
                    right[i] -= right[i] < 0L ? right[i] * right[i] / -128000L : right[i] * right[i] / 128000L;
                    // Left and right are interleaved: frame i goes to indexes 2i and 2i + 1.
                    int index = i << 1;
                    samples[index] = (short) left[i];
                    samples[index + 1] = (short) right[i];
                }
                writer.write(samples, this.blockSize);
                int nextBlock = block + 1;
                // notes are released after the first five blocks
                if (block == 4) {
                    for (block = 0; block < noteLevels.length; block++) {
                        if (noteLevels[block] > 0) {
                            mixer.releaseById(block);
                        }
                    }
                }
                block = nextBlock;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Swaps only when both names are found.
     */
    public final void swapSongsByName(String first, String second) {
        int firstIndex = this.findSongIndex(first);
        int secondIndex = this.findSongIndex(second);
        if (firstIndex >= 0 && secondIndex >= 0) {
            this.swapSongs(firstIndex, secondIndex);
        }
    }

    public final void sendGlobal(short command, int value1, int value2) {
        this.sequence.sendGlobal(command, value1, value2);
    }

    /** Routes a key event to the enabled tracks; drum tracks also update the chord detection. */
    public final void sendKeyEvent(short command, int value, int key, int velocity) {
        Sequencer seq = this.sequence;
        // Commands above 210 go straight to track 0 and skip key bookkeeping.
        if (command > 210) {
            seq.sendNote(seq.trackAt(0), command, value, key, velocity);
            return;
        }
        if (command != 4) {
            switch (command) {
                case 1:
                    if (key >= 0) {
                        seq.rhythmEngine.notesOn[key] = false;
                    }
                    break;
                case 2:
                    seq.rhythmEngine.notesOn[key] = true;
                    break;
                default:
                    break;
            }
        } else {
            // Commands 2 and 4 mark the key held and command 1 releases it; only command 1 checks
            // for a negative key.
            seq.rhythmEngine.notesOn[key] = true;
        }
        for (Track track : seq.items) {
            // Command 1 reaches every track, disabled or out of range, so a key pressed before a
            // track was disabled or its range narrowed still gets its release. Commands 2 and 4
            // also need the key within keyLow..keyHigh, inclusive.
            if (command != 1 && (!track.enabled || (command == 2 || command == 4) && (key < track.keyLow || key > track.keyHigh))) {
                continue;
            }
            byte type = track.formatVersion;
            // Formats 0 and 1 receive the note; other formats except 3 are skipped.
            if (type != 3) {
                switch (type) {
                    case 0:
                    case 1:
                        seq.sendNote(track, command, value, key, velocity);
                        continue;
                    default:
                        continue;
                }
            }
            // Drum tracks update drumNotesOn once for each drum track the event reaches.
            if (command != 4) {
                switch (command) {
                    case 1:
                        if (key >= 0) {
                            seq.rhythmEngine.drumNotesOn[key] = false;
                        }
                        break;
                    case 2:
                        seq.rhythmEngine.drumNotesOn[key] = true;
                        break;
                    default:
                        break;
                }
            } else {
                seq.rhythmEngine.drumNotesOn[key] = true;
            }
            // After each drum update the pressed chord is checked: a press forming a recognised
            // chord sends its mask, and anything else clears the chord unless keepSounding is set.
            int chordMask = seq.getPressedChord();
            if (command != 2 && command != 4 || chordMask == 0 || seq.findChordRoot(chordMask) < 0) {
                if (!seq.rhythmEngine.keepSounding) {
                    seq.sendControl(0);
                }
                continue;
            }
            seq.sendControl(chordMask);
        }
    }

    @Override
    public final void onStateChanged(boolean state) {
        this.modified = false;
    }

    /** Reloads drum sounds 3 to 9, either from resources or rendered into temporary wave files. */
    public final void loadSampleSet(int[] noteLevels, int kind, String dir) {
        this.exportDir = dir;
        // The directory is created if missing; if it still does not exist, the external storage
        // root is used instead.
        if (!SkinFiles.fileExists(this.exportDir)) {
            SkinFiles.makeDirs(this.exportDir);
        }
        if (!SkinFiles.fileExists(this.exportDir)) {
            this.exportDir = Environment.getExternalStorageDirectory().toString();
        }
        int index = 3;
        // Slots 3 to 9 are unloaded before being replaced.
        for (int i = 3; i < 10; i++) {
            this.soundPool.unload(this.drumSounds[i]);
        }
        switch (this.playMode) {
            case 2:
                for (; index < 10; index++) {
                    // Loads the resource whose id is sound3's id plus the slot offset, so the raw
                    // resources from sound3 on must have consecutive ids.
                    this.drumSounds[index] = this.soundPool.load(activity, R.raw.sound3 + (index - 3), 1);
                }
                return;
            case 3:
                new Thread() {
                    @Override
                    public final void run() {
                        // Each slot is rendered with patch and octave equal to its slot number
                        // into a randomly named file; its new sample id is recorded in cachedFiles
                        // so LoadListener can delete the file once loaded.
                        for (int sound = 3; sound < 10; sound++) {
                            String fileName = Integer.toString(DialogUtil.randomInt(Integer.MAX_VALUE, false));
                            RhythmEngine.this.renderToWav(RhythmEngine.this.exportDir + File.separator + fileName + ".wav", sound, sound, noteLevels);
                            try {
                                RhythmEngine.this.drumSounds[sound] = RhythmEngine.this.soundPool.load(RhythmEngine.this.exportDir
                                        + File.separator + fileName + ".wav", 1);
                            } catch (Exception e) {
                            }
                            RhythmEngine.this.cachedFiles.append(RhythmEngine.this.drumSounds[sound], fileName);
                        }
                    }
                }.start();
                return;
            // Other play modes only unload the slots.
            default:
                return;
        }
    }

    /**
     * Creates the clip for a key without a sample, then loads into it; any exception reports
     * false.
     */
    public final boolean loadClip(int key, String path, byte mode) {
        boolean loaded = false;
        try {
            if (!this.patternBank.getTrack(0).layers[0].hasSample(key)) {
                this.patternBank.getTrack(0).layers[0].clips[key] = new Clip();
            }
            loaded = this.patternBank.getTrack(0).layers[0].clips[key].load(path, mode);
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * If another track uses the same pattern entry, a new entry is appended and this track moved
     * to it, so loading a file does not change the other track's sound.
     */
    public final boolean loadRowPattern(Track track, String path) {
        try {
            for (Track other : this.sequence.items) {
                if (other != track && other.channel == track.channel) {
                    this.patternBank.addTrack(-1);
                    track.channel = this.patternBank.getTrackCount(-1) - 1;
                    break;
                }
            }
            boolean loaded = this.patternBank.getTrack(track.channel).loadFile(path, false, true);
            track.setChannel(track.channel);
            return loaded;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Synchronized on the engine: true when the first channel group has items and its primary
     * section is not the given one.
     */
    public final boolean hasOtherRows(Note note) {
        boolean result;
        synchronized (this) {
            int count = this.sequence.channelCount;
            result = false;
            if (count > 0) {
                EffectSlotGroup channel = this.sequence.channels[0];
                if (channel.primary != note && channel.items.size() > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean loadFile(String path, boolean quiet, boolean merge) {
        // An empty path reloads the current file, and a missing file returns false before playback
        // is touched.
        if ("".equals(path)) {
            path = this.currentFile;
        } else {
            this.currentFile = path;
        }
        if (!new File(path).exists()) {
            return false;
        }
        this.pausePlayback();
        boolean loaded = super.loadFile(path, quiet, merge);
        // The load counts as failed if any of the three banks ends up empty.
        boolean result = this.patternBank.getTrackCount(-1) == 0 || this.instrumentBank.getTrackCount(-1) == 0
                || this.sequence.getTrackCount(-1) == 0 ? false : loaded;
        this.startTransport();
        this.modified = false;
        return result;
    }

    /**
     * Order matters: playback and recording stop before the banks are notified and native
     * resources (reverb, buffers, sound pool) are released.
     */
    public final void shutdown() {
        this.pausePlayback();
        this.stopRecording();
        this.patternBank.onStateChanged(false);
        this.instrumentBank.onStateChanged(false);
        this.sequence.onStateChanged(false);
        if (this.reverbHandle != 0) {
            GVerb.close(this.reverbHandle);
        }
        this.freeBuffers();
        this.soundPool.release();
    }

    public final void playSound(int index) {
        this.soundPool.play(this.metronomeSounds[index], this.metronomeVolume / 200.0F, this.metronomeVolume / 200.0F, 1, 0, 1.0F);
    }

    /**
     * Playback pauses for the change and restarts in finally even if the reverb setup throws;
     * startTransport may still replace the rate with the device's.
     */
    public final void setSampleRate(int rate, int factor) {
        boolean wasRunning = this.running;
        if (wasRunning) {
            this.pausePlayback();
        }
        try {
            this.sampleRate = rate;
            this.sampleBits = 16;
            this.channelCount = 2;
            this.bufferFactor = factor;
            // The reverb is rebuilt for the new rate, with the old handle passed in.
            this.reverbHandle = GVerb.init(this.reverbHandle, this.sampleRate, 41.0F, 40.0F, 7.0F, 0.8F, 0.5F, 0.5F, 0.5F, 0.5F);
        } finally {
            if (wasRunning) {
                this.startTransport();
            }
        }
    }

    public final void setRowRange(int index, int low, int high) {
        this.sequence.trackAt(index).keyLow = low;
        this.sequence.trackAt(index).keyHigh = high;
    }

    public final void saveInstrumentTo(int index, String name, String path) {
        try {
            String oldName = this.instrumentBank.getTrack(index).name;
            if (!name.isEmpty()) {
                this.instrumentBank.getTrack(index).name = name;
            }
            this.instrumentBank.getTrack(index).saveFile(path);
            this.instrumentBank.getTrack(index).name = oldName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Track pattern indexes above the removed one shift down by one so they keep pointing at the
     * same pattern; tracks using the removed index itself are not changed.
     */
    public final void removePattern(int index, boolean releaseBuffers) {
        for (int i = 0; i < this.sequence.getTrackCount(-1); i++) {
            if (this.sequence.trackAt(i).channel > index) {
                this.sequence.trackAt(i).channel--;
            }
        }
        this.patternBank.removeTrack(index);
        if (releaseBuffers) {
            this.releaseUnusedBuffers();
        }
    }

    @Override
    public final void saveFile(String path) {
        // An empty path saves to the current file; any other path becomes the current file.
        if ("".equals(path)) {
            path = this.currentFile;
        } else {
            this.currentFile = path;
        }
        super.saveFile(path);
        this.modified = false;
    }

    /**
     * With reset, blockSize, the chains and all block buffers are rebuilt for the current rate and
     * the sequencer clock is zeroed. Every call re-attaches each track's synth to the buffer pair
     * for its voiceMode (0 main, 2 second, 1 third) and rebuilds its effects.
     */
    public final void prepareBuffers(boolean reset) {
        if (reset) {
            this.blockSize = this.sampleRate / 100;
            this.mainTrack.sampleRate = this.sampleRate;
            this.mainTrack.rebuildActiveEffects();
            this.secondTrack.sampleRate = this.sampleRate;
            this.secondTrack.rebuildActiveEffects();
            this.thirdTrack.sampleRate = this.sampleRate;
            this.thirdTrack.rebuildActiveEffects();
            this.outputBuffer = new short[this.blockSize * 2];
            this.mainLeftBuf = new long[this.blockSize];
            this.mainRightBuf = new long[this.blockSize];
            this.secLeftBuf = new long[this.blockSize];
            this.secRightBuf = new long[this.blockSize];
            this.thirdLeftBuf = new long[this.blockSize];
            this.thirdRightBuf = new long[this.blockSize];
            this.scratchA = new long[this.blockSize];
            this.scratchB = new long[this.blockSize];
        }
        for (int i = 0; i < this.sequence.getTrackCount(-1); i++) {
            this.sequence.trackAt(i).synth.bufferLength = this.blockSize;
            this.sequence.trackAt(i).synth.settings.sampleRate = this.sampleRate;
            switch (this.sequence.trackAt(i).synth.voiceMode) {
                case 0:
                    this.sequence.trackAt(i).synth.renderMode = this.mainRenderMode;
                    this.sequence.trackAt(i).synth.bufferLeft = this.mainLeftBuf;
                    this.sequence.trackAt(i).synth.bufferRight = this.mainRightBuf;
                    break;
                case 1:
                    this.sequence.trackAt(i).synth.renderMode = this.thirdRenderMode;
                    this.sequence.trackAt(i).synth.bufferLeft = this.thirdLeftBuf;
                    this.sequence.trackAt(i).synth.bufferRight = this.thirdRightBuf;
                    break;
                case 2:
                    this.sequence.trackAt(i).synth.renderMode = this.secondRenderMode;
                    this.sequence.trackAt(i).synth.bufferLeft = this.secLeftBuf;
                    this.sequence.trackAt(i).synth.bufferRight = this.secRightBuf;
                    break;
                // Tracks with other voice modes keep whatever buffers they already have.
                default:
                    break;
            }
            this.sequence.trackAt(i).synth.settings.rebuildActiveEffects();
        }
        if (reset) {
            this.elapsedTime = 0L;
            Sequencer seq = this.sequence;
            seq.positionTicks = 0L;
            seq.lastTime = 0L;
            seq.position = 0;
            seq.accumulatedTime = 0L;
            seq.lastClock = 0L;
            seq.tickPosition = 0;
            seq.timeOffset = 0L;
            // A reset here also clears lastPos and counter, which startPlay's reset leaves
            // alone.
            seq.lastPos = 0;
            seq.counter = 0;
        }
    }

    /**
     * Any exception reports false.
     */
    public final boolean loadInstrument(int index, String path) {
        boolean loaded;
        try {
            loaded = this.instrumentBank.getTrack(index).loadFile(path, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            loaded = false;
        }
        return loaded;
    }

    public final boolean assignRowPattern(Track track, String path) {
        try {
            // As in loadRowPattern, a shared pattern entry is split off before the import.
            for (Track other : this.sequence.items) {
                if (other != track && other.channel == track.channel) {
                    this.patternBank.addTrack(-1);
                    track.channel = this.patternBank.getTrackCount(-1) - 1;
                    break;
                }
            }
            return this.patternBank.getTrack(track.channel).importFile(path);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final boolean saveAs(String path, boolean quiet, boolean merge) {
        // Same current-file handling as saveFile; playback is paused during the save and restarted
        // afterwards.
        if ("".equals(path)) {
            path = this.currentFile;
        } else {
            this.currentFile = path;
        }
        this.pausePlayback();
        boolean saved = super.saveAs(path, quiet, merge);
        this.startTransport();
        this.modified = false;
        return saved;
    }

    /**
     * Same three-way result as getPlayState, comparing each enabled format 1 track's patch with
     * patchIndex: 0 none matches, 1 all match, 2 mixed.
     */
    public final int getPlaybackMode(int patchIndex) {
        int mode = 1;
        int noneMatching = 1;
        int noneOther = 1;
        for (Track track : this.sequence.items) {
            if (track.enabled && track.formatVersion == 1) {
                if (track.synth.patchIndex == patchIndex) {
                    noneMatching = 0;
                    continue;
                }
                noneOther = 0;
            }
        }
        if (noneMatching != 0) {
            mode = 0;
        } else if (noneOther == 0) {
            mode = 2;
        }
        return mode;
    }

    /**
     * Volume of the first track of the chosen kind under parentId, or 0 when none.
     */
    public final int getTrackValue(int parentId, boolean melodic) {
        for (Note note : this.sequence.sections) {
            if (note.parentId == parentId) {
                for (Track track : this.sequence.getSectionTracks(note.id)) {
                    if (melodic && this.patternBank.getTrack(track.channel).kind == 0) {
                        return track.synth.settings.volume;
                    }
                    if (!melodic && this.patternBank.getTrack(track.channel).kind != 0) {
                        return track.synth.settings.volume;
                    }
                }
            }
        }
        return 0;
    }

    public final String getChordName() {
        try {
            if (this.sequence.chordRoot >= 0) {
                // chordRoot uses the same packing as getNoteName: root % 12 for the note and root
                // / 12 for the chord.
                return noteNames[0][this.sequence.chordRoot % 12] + " " + this.chordNames[this.sequence.chordRoot / 12];
            }
        } catch (Exception e) {
        }
        return "";
    }

    public final void setPan(int key, int pan) {
        if (this.patternBank.getTrack(0).layers[0].hasSample(key)) {
            this.patternBank.getTrack(0).layers[0].clips[key].pan = pan;
        }
    }

    public final void setPatternName(int index, String name) {
        this.patternBank.getTrack(index).name = name;
    }

    /** Writes a section and its child sections, with their tracks, into a rhythm file. */
    public final void exportSong(int id, String name, String path) {
        LittleEndianOutput output = null;
        try {
            // A given name replaces the section name while writing and is put back after the file
            // is closed.
            String oldName = this.sequence.getSection(id).name;
            if (!name.isEmpty()) {
                this.sequence.getSection(id).name = name;
            }
            Sequencer seq = this.sequence;
            output = new LittleEndianOutput(new BufferedOutputStream(new FileOutputStream(path), 32768));
            // Fixed 32-byte header; Arrays.copyOf pads the string with zero bytes.
            output.write(Arrays.copyOf("Music Studio Rhythm".getBytes(), 32), 0, 32);
            // Collects the section and its direct children, at most 256 ids.
            int[] ids = new int[256];
            int count = 0;
            for (Note note : seq.sections) {
                if (note.id != id && note.parentId != id) {
                    continue;
                }
                ids[count] = note.id;
                count++;
            }
            // Tracks are counted first because their count precedes the track records.
            int tracks = 0;
            for (int trackIndex = 0; trackIndex < seq.getTrackCount(-1); trackIndex++) {
                for (int index = 0; index < count; index++) {
                    if (seq.trackAt(trackIndex).sectionId == ids[index]) {
                        tracks++;
                    }
                }
            }
            output.writeLittleEndianInt(count);
            // Fresh random ids are used in the file, and children are written with the root's new
            // id as parent; every section gets an exportId, but only these are written.
            int rootId = DialogUtil.randomInt(Integer.MAX_VALUE, true);
            for (Note note : seq.sections) {
                note.exportId = note.id == id ? rootId : DialogUtil.randomInt(Integer.MAX_VALUE, true);
                if (note.id == id) {
                    note.writeTo(output, rootId, -1);
                    continue;
                }
                if (note.parentId == id) {
                    note.writeTo(output, note.exportId, rootId);
                }
            }
            // The track count follows the sections.
            output.writeLittleEndianInt(tracks);
            for (int trackIndex = 0; trackIndex < seq.getTrackCount(-1); trackIndex++) {
                int index = 0;
                while (index < count) {
                    if (seq.trackAt(trackIndex).sectionId != ids[index]) {
                        index++;
                        continue;
                    }
                    // Tracks whose pattern kind is not 2 and whose source type is not 1 are
                    // written alone; the others are followed by their pattern data.
                    if (seq.rhythmEngine.patternBank.getTrack(seq.trackAt(trackIndex).channel).kind != 2
                            && seq.rhythmEngine.patternBank.getTrack(seq.trackAt(trackIndex).channel).sourceType != 1) {
                        // sectionId is swapped for the section's export id only while the track is
                        // written, then restored.
                        index = seq.trackAt(trackIndex).sectionId;
                        seq.trackAt(trackIndex).sectionId = seq.getSection(index).exportId;
                        seq.trackAt(trackIndex).writeToStream(output);
                        seq.trackAt(trackIndex).sectionId = index;
                        break;
                    }
                    // the high bits mark a track whose instrument follows it in the file
                    seq.trackAt(trackIndex).channel |= 0xf0000000;
                    index = seq.trackAt(trackIndex).sectionId;
                    seq.trackAt(trackIndex).sectionId = seq.getSection(index).exportId;
                    seq.trackAt(trackIndex).writeToStream(output);
                    seq.trackAt(trackIndex).sectionId = index;
                    // The mask clears the four flag bits set above, which only works while pattern
                    // indexes stay below 2^28.
                    seq.trackAt(trackIndex).channel &= 0xfffffff;
                    seq.rhythmEngine.patternBank.getTrack(seq.trackAt(trackIndex).channel).writeToStream(output);
                    break;
                }
            }
            output.close();
            this.sequence.getSection(id).name = oldName;
            return;
        } catch (IOException e) {
            return;
        } catch (Throwable e) {
        }
        // For other failures the stream is closed here.
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Format 1 with quality 7, channel mode 2, 128000 bit rate and 44100 Hz output.
     */
    public final void exportAudioFile(String path) {
        this.exportAudio(path, 1, 7, 2, 128000, 44100);
    }

    /**
     * With enabledOnly, disabled tracks keep their voices; both key state arrays are cleared
     * either way.
     */
    public final void releaseNotes(boolean enabledOnly) {
        for (int i = 0; i < this.sequence.getTrackCount(-1); i++) {
            if (!enabledOnly || this.sequence.trackAt(i).enabled) {
                this.sequence.trackAt(i).synth.releaseAll(false);
            }
        }
        Arrays.fill(this.notesOn, false);
        Arrays.fill(this.drumNotesOn, false);
    }

    /** Opens the audio output (OpenSL when available, otherwise an AudioTrack) and starts the playback thread. */
    @TargetApi(Build.VERSION_CODES.M)
    public final void startTransport() {
        if (!this.running) {
            // recentSections is emptied here and in pausePlayback. renderBlock and exportAudio mix
            // only the sections listed in it.
            this.sequence.recentSections.clear();
            // The minimum size is
            // multiplied by bufferFactor / 2 in integer division: factor 16 gives 8 times the
            // minimum and factor 1 gives 0. A result of 0 or an error value falls back to 4 bytes.
            int bufferSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * (this.bufferFactor / 2);
            if (bufferSize <= 0) {
                bufferSize = 4;
            }
            this.lowLatency = false;
            // The device's rate and buffer size are used only in play mode 1 from API 9 on; the
            // properties are read from API 17 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && this.playMode == 1) {
                String outputRate = "";
                String framesPerBuffer = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        outputRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                        try {
                            framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                    this.lowLatency = outputRate != null && framesPerBuffer != null && !outputRate.isEmpty() && !framesPerBuffer.isEmpty();
                }
                // parseInt falls back when a property is empty: a reported "48000" and "192" give
                // 48000 Hz and 768 bytes (4 per stereo 16-bit frame), and without them the size is
                // rounded down to a multiple of 4.
                this.sampleRate = DialogUtil.parseInt(outputRate, this.sampleRate);
                bufferSize = DialogUtil.parseInt(framesPerBuffer, bufferSize / 4) * 4;
            }
            // Buffers are prepared only after the final sample rate is known.
            this.prepareBuffers(true);
            this.running = true;
            this.playbackThread = new PlaybackThread(this);
            // The native output gets bufferFactor * 2 buffers, at most 16, of up to 4096 frames
            // each.
            int bufferCount = this.bufferFactor * 2;
            if (bufferCount > 16) {
                bufferCount = 16;
            }
            int frames = bufferSize / 4;
            int chunk = 4096;
            if (frames <= 4096) {
                chunk = frames;
            }
            // The native output is used only when low latency is available and opening succeeds; a
            // null playTrack tells PlaybackThread to use it.
            if (this.lowLatency && NMusic.openOutput(this.sampleRate, chunk, bufferCount)) {
                // For 192 frames and 16 buffers this reads "48000 Hz, 192x16".
                this.audioInfo = this.sampleRate + " Hz, " + frames + "x" + bufferCount * (chunk / frames);
                this.playTrack = null;
            } else {
                this.audioInfo = "OFF";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The builder uses streaming mode unless told otherwise.
                    this.playTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(this.sampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).setBufferSizeInBytes(bufferSize).build();
                } else {
                    // In streaming mode the thread's writes block until there is room.
                    this.playTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                }
                this.playTrack.play();
            }
            // The thread starts last, after the output it writes to exists.
            this.playbackThread.start();
        }
    }

    public final void setTune(int key, int tune) {
        if (this.patternBank.getTrack(0).layers[0].hasSample(key)) {
            this.patternBank.getTrack(0).layers[0].clips[key].pitchCents = tune;
        }
    }

    public final void setClipName(int key, String name) {
        if (this.patternBank.getTrack(0).layers[0].hasSample(key)) {
            this.patternBank.getTrack(0).layers[0].clips[key].name = name;
        }
    }

    /**
     * True when an enabled format 1 track's pattern has more variants than mode.
     */
    public final boolean hasMode(int mode) {
        Log.e("print", " sectionTracks:" + this.sequence.sectionTracks.size());
        for (Track track : this.sequence.items) {
            if (track.enabled && track.formatVersion == 1 && mode < this.patternBank.getTrack(track.channel).variantCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * paused of the first track of the chosen kind under parentId; true when none is found.
     */
    public final boolean getRowMute(int parentId, boolean melodic) {
        for (Note note : this.sequence.sections) {
            if (note.parentId == parentId) {
                for (Track track : this.sequence.getSectionTracks(note.id)) {
                    if (melodic && this.patternBank.getTrack(track.channel).kind == 0) {
                        return track.paused;
                    }
                    if (!melodic && this.patternBank.getTrack(track.channel).kind != 0) {
                        return track.paused;
                    }
                }
            }
        }
        return true;
    }

    public final boolean loadInstrumentFile(String path) {
        boolean loaded;
        try {
            loaded = this.instrumentBank.addTrack(-1).loadFile(path, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            loaded = false;
        }
        return loaded;
    }

    /** Marks the keys that currently sound, corrected by the track and master transposition. */
    public final boolean[] getActiveKeys(boolean includeDrums) {
        Sequencer seq = this.sequence;
        // The array belongs to the sequencer and is reused, so every caller gets the same array,
        // refilled on each call.
        if (seq.activeKeys == null) {
            seq.activeKeys = new boolean[128];
        } else {
            Arrays.fill(seq.activeKeys, false);
        }
        for (Track track : seq.items) {
            // Formats 0 and 1 always count, and format 3 only when drums are included.
            if (track.formatVersion != 1 && track.formatVersion != 0 && (!includeDrums || track.formatVersion != 3)) {
                continue;
            }
            for (int i = 0; i < track.synth.activeCount; i++) {
                // Voices marked Close are skipped; seq.instrumentKind serves as scratch space for
                // the key.
                if (!track.synth.channels[i].Close) {
                    // The keyShift and octaveShift of the track chain and the main chain are
                    // subtracted as semitones and octaves. Example: key 64 with track values 2 and
                    // 1 and master values 0 maps to 64 - 2 - 12 = 50. Results outside 0..127 are
                    // dropped.
                    seq.instrumentKind = track.synth.channels[i].Key - track.synth.settings.keyShift
                            - track.synth.settings.octaveShift * 12 - seq.rhythmEngine.mainTrack.keyShift - seq.rhythmEngine.mainTrack.octaveShift * 12;
                    if (seq.instrumentKind >= 0 && seq.instrumentKind <= 127) {
                        seq.activeKeys[seq.instrumentKind] = true;
                    }
                }
            }
        }
        return seq.activeKeys;
    }

    /**
     * Mode 0 is "Default mode". The first qualifying track gives its preset name, and any further
     * qualifying track switches the result to "Mode n": two tracks with three variants each give
     * "Mode 2" for mode 2. With none the result is empty.
     */
    public final String getModeName(int mode) {
        if (mode == 0) {
            return "Default mode";
        }
        String result = "";
        for (Track track : this.sequence.items) {
            if (track.enabled && track.formatVersion == 1) {
                Instrument instrument = this.patternBank.getTrack(track.channel);
                if (mode < instrument.variantCount) {
                    if (!result.isEmpty()) {
                        result = "Mode ".concat(String.valueOf(mode));
                        continue;
                    }
                    result = instrument.presets[mode].name;
                }
            }
        }
        return result;
    }

    /**
     * Applies the second chain's volume and balance to the monitor output: volume 100 and balance
     * 0 give 1.0 on both sides, balance 50 gives left 0.5 and right 1.0, and balance -100 mutes
     * the right.
     */
    public final void updateVolume() {
        if (this.outputTrack != null) {
            try {
                this.outputTrack.setStereoVolume((float) this.secondTrack.volume * Math.min(100, 100 - this.secondTrack.balance) / 10000.0F,
                        (float) this.secondTrack.volume * Math.min(100, this.secondTrack.balance + 100) / 10000.0F);
            } catch (Exception e) {
            }
        }
    }

    public final void setNoteVolumeScale(int key, int volumeScale) {
        if (this.patternBank.getTrack(0).layers[0].hasSample(key)) {
            this.patternBank.getTrack(0).layers[0].clips[key].volumeScale = volumeScale;
        }
    }

    /**
     * Heap samples are written directly; otherwise the native buffer is copied into little-endian
     * bytes and viewed as shorts before writing frameCount frames.
     */
    public final void saveNoteSample(int key, String path) {
        AudioWriter writer = null;
        try {
            if (this.patternBank.getTrack(0).layers[0].hasSample(key)) {
                Clip clip = this.patternBank.getTrack(0).layers[0].clips[key];
                writer = new AudioWriter(path, clip.sample.sampleRate, clip.sample.channels, clip.sample.bitsPerSample);
                if (clip.sample.samples == null) {
                    ByteBuffer buffer = ByteBuffer.allocate(clip.sample.byteSize());
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    NMusic.copyToArray(clip.sample.nativeBuffer, buffer.array());
                    short[] samples = new short[clip.sample.byteSize() / 2];
                    buffer.asShortBuffer().get(samples);
                    writer.write(samples, clip.sample.frameCount);
                    buffer.clear();
                } else {
                    writer.write(clip.sample.samples, clip.sample.frameCount);
                }
                writer.close();
            }
        } catch (Exception e) {
        } catch (Throwable e) {
            writer.close();
        }
    }

    /**
     * Appends a new pattern entry and loads into it, reporting false on any exception.
     */
    public final boolean loadPattern(String path) {
        boolean loaded = false;
        try {
            loaded = this.patternBank.addTrack(-1).loadFile(path, false, true);
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * The first enabled format 1 track decides. An existing mode is returned as is; otherwise one
     * variant is added and its index returned. With no variants, preset 0 first captures the
     * track's current settings and the count jumps to 2, returning 1; with 3 variants, asking for
     * 5 gives index 3, named "Mode 3".
     */
    public final int ensureMode(int mode) {
        for (Track track : this.sequence.items) {
            if (track.enabled && track.formatVersion == 1) {
                Instrument instrument = this.patternBank.getTrack(track.channel);
                if (mode < instrument.variantCount) {
                    return mode;
                }
                if (instrument.variantCount == 0) {
                    instrument.presets[0].copyFromChainAndSettings(track.synth.settings, track.synth.effects);
                    instrument.variantCount += 2;
                } else {
                    instrument.variantCount++;
                }
                int index = instrument.variantCount - 1;
                instrument.presets[index].name = "Mode ".concat(String.valueOf(index));
                return index;
            }
        }
        return 0;
    }

    /**
     * Null when the section has no list or no track has the name.
     */
    public final Track findRow(int sectionId, String name) {
        ArrayList<Track> list = this.sequence.getSectionTracks(sectionId);
        Track track = null;
        if (list != null) {
            Iterator<Track> iterator = list.iterator();
            while (iterator.hasNext()) {
                track = iterator.next();
                if (track.name.equals(name)) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * finishPlayback restores the saved state and resetPlayback silences voices before running is
     * cleared, which ends the playback thread's loop.
     */
    public final void pausePlayback() {
        if (this.running) {
            this.finishPlayback();
            this.resetPlayback();
            int i = 0;
            this.running = false;
            // The native output is closed here; an AudioTrack is released by the thread itself.
            if (this.playTrack == null) {
                NMusic.closeOutput();
            }
            this.sequence.recentSections.clear();
            // wait for the playback thread to release the AudioTrack
            int waited = 0;
            // Waits up to about 2000 sleeps of 1 ms for the thread to release the AudioTrack.
            while (this.playTrack != null && waited < 2000) {
                waited++;
                try {
                    TimeUnit.MILLISECONDS.sleep(1L);
                } catch (InterruptedException e) {
                }
            }
            // Temporary rendered drum files not yet deleted by LoadListener are removed.
            for (; i < this.cachedFiles.size(); i++) {
                SkinFiles.delete(this.exportDir + File.separator + this.cachedFiles.valueAt(i) + ".wav");
            }
            this.cachedFiles.clear();
        }
    }

    public final void swapSongs(int first, int second) {
        // sectionIds and sections are swapped together so the two lists stay aligned.
        int secondId = this.sequence.sectionIds.get(second);
        Note note = this.sequence.sections.get(second);
        this.sequence.sectionIds.set(second, this.sequence.sectionIds.get(first));
        this.sequence.sections.set(second, this.sequence.sections.get(first));
        this.sequence.sectionIds.set(first, secondId);
        this.sequence.sections.set(first, note);
    }

    public final boolean loadPatternFile(String path) {
        try {
            return this.patternBank.addTrack(-1).importFile(path);
        } catch (Exception e) {
            return false;
        }
    }

    /** Stops the finalizer watchdog so that slow finalizers do not crash the app. */
    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        try {
            Class<?> watchdog = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Method stop = watchdog.getSuperclass().getDeclaredMethod("stop");
            stop.setAccessible(true);
            Field instance = watchdog.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            // Any failure of the reflective lookup or call is ignored, so nothing happens where
            // that internal class is absent.
            stop.invoke(instance.get(null));
        } catch (Throwable e) {
        }
    }

    /**
     * Chain of preset mode of the first enabled format 1 track whose pattern has that many
     * variants, or null.
     */
    public final EffectChain getModeSettings(int mode) {
        for (Track track : this.sequence.items) {
            if (track.enabled && track.formatVersion == 1 && mode < this.patternBank.getTrack(track.channel).variantCount) {
                return this.patternBank.getTrack(track.channel).presets[mode].effectChain;
            }
        }
        return null;
    }

    public final Note getSongAt(int parentId, int index) {
        return this.sequence.findSection(parentId, index);
    }

    /**
     * Clearing recording ends RecordingThread's loop; this then waits up to about 2000 ms for the
     * thread to release the monitor output.
     */
    public final void stopRecording() {
        if (this.recording) {
            this.recording = false;
            int wait = 0;
            while (this.outputTrack != null && wait < 2000) {
                wait++;
                try {
                    TimeUnit.MILLISECONDS.sleep(1L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public final void setSongName(int id, String name) {
        Note note = this.sequence.getSection(id);
        if (note != null) {
            note.name = name;
        }
    }

    /**
     * Saves pattern 0; any exception reports false.
     */
    public final boolean savePatternQuietly(String path) {
        boolean saved = false;
        try {
            saved = this.patternBank.getTrack(0).saveAs(path, true, true);
        } catch (Exception e) {
        }
        return saved;
    }

    public final int getFadeState() {
        return this.fadeRate == 0L ? 0 : this.fadeRate < 0L ? 1 : 2;
    }

    public final int loadStyle(String path) {
        try {
            return this.sequence.loadStyle(path);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same lookup and "Default " fallback as setTrackLevelByName, reporting whether any section or
     * track name matched.
     */
    public final boolean hasTrackName(int parentId, String name) {
        while (true) {
            for (Note note : this.sequence.sections) {
                if (note.parentId == parentId) {
                    if (note.name.equals(name)) {
                        return true;
                    }
                    for (Track track : this.sequence.getSectionTracks(note.id)) {
                        if (track.name.equals(name)) {
                            return true;
                        }
                    }
                }
            }
            if (parentId == 0) {
                return false;
            }
            name = "Default ".concat(String.valueOf(name));
            parentId = 0;
        }
    }

    public final FlangerSettings[] getModeEffects(int mode) {
        for (Track track : this.sequence.items) {
            if (track.enabled && track.formatVersion == 1 && mode < this.patternBank.getTrack(track.channel).variantCount) {
                return this.patternBank.getTrack(track.channel).presets[mode].settings;
            }
        }
        return null;
    }

    /**
     * A matching section name returns its first track's volume, and an empty section lets the
     * search continue. The search repeats under parent 0 with "Default " prefixed, and -1 means
     * nothing was found.
     */
    public final int getTrackFirstValue(int parentId, String name) {
        while (true) {
            for (Note note : this.sequence.sections) {
                if (note.parentId == parentId) {
                    if (note.name.equals(name)) {
                        Iterator<Track> iterator = this.sequence.getSectionTracks(note.id).iterator();
                        if (iterator.hasNext()) {
                            return iterator.next().synth.settings.volume;
                        }
                        continue;
                    }
                    for (Track track : this.sequence.getSectionTracks(note.id)) {
                        if (track.name.equals(name)) {
                            return track.synth.settings.volume;
                        }
                    }
                }
            }
            if (parentId == 0) {
                return -1;
            }
            parentId = 0;
            name = "Default ".concat(String.valueOf(name));
        }
    }

    public final int addSong(String name) {
        Sequencer seq = this.sequence;
        int id = DialogUtil.randomInt(Integer.MAX_VALUE, true);
        // A root section with parent -1 and one child "Variation 1" under it are created.
        seq.createSection(id, -1, name, (byte) 0, (byte) 0, false, false, 0, 0, 0, 0, (byte) 0);
        seq.createSection(DialogUtil.randomInt(Integer.MAX_VALUE, true), id, "Variation 1", (byte) 32, (byte) 1, true, true, 0,
                0, 0, 115, (byte) 3);
        // Without reset, this only attaches the mix buffers to tracks the new sections may have
        // created.
        seq.rhythmEngine.prepareBuffers(false);
        return id;
    }

    /**
     * Pattern 0 is always kept. An entry is removed when no track uses it and type is -1 or
     * matches its kind; index is not advanced after a removal because the next entry moves into
     * its place.
     */
    public final void removeUnusedPatterns(int type) {
        int index = 1;
        while (index < this.patternBank.getTrackCount(-1)) {
            int i = 0;
            for (; i < this.sequence.getTrackCount(-1) && this.sequence.trackAt(i).channel != index; i++) {
            }
            if (i < this.sequence.getTrackCount(-1) || type != -1 && this.patternBank.getTrack(index).kind != type) {
                index++;
                continue;
            }
            this.removePattern(index, false);
        }
        // Native buffers are released once after all removals.
        this.releaseUnusedBuffers();
    }

    /**
     * True when an enabled format 1 track's current patch names an existing preset whose slot is 0
     * or above.
     */
    public final boolean hasActiveMode() {
        for (Track track : this.sequence.items) {
            if (track.enabled && track.formatVersion == 1 && track.synth.patchIndex >= 0
                    && this.patternBank.getTrack(track.channel).variantCount > track.synth.patchIndex
                    && this.patternBank.getTrack(track.channel).presets[track.synth.patchIndex].slot >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pausing and resuming keeps the mode: 1 and 3 swap, 2 and 4 swap, stopped stays stopped; all
     * voices are released in every case.
     */
    public final void pauseToggle() {
        switch (this.transportState) {
            case 1:
                this.transportState = 3;
                break;
            case 2:
                this.transportState = 4;
                break;
            case 3:
                this.transportState = 1;
                break;
            case 4:
                this.transportState = 2;
                break;
            default:
                break;
        }
        for (int i = 0; i < this.sequence.getTrackCount(-1); i++) {
            this.sequence.trackAt(i).synth.releaseAll(true);
        }
    }

    /**
     * paused of the first track found by the same lookup as getTrackFirstValue; true when nothing
     * matches.
     */
    public final boolean getTrackFlag(int parentId, String name) {
        while (true) {
            for (Note note : this.sequence.sections) {
                if (note.parentId == parentId) {
                    if (note.name.equals(name)) {
                        Iterator<Track> iterator = this.sequence.getSectionTracks(note.id).iterator();
                        if (iterator.hasNext()) {
                            return iterator.next().paused;
                        }
                        continue;
                    }
                    for (Track track : this.sequence.getSectionTracks(note.id)) {
                        if (track.name.equals(name)) {
                            return track.paused;
                        }
                    }
                }
            }
            if (parentId == 0) {
                return true;
            }
            parentId = 0;
            name = "Default ".concat(String.valueOf(name));
        }
    }

    public final double[] getCurveValues(int index) {
        // Copies the 24 tuning values so callers cannot change the table through the result.
        double[] values = new double[24];
        for (int i = 0; i < 24; i++) {
            values[i] = this.instrumentBank.getTrack(index).tuning.values[i];
        }
        return values;
    }

    public final String getInstrumentName(int index) {
        return this.instrumentBank.getTrack(index).name;
    }

    /** Ends playing or recording and restores the settings saved when it started. */
    public final void finishPlayback() {
        // Only runs in state 2 or 4 that got past position 3000 count as plays.
        if ((this.transportState == 4 || this.transportState == 2) && this.sequence.position > 3000) {
            this.playCount++;
        }
        int state = this.transportState;
        int i = 0;
        // Saved values are restored only when something was running, because they are only valid
        // after startPlay took them.
        if (state != 0) {
            this.transportState = 0;
            this.tempo = this.savedTempo;
            this.shuffle = this.savedShuffle;
            if (this.savedPrimary != null) {
                this.mainTrack.copyFrom(this.savedPrimary);
            }
            if (this.savedSecondary != null) {
                this.secondTrack.copyFrom(this.savedSecondary);
            }
            if (this.savedTertiary != null) {
                this.thirdTrack.copyFrom(this.savedTertiary);
            }
            for (int k = 0; k < this.sequence.getTrackCount(-1); k++) {
                Track track = this.sequence.trackAt(k);
                track.instrumentIndex = track.savedInstrumentIndex;
                track.channel = track.savedChannel;
                track.outputMode = track.savedOutputMode;
                track.muted = track.savedMuted;
                track.paused = track.savedPaused;
                track.pedal = track.savedPedal;
                if (track.audioOutput != null) {
                    track.synth.settings.copyFrom(track.audioOutput);
                }
                for (int slot = 0; slot < track.effectSlots.length; slot++) {
                    if (track.effectSlots[slot] != null) {
                        track.synth.effects[slot].copyFrom(track.effectSlots[slot]);
                    }
                }
            }
        }
        this.transportState = 0;
        // Recomputed and merged on every call, including when already stopped.
        this.sequence.startPos = this.sequence.getMaxLength(0);
        for (; i < this.sequence.getTrackCount(-1); i++) {
            this.sequence.trackAt(i).mergeAudioEvents();
        }
    }

    /**
     * Clears each track's events and rewinds; the song length becomes 0.
     */
    public final void resetAll() {
        for (Track track : this.sequence.items) {
            track.clearEvents();
        }
        this.sequence.rewind();
        this.sequence.startPos = 0;
        this.modified = false;
    }

    public final boolean removeInstrument(int index) {
        return this.instrumentBank.removeTrack(index);
    }

    public final int getPosition() {
        return this.sequence.position;
    }

    public final void clearChannel(int channel) {
        Sequencer seq = this.sequence;
        // A negative channel sends command 201 with -2 to every channel index.
        if (channel < 0) {
            for (int i = 0; i < seq.channels.length; i++) {
                seq.sendGlobal((short) 201, -2, i);
            }
            return;
        }
        seq.sendGlobal((short) 201, -2, channel);
    }

    public final int getLength() {
        return this.sequence.startPos;
    }

    public final void setChord(int chordMask) {
        this.sequence.sendControl(chordMask);
    }

    public final String getBankName(int index) {
        return this.patternBank.getTrack(index).name;
    }

    public final void rewind() {
        this.sequence.rewind();
    }

    /**
     * Seeks to the end of section 0 and records each of its tracks' current event count as its
     * mark.
     */
    public final void markEnd() {
        Sequencer seq = this.sequence;
        seq.seek(seq.getMaxLength(0));
        for (Track track : seq.getSectionTracks(0)) {
            track.eventMark = track.events.size();
        }
    }

    public final boolean hasNoteSample(int key) {
        return this.patternBank.getTrack(0).layers[0].hasSample(key);
    }

    public final String getNoteSampleName(int key) {
        return this.patternBank.getTrack(0).layers[0].hasSample(key) ? this.patternBank.getTrack(0).layers[0].clips[key].name : "";
    }

    /**
     * Steps a twentieth of the length, at least 1: with length 4000 the step is 200, and from
     * 3850, which is within one step of the end, it jumps to the end.
     */
    public final void skipForward() {
        int step = this.sequence.getMaxLength(0) / 20;
        if (step <= 0) {
            step = 1;
        }
        if (this.sequence.position >= this.sequence.getMaxLength(0) - step) {
            this.markEnd();
        } else {
            this.seekTo(step + this.sequence.position);
        }
    }

    public final int getNotePan(int key) {
        return this.patternBank.getTrack(0).layers[0].hasSample(key) ? this.patternBank.getTrack(0).layers[0].clips[key].pan : 0;
    }

    /**
     * Steps back a twentieth of the length, at least 2; within one step of the start it rewinds
     * instead.
     */
    public final void skipBack() {
        int step = this.sequence.getMaxLength(0) / 20;
        if (step < 2) {
            step = 2;
        }
        if (this.sequence.position <= step) {
            this.sequence.rewind();
        } else {
            this.seekTo(this.sequence.position - step);
        }
    }

    public final int getNoteTune(int key) {
        return this.patternBank.getTrack(0).layers[0].hasSample(key) ? this.patternBank.getTrack(0).layers[0].clips[key].pitchCents : 0;
    }

    public final boolean isSongEmpty() {
        for (Track track : this.sequence.getSectionTracks(0)) {
            if (track.events.size() != 0) {
                return false;
            }
        }
        return true;
    }

    public final byte getNoteLoopMode(int key) {
        return this.patternBank.getTrack(0).layers[0].hasSample(key) ? this.patternBank.getTrack(0).layers[0].clips[key].loopMode : 0;
    }

    /** Moves all events so that the earliest one starts within the first second. */
    public final void trimLeadingSilence() {
        Sequencer seq = this.sequence;
        ArrayList<Track> list = seq.getSectionTracks(0);
        int earliest = Integer.MAX_VALUE;
        for (Track track : list) {
            if (track.events.size() > 0) {
                track.sortEvents();
                if (earliest > track.events.get(0).startTime) {
                    earliest = track.events.get(0).startTime;
                }
            }
        }
        // The shift is the earliest start rounded down to whole thousands: 3450 gives 3000, so
        // that event moves to 450. Tracks are sorted as a side effect.
        int shift = earliest / 1000 * 1000;
        for (Track track : list) {
            for (Event event : track.events) {
                event.startTime -= shift;
            }
        }
        seq.startPos = seq.getMaxLength(0);
    }

    public final int getNoteVolumeScale(int key) {
        return this.patternBank.getTrack(0).layers[0].hasSample(key) ? this.patternBank.getTrack(0).layers[0].clips[key].volumeScale : 0;
    }

    public final void clearSong() {
        this.currentFile = "";
        this.resetAll();
    }

    public final int getPatternType(int index) {
        return this.patternBank.getTrack(index).kind;
    }

    /** Mixes one block of all playing tracks into the output buffer, with fading, reverb and soft clipping. */
    public final void renderBlock() {
        Arrays.fill(this.mainLeftBuf, 0L);
        Arrays.fill(this.mainRightBuf, 0L);
        Arrays.fill(this.secLeftBuf, 0L);
        Arrays.fill(this.secRightBuf, 0L);
        Arrays.fill(this.thirdLeftBuf, 0L);
        Arrays.fill(this.thirdRightBuf, 0L);
        this.hasSecondary = false;
        for (Note note : this.sequence.recentSections) {
            for (Track track : this.sequence.getSectionTracks(note.id)) {
                // Tracks with neither voices nor effects are skipped.
                if (track.synth.activeCount <= 0 && track.synth.settings.getEffectCount() <= 0) {
                    continue;
                }
                if (track.synth.voiceMode == 2 && track.synth.activeCount > 0) {
                    this.hasSecondary = this.secondTrack.activeEffects.size() != 0;
                }
                track.synth.render();
            }
        }
        // Without a fade, output is the sum of the three pairs times the main volume divided by
        // 20000: volume 100 halves it 200 times. During a fade the level also holds fadeLevel, and
        // the divisor grows by the same 1,000,000,000.
        this.mainLevel = this.mainTrack.volume;
        this.scaleDivisor = 20000L;
        if (this.fadeRate != 0L) {
            this.scaleDivisor *= 1000000000L;
        }
        this.frameIndex = 0;
        // frameIndex runs over one block of sampleRate / 100 frames, 441
        // at 44100 Hz.
        while (this.frameIndex < this.blockSize) {
            if (this.mainTrack.activeEffects.size() != 0) {
                // The chains process one frame at a time, in main, second, third order.
                this.mainTrack.processLongBuffers(this.mainLeftBuf, this.mainRightBuf, this.frameIndex);
            }
            if (this.hasSecondary) {
                this.secondTrack.processLongBuffers(this.secLeftBuf, this.secRightBuf, this.frameIndex);
            }
            if (this.thirdTrack.activeEffects.size() != 0) {
                this.thirdTrack.processLongBuffers(this.thirdLeftBuf, this.thirdRightBuf, this.frameIndex);
            }
            if (this.fadeRate != 0L) {
                // fadeRate is added once per frame: -1,000,000 empties the level after 1000
                // frames, within the third 441-frame block at 44100 Hz.
                if (this.fadeRate < 0L || this.fadeFrames <= 0) {
                    this.fadeLevel += this.fadeRate;
                    if (this.fadeLevel < 0L) {
                        this.fadeLevel = 0L;
                    }
                    if (this.fadeLevel > 1000000000L) {
                        this.fadeLevel = 1000000000L;
                    }
                }
                this.mainLevel = this.fadeLevel * this.mainTrack.volume;
            }
            this.leftOut = (this.mainLeftBuf[this.frameIndex] + this.secLeftBuf[this.frameIndex] + this.thirdLeftBuf[this.frameIndex]) * this.mainLevel / this.scaleDivisor;
            this.rightOut = (this.mainRightBuf[this.frameIndex] + this.secRightBuf[this.frameIndex] + this.thirdRightBuf[this.frameIndex]) * this.mainLevel / this.scaleDivisor;
            if (this.reverbWet != 0) {
                // The reverb receives the sum of both channels, and its output, divided by
                // reverbWet, goes into both.
                this.reverbOut = GVerb.processLeft(this.reverbHandle, this.leftOut + this.rightOut) / this.reverbWet;
                this.leftOut += this.reverbOut;
                this.rightOut += this.reverbOut;
            }
            // soft clipping
            this.leftOut -= this.leftOut < 0L ? this.leftOut * this.leftOut / -128000L : this.leftOut * this.leftOut / 128000L;
            this.rightOut -= this.rightOut < 0L ? this.rightOut * this.rightOut / -128000L : this.rightOut * this.rightOut / 128000L;
            this.sampleOffset = this.frameIndex << 1;
            this.outputBuffer[this.sampleOffset] = (short) this.leftOut;
            this.outputBuffer[this.sampleOffset + 1] = (short) this.rightOut;
            this.frameIndex++;
        }
        // Fade bookkeeping runs once per block, counting 10 ms: a fade-in ends at full level, and
        // a fade-out at zero waits out fadeFrames, then stops playback and restores full level.
        if (this.fadeRate == 0L) {
            return;
        }
        if (this.fadeRate >= 0L) {
            this.fadeFrames -= 10;
            if (this.fadeLevel == 1000000000L) {
                this.fadeRate = 0L;
            }
        } else if (this.fadeLevel == 0L) {
            if (this.fadeFrames > 0) {
                this.fadeFrames -= 10;
                return;
            }
            this.resetPlayback();
            this.finishPlayback();
            this.fadeRate = 0L;
            this.fadeLevel = 1000000000L;
        }
    }

    public final int getPatternVariation(int index) {
        return this.patternBank.getTrack(index).variation;
    }

    public final boolean isRecordingActive() {
        return this.wavWriter != null;
    }

    public final int getRowCount(int type) {
        return this.sequence.getTrackCount(type);
    }

    public final void stopWavWrite() {
        // Synchronized with startWavRecord; close errors are ignored and the writer is dropped
        // before tagging.
        synchronized (this) {
            try {
                this.wavWriter.close();
            } catch (Exception e) {
            }
            MusicMetadataSet set = null;
            this.wavWriter = null;
            // Only mode 2 files are tagged, with the same fields exportAudio uses.
            if (this.recordMode == 2) {
                File file = new File(this.recordPath);
                try {
                    set = new MyID3().read(file);
                } catch (Exception e) {
                }
                if (set != null) {
                    try {
                        IMusicMetadata simplified = set.getSimplified();
                        simplified.setSongTitle(name);
                        simplified.setAlbum(this.album);
                        simplified.setGenreName(this.genre);
                        simplified.setArtist(this.artist);
                        new MyID3().update(file, set, simplified);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Counts tracks of the given format in section 0 only.
     */
    public final int countRowsOfType(int type) {
        Sequencer seq = this.sequence;
        int count = 0;
        for (Track track : seq.getSectionTracks(0)) {
            if (track.formatVersion == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * settings of the first enabled track, or of track 0 when none is enabled.
     */
    public final EffectChain getSelectedSettings() {
        for (Track track : this.sequence.items) {
            if (track.enabled) {
                return track.synth.settings;
            }
        }
        return this.sequence.trackAt(0).synth.settings;
    }

    /**
     * First nonzero variation among the patterns of enabled tracks, or 0.
     */
    public final byte getActiveVariation() {
        for (Track track : this.sequence.items) {
            if (track.enabled && this.patternBank.getTrack(track.channel).variation != 0) {
                return this.patternBank.getTrack(track.channel).variation;
            }
        }
        return 0;
    }

    public final Track getRowAt(int index) {
        return this.sequence.trackAt(index);
    }

    /** Reads the microphone, applies the input chain, records it into audio tracks and plays it back. */
    final class RecordingThread extends Thread {
        /**
         * Engine whose devices, buffers and sequence the loop uses.
         */
        final RhythmEngine owner;

        RecordingThread(RhythmEngine owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            while (owner.recording) {
                // Blocking read of up to recordBlock shorts; the count it returns bounds every
                // later step.
                int read = owner.inputRecord.read(owner.inputBuffer, 0, owner.recordBlock);
                // A nonzero bass setting soft clips each sample with bass + 100 as the parameter.
                if (owner.inputMixer.bass != 0) {
                    for (int i = 0; i < read; i++) {
                        owner.inputMixer.softClipSample(owner.inputBuffer, i, owner.inputMixer.bass + 100);
                    }
                }
                // While in state 4, each enabled format 2 track gets a new clip event at the
                // current position, holding a copy of this block: stereo with 882 shorts read
                // gives 441 frames.
                if (owner.rhythmEngine.transportState == 4) {
                    Sequencer seq = owner.sequence;
                    short[] input = owner.inputBuffer;
                    for (Track track : seq.items) {
                        if (track.enabled && track.formatVersion == 2 && seq.rhythmEngine.transportState == 4) {
                            int position = seq.position;
                            int id = DialogUtil.randomInt(Integer.MAX_VALUE, true);
                            Clip clip = new Clip();
                            clip.name = "";
                            clip.pan = 100;
                            clip.pitchCents = 0;
                            clip.volumeScale = 0;
                            clip.offset = 0;
                            clip.loopMode = 0;
                            clip.loopStart = 0;
                            clip.loopEnd = 0;
                            SampleData sample = clip.sample;
                            int rate = track.rhythmEngine.recordRate;
                            byte channels = track.rhythmEngine.recordChannels;
                            short[] data = new short[read];
                            sample.sampleRate = rate;
                            sample.channels = channels;
                            sample.samples = data;
                            sample.frameCount = channels == 1 ? read : read / 2;
                            // A zero rate falls back to 48000, and channel counts outside 1 to 2
                            // to stereo; mono uses shift and offset 0, stereo 1.
                            if (sample.sampleRate == 0) {
                                sample.sampleRate = 48000;
                            }
                            sample.bitsPerSample = 16;
                            if (sample.channels <= 0 || sample.channels > 2) {
                                sample.channels = 2;
                            }
                            if (sample.channels == 1) {
                                sample.frameShift = 0;
                                sample.channelOffset = 0;
                            } else {
                                sample.frameShift = 1;
                                sample.channelOffset = 1;
                            }
                            // The copy is taken before the input chain and fade stages run on
                            // inputBuffer.
                            System.arraycopy(input, 0, clip.sample.samples, 0, read);
                            track.addEvent((short) 101, id, 0, 100, position, 0).clip = clip;
                        }
                    }
                }
                if (owner.inputMixer.activeEffects.size() != 0) {
                    for (int i = 0; i < read; i++) {
                        owner.inputMixer.processShortBuffer(owner.inputBuffer, i);
                    }
                }
                // Off full level, the monitor follows the fade as a percentage: half level gives
                // 50.
                if (owner.fadeLevel != 1000000000L) {
                    for (int i = 0; i < read; i++) {
                        owner.inputMixer.softClipSample(owner.inputBuffer, i, (int) (owner.fadeLevel * 100L / 1000000000L));
                    }
                }
                // The blocking write paces the loop to the device.
                owner.outputTrack.write(owner.inputBuffer, 0, read);
            }
            // The thread releases both devices itself and nulls them, which ends stopRecording's
            // wait.
            owner.inputRecord.stop();
            owner.inputRecord.release();
            owner.inputRecord = null;
            owner.outputTrack.stop();
            owner.outputTrack.release();
            owner.outputTrack = null;
        }
    }

    /** Renders blocks while the transport runs and sends them to OpenSL or the AudioTrack. */
    final class PlaybackThread extends Thread {
        /**
         * Engine whose sequence, buffers and output the loop drives.
         */
        final RhythmEngine owner;

        PlaybackThread(RhythmEngine owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            DialogUtil.prepareAudioThread();
            // The priority drops back to normal when the loop ends.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Shorts per block, two per frame for interleaved stereo.
            int length = owner.blockSize * 2;
            // A null playTrack means startTransport opened the native output; each pass advances
            // 10 ms, ticks the sequencer, renders, outputs and appends to the file writer,
            // skipping a block that throws.
            if (owner.playTrack == null) {
                owner.lowLatency = true;
                while (owner.running) {
                    try {
                        owner.elapsedTime += 10L;
                        owner.sequence.tick();
                        owner.renderBlock();
                        NMusic.OpenSLPlay(owner.outputBuffer, length);
                        if (owner.wavWriter != null) {
                            owner.wavWriter.write(owner.outputBuffer, owner.blockSize);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                owner.lowLatency = false;
                while (owner.running) {
                    try {
                        owner.elapsedTime += 10L;
                        owner.sequence.tick();
                        owner.renderBlock();
                        owner.playTrack.write(owner.outputBuffer, 0, length);
                        if (owner.wavWriter != null) {
                            owner.wavWriter.write(owner.outputBuffer, owner.blockSize);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            // Releasing and nulling the AudioTrack ends pausePlayback's wait.
            if (owner.playTrack != null) {
                owner.playTrack.stop();
                owner.playTrack.release();
                owner.playTrack = null;
            }
            owner.elapsedTime = 0L;
        }
    }

    /** Deletes the temporary wave file of a rendered drum sound once the sound pool has loaded it. */
    final class LoadListener implements SoundPool.OnLoadCompleteListener {
        final RhythmEngine owner;

        LoadListener(RhythmEngine owner) {
            this.owner = owner;
        }

        @Override
        public final void onLoadComplete(SoundPool pool, int sampleId, int status) {
            // Only sounds registered in cachedFiles have files to delete; metronome and resource
            // loads are ignored.
            if (owner.cachedFiles.indexOfKey(sampleId) >= 0) {
                SkinFiles.delete(owner.exportDir + File.separator + owner.cachedFiles.get(sampleId) + ".wav");
                owner.cachedFiles.remove(sampleId);
            }
        }
    }
}
