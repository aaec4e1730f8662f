/*
 * Holds one track's timed playback events and the voice mixer that sounds them, and turns each
 * event into a mixer, sequencer or engine command. Events enter through addEvent, directly,
 * through queueEvent and closeEvent while recording, or as a clip from loadAudioFile, and stay
 * marked pending until sortEvents runs; readFromStream adds loaded events without that mark.
 * startAt must run before a playback pass: it rewinds the cursor, sets the time origin and sorts.
 * Repeated processEventsUpTo calls then execute due events, optionally remapping note keys through
 * adjustPitch. executeCommand is shared by playback and dispatchCommand and reaches into the
 * engine's sequence, banks, fades and other tracks, while readFromStream and writeToStream keep
 * one field order for the binary record.
 */
package com.garberex.android.music3;

import android.app.Activity;

import com.garberex.android.audio3.EffectChain;
import com.garberex.android.audio3.WaveReader;
import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// Playback track: holds events and the voice mixer, runs real-time commands
// (addEvent, executeCommand, processEventsUpTo), loads audio clips and
// serializes itself (readFromStream/writeToStream).
public final class Track extends DocumentView
{
    /**
     * Index into the engine's pattern bank; setChannel and command 62 change it, and both noteOn
     * calls pass it to the mixer.
     */
    public int channel;
    byte outputMode, savedOutputMode;
    public boolean muted, paused, enabled;
    boolean savedMuted, savedPaused;
    public int volume, pan;
    public int transpose;
    public int sustainMode, pedal, keyLow, keyHigh;
    /**
     * Mixer that owns this track's voices; note, controller and pattern commands in executeCommand
     * are applied to it.
     */
    VoiceMixer synth;
    // Next event to play; null once no event is pending
    Event currentEvent;
    /**
     * Result of the latest processEventsUpTo pass.
     */
    boolean eventActive;
    /**
     * Key sent with the last executed event, after adjustPitch when pitch management applies.
     */
    int adjustedKey;
    public byte formatVersion;
    public byte flags;
    short headerFlags;
    /**
     * Instrument bank index; command 63 only accepts values from 1 up to one below the bank's
     * track count.
     */
    public int instrumentIndex;
    FlangerSettings[] effectSlots = new FlangerSettings[8];
    int[] indexMap = null;
    int savedInstrumentIndex;
    /**
     * Parallel to slotData, one flag per stored slot; both hold 13 entries and are set to null
     * after each read or write when playMode is nonzero, so every reader must allow for null.
     */
    boolean[] enabledSlots = new boolean[13];
    SlotState[] slotData = new SlotState[13];
    // Playback events, kept sorted by start time
    ArrayList<Event> events = new ArrayList<Event>();
    /**
     * Index of the next event to fetch; during playback currentEvent came from the entry just
     * before it.
     */
    int eventCursor;
    // Time at which playback of this track started
    int playbackOffset;
    // Set when events were added and the list needs sorting
    boolean eventsDirty;
    /**
     * Real-time controller values passed to each noteOn and updateVoices; clearEvents restores
     * them to 100, 0 and 1000, and commands 51 to 54 change them.
     */
    int volumePercent, panOffset, pitchMove;
    int savedPedal;
    int savedChannel;
    int eventMark;
    EffectChain audioOutput;
    public Track(Activity view, RhythmEngine rhythmEngine, int trackNum)
    {
        // Each track gets its own VoiceMixer bound to the shared engine.
        super(view, rhythmEngine, trackNum);
        synth = new VoiceMixer(rhythmEngine);
    }
    /**
     * Runs one command word. Here channel is the event's source id, not this.channel; the section
     * commands 201 and 203 instead use velocity as the sequence channel index and value as the
     * section id. The method is synchronized on the track, and processEventsUpTo calls it while
     * already holding that lock. Unknown command words do nothing.
     */
    private synchronized void executeCommand(int commandWord, int channel, int value, int velocity, int timeStamp, int duration, int step, Clip clip)
    {
        int i;
        switch (commandWord)
        {
        case 1:
            // Releases only the voice started under this source id.
            synth.releaseById(channel);
            break;
        case 2:
        case 4:
            // Both note commands share one path; the flag passed tells the mixer whether the note
            // came from command 4. The current controller values, instrument and pedal state are
            // handed to the voice at this point.
            synth.noteOn(channel, value, velocity, commandWord == 4, duration, this.channel, instrumentIndex, volumePercent, panOffset, synth.settings.treble, pitchMove, sustainMode, pedal, true, -1, step);
            break;
        case 3:
            synth.releaseAll(false);
            break;
        case 11:
            // Pedal off; with sustainMode -1 the Pedal value of every active voice is also
            // cleared, not just the track's own flag.
            pedal = 0;
            if (sustainMode == -1)
            {
                for (int i2 = 0; i2 < synth.activeCount; ++i2)
                {
                    synth.channels[i2].Pedal = 0;
                }
            }
            break;
        case 12:
            pedal = 1;
            break;
        case 13:// 0xD
            // Pausing also releases all sounding voices; unpausing only clears the flag.
            paused = true;
            synth.releaseAll(false);
            break;
        case 14:// 0xE
            paused = false;
            break;
        case 41:// 0x29
            synth.settings.keyShift = value;
            break;
        case 42:// 0x2A
            synth.settings.octaveShift = value;
            break;
        case 43:// 0x2B
            synth.settings.treble = value;
            break;
        case 51:// 0x33
            // Commands 51 to 54 store the new controller value and push it to voices already
            // sounding; 54 is relative, so pitchMove 1000 with value 50 becomes 1050.
            volumePercent = value;
            synth.updateVoices(velocity, channel, volumePercent, panOffset, pitchMove, channel == 0);
            break;
        case 52:// 0x34
            panOffset = value;
            synth.updateVoices(velocity, channel, volumePercent, panOffset, pitchMove, channel == 0);
            break;
        case 53:// 0x35
            pitchMove = value;
            synth.updateVoices(velocity, channel, volumePercent, panOffset, pitchMove, channel == 0);
            break;
        case 54:// 0x36
            pitchMove += value;
            synth.updateVoices(velocity, channel, volumePercent, panOffset, pitchMove, channel == 0);
            break;
        case 61:// 0x3D
            // With source 0 only the mixer's pattern index field changes; otherwise the pattern is
            // applied through setPatch for this track's pattern-bank channel.
            if (channel == 0)
            {
                synth.patchIndex = value;
            }
            else
            {
                synth.setPatch(this.channel, value);
            }
            break;
        case 62: // 0x3E
            // Accepts only 1 up to count-1, so channel 0 is never chosen here; when
            // getTrackCount(-1) returns 8, value 8 is ignored and 7 is taken. With a nonzero
            // source the new channel's pattern 0 is applied.
            if (value > 0 && value < rhythmEngine.patternBank.getTrackCount(-1))
            {
                this.channel = value;
                if (channel != 0)
                {
                    synth.setPatch(this.channel, 0);
                }
            }
            break;
        case 63: // 0x3F
            if (value > 0 && value < rhythmEngine.instrumentBank.getTrackCount(-1))
            {
                instrumentIndex = value;
                break;
            }
            // falls through
        case 64: // 0x40
            // Slot recall: the slot must exist and be flagged in enabledSlots; engine flags 13 to
            // 18 pick which setting groups are copied from it, and flag 19 decides whether its
            // effect chain is copied too.
            if (hasSlotData(value) && enabledSlots != null && value < enabledSlots.length && enabledSlots[value])
            {
                synth.settings.copyFromSelective(slotData[value].settings, rhythmEngine.enabledEvents[13], rhythmEngine.enabledEvents[14], rhythmEngine.enabledEvents[15], rhythmEngine.enabledEvents[16], rhythmEngine.enabledEvents[17], rhythmEngine.enabledEvents[18]);
                if (rhythmEngine.enabledEvents[19])
                {
                    for (i = 0; i < synth.effects.length; ++i)
                    {
                        synth.effects[i].copyFrom(slotData[value].effects[i]);
                    }
                }
            }
            break;
        case 101: // 0x65
            // Starts a clip voice and needs a non-null clip. Its rate is (secondTrack.treble +
            // 2048) scaled by clip rate over engine rate, so treble 0 at equal rates gives 2048.
            // Left and right levels split secondTrack.volume by balance: volume 100 and balance 20
            // give left 80 and right 100.
            synth.allocateVoice(channel, commandWord, value, 0, (rhythmEngine.secondTrack.treble + 2048) * clip.sample.sampleRate / rhythmEngine.sampleRate, 1000, duration, rhythmEngine.secondTrack.volume * Math.min(100, 100 - rhythmEngine.secondTrack.balance) / 100, rhythmEngine.secondTrack.volume * Math.min(100, rhythmEngine.secondTrack.balance + 100) / 100, 100, false, false, 0, 0, clip, true, -1);
            // Seeks the new voice, taken to be at index activeCount - 1, to the time already
            // elapsed: position 1500 with the event at 1000 and 44100 Hz gives 500 * 44100 / 1000
            // = 22050 frames, stored multiplied by 2048.
            synth.channels[synth.activeCount - 1].Position = (int)((long)(rhythmEngine.sequence.position - timeStamp) * clip.sample.sampleRate / 1000L) * 2048L;
            break;
        case 201: // 0xC9
        {
            // Voices are released before the channel index is checked, so an out-of-range velocity
            // still silences the track.
            synth.releaseAll(true);
            if (velocity < 0 || velocity >= rhythmEngine.sequence.channels.length)
            {
                break;
            }
            if (rhythmEngine.sequence.getSection(value) != null)
            {
                Sequencer seq = rhythmEngine.sequence;
                Note item = rhythmEngine.sequence.getSection(value);
                int index9 = seq.channels[velocity].items.size();
                Note current;
                if (index9 == 0)
                {
                    current = seq.channels[velocity].primary;
                }
                else
                {
                    current = seq.channels[velocity].items.get(index9 - 1);
                }
                // Appends unless the channel's last item, or its primary when the list is empty,
                // is this same section and is fixed, so a fixed section is not queued twice in a
                // row.
                if (current == null || current != item || !current.fixed)
                {
                    seq.channels[velocity].items.add(item);
                }
                if (item != null)
                {
                    item.pinned = false;
                }
                // Grows channelCount to cover the channel used, e.g. channel 3 raises it to at
                // least 4.
                if (seq.channelCount < velocity + 1)
                {
                    seq.channelCount = velocity + 1;
                }
                break;
            }
            // Otherwise empty the channel and silence the tracks of its section
            EffectSlotGroup sequenceChannel = rhythmEngine.sequence.channels[velocity];
            sequenceChannel.items.clear();
            if (sequenceChannel.primary != null)
            {
                for (Track track : rhythmEngine.sequence.getSectionTracks(sequenceChannel.primary.id))
                {
                    track.synth.releaseAll(false);
                }
                sequenceChannel.primary = null;
            }
            break;
        }
        case 202: // 0xCA
            // The chord bitmask is applied to every sequence channel first.
            for (i = 0; i < rhythmEngine.sequence.channels.length; i++)
            {
                rhythmEngine.sequence.applyChord(i, value);
            }
            // When no sequence channel is active and the track's channel is nonzero, the chord is
            // sounded here: each set bit i of the low 12 starts key 36+i unless that voice already
            // plays, so 0x91, bits 0, 4 and 7, plays keys 36, 40 and 43 at velocity 100.
            if (this.channel != 0 && rhythmEngine.sequence.getActiveChannelMask() == 0)
            {
                synth.releaseAll(true);
                if (!paused)
                {
                    for (i = 0; i <= 11; ++i)
                    {
                        if ((1 << i & value) != 0 && !synth.isVoicePlaying(i, true))
                        {
                            synth.noteOn(i, i + 36, 100, false, -1, this.channel, instrumentIndex, volumePercent, panOffset, synth.settings.treble, 1000, sustainMode, pedal, true, -1, 0);
                        }
                    }
                }
            }
            break;
        case 203: // 0xCB
        {
            synth.releaseAll(true);
            if (velocity < 0 || velocity >= rhythmEngine.sequence.channels.length)
            {
                break;
            }
            Sequencer seq = rhythmEngine.sequence;
            Note item = rhythmEngine.sequence.getSection(value);
            // The secondary section is only set when empty; a later 203 leaves an existing one in
            // place.
            if (seq.channels[velocity].secondary == null)
            {
                seq.channels[velocity].secondary = item;
                if (item != null)
                {
                    item.pinned = false;
                }
            }
            break;
        }
        case 204: // 0xCC
        {
            Note section = rhythmEngine.sequence.getSection(value);
            // A section that is shifted or whose maximum length exceeds 10 is pinned; any other
            // value, including an unknown section, continues into 205 and appends the repeat
            // marker.
            if (section != null && (section.shifted || rhythmEngine.sequence.getMaxLength(value) > 10))
            {
                section.pinned = true;
                break;
            }
        }
            // falls through
        case 205: // 0xCD
        {
            Sequencer seq = rhythmEngine.sequence;
            // Markers always go to channel 0's queue.
            seq.channels[0].items.add(seq.repeatMarker);
            break;
        }
        case 206: // 0xCE
        {
            Sequencer seq = rhythmEngine.sequence;
            seq.channels[0].items.add(seq.jumpMarker);
            break;
        }
        case 211: // 0xD3
        {
            RhythmEngine engine = rhythmEngine;
            // Counts what is sounding: the active channel mask, or when that is zero the active
            // voices summed over all the sequence's tracks.
            int sectionCount = engine.sequence.getActiveChannelMask();
            if (sectionCount == 0)
            {
                for (i = 0; i < engine.sequence.getTrackCount(-1); ++i)
                {
                    sectionCount += engine.sequence.trackAt(i).synth.activeCount;
                }
            }
            // With silence the fade rises from 0 with a positive rate, otherwise it falls from
            // 1000000000 with a negative one. The rate is 1000000000 divided by blockSize * value
            // / 10: blockSize 512 and value 20 give 1000000000 / 1024 = 976562. That divisor must
            // be nonzero, or the integer division throws.
            if (sectionCount == 0)
            {
                engine.fadeRate = 1000000000L / (engine.blockSize * value / 10);
                engine.fadeLevel = 0L;
            }
            else
            {
                engine.fadeRate = -(1000000000L / (engine.blockSize * value / 10));
                engine.fadeLevel = 1000000000L;
            }
            // velocity carries the fade's frame count.
            engine.fadeFrames = velocity;
            break;
        }
        case 212: // 0xD4
        {
            RhythmEngine engine = rhythmEngine;
            // Cancels any fade: zero rate, full level, no frames.
            engine.fadeRate = 0L;
            engine.fadeLevel = 1000000000L;
            engine.fadeFrames = 0;
            break;
        }
        case 221: // 0xDD
            rhythmEngine.shuffle = value > 0;
            break;
        case 222: // 0xDE
            rhythmEngine.tempo = value;
            break;
        case 223: // 0xDF
            // Copies the name and tuning values of instrument value into instrument 0; values
            // outside 1 to count-1 continue into 224 and are used as a slot index.
            if (value > 0 && value < rhythmEngine.instrumentBank.getTrackCount(-1))
            {
                Voice voice0 = rhythmEngine.instrumentBank.getTrack(0);
                Voice voice1 = rhythmEngine.instrumentBank.getTrack(value);
                voice0.name = voice1.name;
                for (int index2 = 0; index2 < voice0.tuning.values.length; ++index2)
                {
                    voice0.tuning.values[index2] = voice1.tuning.values[index2];
                }
                break;
            }
            // falls through
        case 224: // 0xE0
            // Slot recall into the main track, gated by engine flags 2 to 7 as case 64 uses flags
            // 13 to 18; effects are not copied here.
            if (hasSlotData(value))
            {
                rhythmEngine.mainTrack.copyFromSelective(slotData[value].settings, rhythmEngine.enabledEvents[2], rhythmEngine.enabledEvents[3], rhythmEngine.enabledEvents[4], rhythmEngine.enabledEvents[5], rhythmEngine.enabledEvents[6], rhythmEngine.enabledEvents[7]);
            }
            break;
        case 225: // 0xE1
            if (!hasSlotData(value))
            {
                break;
            }
            // The slot's voice byte becomes the engine's chord mode; when nonzero its chord masks
            // overwrite the last row of the static chordPresets table, which every track shares.
            rhythmEngine.chordMode = slotData[value].voice;
            if (rhythmEngine.chordMode != 0)
            {
                for (int index2 = 0; index2 < RhythmEngine.chordPresets[RhythmEngine.chordPresets.length - 1].length; ++index2)
                {
                    RhythmEngine.chordPresets[RhythmEngine.chordPresets.length - 1][index2] = slotData[value].chordMasks[index2];
                }
            }
            break;
        case 231: // 0xE7
            rhythmEngine.mainTrack.keyShift = value;
            break;
        case 232: // 0xE8
            rhythmEngine.mainTrack.octaveShift = value;
            break;
        case 241: // 0xF1
            // Commands 241 to 246 switch the effects of the main, second and third tracks off or
            // on, each followed by a rebuild of that track's active effects; 243 and 244 switch
            // the input mixer as well.
            rhythmEngine.mainTrack.effectsEnabled = false;
            rhythmEngine.mainTrack.rebuildActiveEffects();
            break;
        case 242: // 0xF2
            rhythmEngine.mainTrack.effectsEnabled = true;
            rhythmEngine.mainTrack.rebuildActiveEffects();
            break;
        case 243: // 0xF3
            rhythmEngine.secondTrack.effectsEnabled = false;
            rhythmEngine.secondTrack.rebuildActiveEffects();
            rhythmEngine.inputMixer.effectsEnabled = false;
            rhythmEngine.inputMixer.rebuildActiveEffects();
            break;
        case 244: // 0xF4
            rhythmEngine.secondTrack.effectsEnabled = true;
            rhythmEngine.secondTrack.rebuildActiveEffects();
            rhythmEngine.inputMixer.effectsEnabled = true;
            rhythmEngine.inputMixer.rebuildActiveEffects();
            break;
        case 245: // 0xF5
            rhythmEngine.thirdTrack.effectsEnabled = false;
            rhythmEngine.thirdTrack.rebuildActiveEffects();
            break;
        case 246: // 0xF6
            rhythmEngine.thirdTrack.effectsEnabled = true;
            rhythmEngine.thirdTrack.rebuildActiveEffects();
            break;
        default:
            break;
        }
    }
    private boolean hasSlotData(int index)
    {
        // Checks that slotData exists and that index names a filled entry; it does not look at
        // enabledSlots, which case 64 tests separately.
        return slotData != null && index >= 0 && index < slotData.length && slotData[index] != null;
    }
    /**
     * Moves a key from the note's root to newKeyRoot and maps its pitch class
     * through the chord interval tables.
     * @param inputKey
     * @param newKeyRoot
     * @param note
     * @return the adjusted key
     */
    public final int adjustPitch(int inputKey, int newKeyRoot, Note note)
    {
        // The % binds tighter than the minus, so only the pitch class of minKey is subtracted.
        // Example: key 62, minKey 48 and newKeyRoot 26 give 62 - 0 + 2 = 64 with pitch class 2; if
        // row 26 / 12 = 2 holds 3 in the column where row note.octave holds 2, the result is 64 -
        // (2 - 3) = 65.
        int oldKeyRoot = inputKey - note.minKey % 12;
        int keyRootDiff = newKeyRoot % 12;
        int adjustedPitch = oldKeyRoot + keyRootDiff;
        short primaryChordClass = (short)(inputKey % 12);
        // The first column whose entry in the note's row equals the key's pitch class decides; a
        // -1 in the target row at that column leaves the shift as is and the search continues.
        for (int i5 = 0; i5 < 12; ++i5)
        {
            short primaryPitch = rhythmEngine.chordIntervals[note.octave][i5];
            short secondaryPitch = rhythmEngine.chordIntervals[newKeyRoot / 12][i5];
            if (primaryChordClass == primaryPitch && secondaryPitch != -1)
            {
                adjustedPitch -= primaryPitch - secondaryPitch;
                break;
            }
        }
        return adjustedPitch;
    }

    /**
     * Adds a playback event to the events list.  Negative timestamps are ignored.
     *
     * @param command
     * @param channel
     * @param value
     * @param velocity
     * @param timestamp
     * @param duration
     * @return the new event, or null if the timestamp was negative
     */
    public final Event addEvent(short command, int channel, int value, int velocity, int timestamp, int duration)
    {
        Event newEvent = null;
        // Negative timestamps add nothing and return null, so callers that use the result need a
        // timestamp of zero or more.
        if (timestamp >= 0)
        {
            newEvent = new Event();
            newEvent.type = command;
            newEvent.sourceId = channel;
            newEvent.key = value;
            newEvent.velocity = velocity;
            newEvent.startTime = timestamp;
            newEvent.duration = duration;
            // Extend the sequence end to cover this event
            if (playMode == 0 && rhythmEngine.sequence.startPos < newEvent.startTime + newEvent.duration - 1)
            {
                // E.g. start 100 and duration 50 raise startPos to at least 149, the last tick the
                // event covers.
                rhythmEngine.sequence.startPos = newEvent.startTime + newEvent.duration - 1;
            }
            // Pending keeps the event out of playback until sortEvents clears it; setting
            // eventsDirty makes the next startAt do that sort.
            newEvent.pending = true;
            events.add(newEvent);
            eventsDirty = true;
            rhythmEngine.modified = true;
        }
        return newEvent;
    }
    public final void setChannel(int newChannel)
    {
        this.channel = newChannel;
        // When playMode is nonzero only the field changes.
        if (playMode != 0)
        {
            return;
        }
        // The pattern bank entry decides what the mixer loads: pattern 0 when it has variants, -1
        // when it has none.
        if (rhythmEngine.patternBank.getTrack(newChannel).variantCount > 0)
        {
            this.synth.setPatch(newChannel, 0);
        }
        else
        {
            this.synth.setPatch(newChannel, -1);
        }
    }
    public final void dispatchCommand(int command, int channel, int value, int velocity, int step)
    {
        // Runs a command at once with timestamp 0, duration -1 and no clip, so it suits every
        // command except 101, which reads the clip.
        executeCommand(command, channel, value, velocity, 0, -1, step, null);
    }

    public final void closeEvent(int timestamp, short command, int channel, int value, int velocity)
    {
        // Non-release commands become zero-length events; 51 to 53 are kept only while some voice
        // sounds.
        if (command != 1)
        {
            switch (command)
            {
            case 51:
            case 52:
            case 53:
                if (synth.activeCount != 0)
                {
                    addEvent(command, channel, value, velocity, timestamp, 0);
                }
                return;
            default:
                addEvent(command, channel, value, velocity, timestamp, 0);
                return;
            }
        }
        // A release ends the latest note on the same channel
        for (int i4 = events.size() - 1; i4 >= 0; i4--)
        {
            // The search goes backwards for the latest note-on, command 2 or 4, from the same
            // source, and sets its length to include the release tick: start 200 and release 260
            // give 61. Without such a note the release itself is not recorded.
            if (events.get(i4).sourceId == channel && (events.get(i4).type == 2 || events.get(i4).type == 4))
            {
                events.get(i4).duration = timestamp - events.get(i4).startTime + 1;
                addEvent(command, channel, value, velocity, timestamp, 0);
                return;
            }
        }
    }
    @Override
    public final void readFromStream(DataReader in, boolean pitched)
    {
        // Reads this track's record after the base class's part, in exactly the order
        // writeToStream writes it, so a change must be made in both. Each multi-byte value is
        // byte-reversed after reading, to match the little-endian writes.
        super.readFromStream(in, pitched);
        try
        {
            formatVersion = in.readByte();
            flags = in.readByte();
            // Read Track parameters
            headerFlags = Short.reverseBytes(in.readShort());
            instrumentIndex = Integer.reverseBytes(in.readInt());
            // setChannel runs mid-read, so with playMode 0 the pattern bank must already hold this
            // channel.
            setChannel(Integer.reverseBytes(in.readInt()));
            outputMode = in.readByte();
            muted = in.readBoolean();
            paused = in.readBoolean();
            enabled = in.readBoolean();
            volume = Integer.reverseBytes(in.readInt());
            pan = Integer.reverseBytes(in.readInt());
            transpose = Integer.reverseBytes(in.readInt());
            // 104 reserved bytes, written as zeros by writeToStream.
            for (int i = 0; i < 104; i++)
            {
                in.readByte();
            }
            // The arrays are recreated here because a track with nonzero playMode drops them after
            // each read or write.
            if (enabledSlots == null)
            {
                enabledSlots = new boolean[13];
                slotData = new SlotState[13];
            }
            // Read the slot flags
            for (int index = 0; index < enabledSlots.length; ++index)
            {
                enabledSlots[index] = in.readBoolean();
            }
            // All 13 flags come first, then one record for each flagged slot in index order.
            for (int index = 0; index < enabledSlots.length; ++index)
            {
                if (enabledSlots[index])
                {
                    if (slotData[index] == null)
                    {
                        slotData[index] = new SlotState();
                    }
                    SlotState slot = slotData[index];
                    String version = this.fileVersion;
                    slot.enabled = in.readBoolean();
                    in.read(slot.nameBytes);
                    slot.channel = Integer.reverseBytes(in.readInt());
                    slot.instrumentIndex = Integer.reverseBytes(in.readInt());
                    slot.tempo = Short.reverseBytes(in.readShort());
                    slot.pedal = Short.reverseBytes(in.readShort());
                    slot.patchIndex = Short.reverseBytes(in.readShort());
                    slot.transposeOffset = in.readByte();
                    slot.voice = in.readByte();
                    // Chord masks are read only when the file version string compares at or above
                    // "1.2.5" and the slot's voice byte is nonzero.
                    if (version.compareTo("1.2.5") >= 0)
                    {
                        if (slot.voice != 0)
                        {
                            for (int j = 0; j < slot.chordMasks.length; ++j)
                            {
                                slot.chordMasks[j] = Short.reverseBytes(in.readShort());
                            }
                        }
                    }
                    slot.settings.load(in);
                    for (FlangerSettings fs : slot.effects)
                    {
                         fs.load(in);
                    }
                }
            }
            // With playMode nonzero the slot records are still read, which keeps the stream
            // position right, and then discarded.
            if (playMode != 0)
            {
                enabledSlots = null;
                slotData = null;
            }
            // 7 more reserved bytes.
            for (int i = 0; i < 7; ++i)
            {
                in.readByte();
            }
            sustainMode = Integer.reverseBytes(in.readInt());
            pedal = Integer.reverseBytes(in.readInt());
            keyLow = Integer.reverseBytes(in.readInt());
            keyHigh = Integer.reverseBytes(in.readInt());
            // Read the synth
            synth.load(in, fileVersion);
            // Read the number of events
            int count4 = Integer.reverseBytes(in.readInt());
            // Read the events
            for (int j7 = 0; j7 < count4; ++j7)
            {
                Event newEvent = new Event();
                // Each event record is 24 bytes, a short type, two padding bytes and five ints,
                // followed by a clip when the type is 101.
                newEvent.type = Short.reverseBytes(in.readShort());
                in.readShort();
                newEvent.sourceId = Integer.reverseBytes(in.readInt());
                newEvent.key = Integer.reverseBytes(in.readInt());
                newEvent.velocity = Integer.reverseBytes(in.readInt());
                newEvent.startTime = Integer.reverseBytes(in.readInt());
                newEvent.duration = Integer.reverseBytes(in.readInt());
                // The clip payload is loaded with a fixed version string, not the file's own.
                if (newEvent.type == 101)
                {
                    newEvent.clip = new Clip();
                    newEvent.clip.load(in, "1.2.7", null);
                }
                // Extend the sequence end to cover this event
                if (playMode == 0 && rhythmEngine.sequence.startPos < newEvent.startTime + newEvent.duration - 1)
                {
                    rhythmEngine.sequence.startPos = newEvent.startTime + newEvent.duration - 1;
                }
                // Loaded events carry no pending flag, so they can play without a sort.
                events.add(newEvent);
            }
        }
        catch (IOException ioe)
        {
            // An IOException ends the load at that point and is only printed; fields read before
            // it keep their new values.
            ioe.printStackTrace();
        }
    }
    @Override
    public final void writeToStream(LittleEndianOutput out)
    {
        // Writes the record that readFromStream reads, field for field and in the same order.
        super.writeToStream(out);
        try
        {
            out.writeByte(formatVersion);
            out.writeByte(flags);
            // Write Track parameters
            out.writeShortLE(headerFlags);
            out.writeLittleEndianInt(instrumentIndex);
            out.writeLittleEndianInt(channel);
            out.writeByte(outputMode);
            out.writeBoolean(muted);
            out.writeBoolean(paused);
            out.writeBoolean(enabled);
            out.writeLittleEndianInt(volume);
            out.writeLittleEndianInt(pan);
            out.writeLittleEndianInt(transpose);
            for (int i = 0; i < 104; ++i)
            {
                out.writeByte(0);
            }
            // A null slot array is replaced by 13 empty slots so the fixed count of flags is
            // always written; with playMode nonzero the arrays are dropped again afterwards.
            if (enabledSlots == null)
            {
                enabledSlots = new boolean[13];
                slotData = new SlotState[13];
            }
            // Write the slot flags
            for (boolean slotActive : enabledSlots)
            {
                out.writeBoolean(slotActive);
            }
            for (int index = 0; index < enabledSlots.length; ++index)
            {
                // A slot record is written only when the slot is both flagged and filled.
                if (enabledSlots[index] && slotData[index] != null)
                {
                    SlotState slot = slotData[index];
                    out.writeBoolean(slot.enabled);
                    out.write(slot.nameBytes);
                    out.writeLittleEndianInt(slot.channel);
                    out.writeLittleEndianInt(slot.instrumentIndex);
                    out.writeShortLE(slot.tempo);
                    out.writeShortLE(slot.pedal);
                    out.writeShortLE(slot.patchIndex);
                    out.writeByte(slot.transposeOffset);
                    out.writeByte(slot.voice);
                    if (slot.voice != 0)
                    {
                        for (short j : slot.chordMasks)
                        {
                            out.writeShortLE(j);
                        }
                    }
                    slot.settings.save(out);
                    for (FlangerSettings fs : slot.effects)
                    {
                         fs.save(out);
                    }
                }
            }
            if (playMode != 0)
            {
                enabledSlots = null;
                slotData = null;
            }
            for (int i = 0; i < 7; ++i)
            {
                out.writeByte(0);
            }
            out.writeLittleEndianInt(sustainMode);
            out.writeLittleEndianInt(pedal);
            out.writeLittleEndianInt(keyLow);
            out.writeLittleEndianInt(keyHigh);
            // Write the synth settings
            synth.settings.save(out);
            for (FlangerSettings fs : synth.effects)
            {
                 fs.save(out);
            }
            // Write the number of events
            int count4 = events.size();
            // Events are written in current list order, and their pending flags are not stored.
            out.writeLittleEndianInt(count4);
            // Write the events
            for (int j7 = 0; j7 < count4; ++j7)
            {
                Event newEvent = events.get(j7);
                out.writeShortLE(newEvent.type);
                // Two zero bytes fill the padding that readFromStream skips.
                out.writeShort(0);
                out.writeLittleEndianInt(newEvent.sourceId);
                out.writeLittleEndianInt(newEvent.key);
                out.writeLittleEndianInt(newEvent.velocity);
                out.writeLittleEndianInt(newEvent.startTime);
                out.writeLittleEndianInt(newEvent.duration);
                if (newEvent.type == 101)
                {
                    if (newEvent.clip != null)
                    {
                        newEvent.clip.save(out, null);
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }
    /**
     * Restores defaults: full key range 0 to 127, sustainMode and pedal 1, and through clearEvents
     * an empty list with neutral controllers. eventsDirty is set so the next startAt sorts.
     */
    @Override
    public final void reset(boolean resetAll)
    {
        title = "";
        formatVersion = 1;
        flags = 0;
        headerFlags = 0;
        instrumentIndex = 0;
        channel = 0;
        outputMode = 0;
        muted = false;
        paused = false;
        enabled = false;
        volume = 0;
        pan = 0;
        transpose = 0;
        sustainMode = 1;
        pedal = 1;
        keyLow = 0;
        keyHigh = 127;
        // The mixer's active count is zeroed directly, so its voices are dropped without a
        // release.
        if (synth != null)
        {
            synth.activeCount = 0;
        }
        // Start at the beginning
        playbackOffset = 0;
        eventsDirty = true;
        clearEvents();
    }
    /* Processes all events with a start time up to tickEnd.
     * Returns whether the track is still sounding.
     */
    public final synchronized boolean processEventsUpTo(int tickEnd, Note pitchTarget, int pitchManagement, int chordRoot)
    {
        // Times are relative to playbackOffset: with offset 1000 and tickEnd 1500 every due event
        // starting at or before 500 runs. pitchTarget must be non-null since its shifted flag is
        // read at the end, and startAt should run first so the list is sorted and pending flags
        // cleared.
        eventActive = true;
        // After startAt, when the cursor is 0, or when no event is held, the next event is fetched
        // from the cursor.
        if (currentEvent == null || eventCursor == 0)
        {
            if (eventCursor < events.size())
            {
                currentEvent = events.get(eventCursor);
                eventCursor++;
                eventActive = true;
            }
            else
            {
                currentEvent = null;
                eventActive = false;
            }
        }
        while (currentEvent != null)
        {
            if (tickEnd - playbackOffset >= currentEvent.startTime)
            {
                // Pitch management applies only to note events, 2 and 4, and only when this
                // track's pattern-bank entry has kind 0.
                if (pitchManagement != 0 && (currentEvent.type == 2 || currentEvent.type == 4) && rhythmEngine.patternBank.getTrack(channel).kind == 0)
                {
                    adjustedKey = adjustPitch(currentEvent.key, chordRoot, pitchTarget);
                    // Skip pending notes and notes that already ended
                    if (!(currentEvent.duration > 0 && currentEvent.startTime >= 10 && tickEnd - playbackOffset > currentEvent.startTime + currentEvent.duration + 10 && currentEvent.type == 2) && !currentEvent.pending)
                    {
                        // A type 2 note starting at 100 with duration 50 is skipped once elapsed
                        // time passes 160, so a late pass does not start a note already over;
                        // notes starting before 10 are never skipped this way.
                        executeCommand(currentEvent.type, currentEvent.sourceId, adjustedKey, currentEvent.velocity, currentEvent.startTime, currentEvent.duration, 0, currentEvent.clip);
                    }
                }
                else
                {
                    adjustedKey = currentEvent.key;
                    if (!currentEvent.pending)
                    {
                        executeCommand(currentEvent.type, currentEvent.sourceId, adjustedKey, currentEvent.velocity, currentEvent.startTime, currentEvent.duration, 0, currentEvent.clip);
                    }
                }
                // When the event just run was the last one, the result depends on it still
                // sounding; || binds loosest there, so any nonzero pitchMove, including the 1000
                // set by clearEvents, keeps the result true.
                if (eventCursor >= events.size())
                {
                    // Still active if the last event keeps a voice sounding
                    eventActive = currentEvent != null && currentEvent.type != 1 && synth.isVoicePlaying(currentEvent.sourceId, false) && currentEvent.duration >= 0 || pitchMove != 0;
                    currentEvent = null;
                    break;
                }
                else
                {
                    // Activate the next event
                    currentEvent = events.get(eventCursor);
                    eventCursor++;
                    eventActive = true;
                }
            }
            else
            {
                // The first event not yet due stays in currentEvent with the cursor already past
                // it, so the next call resumes with it.
                break;
            }
        }
        // For a shifted target the result comes from its endTime alone, and voices are released
        // once elapsed time reaches it.
        if (pitchTarget.shifted)
        {
            eventActive = tickEnd - playbackOffset < pitchTarget.endTime;
            if (!eventActive)
            {
                synth.releaseAll(false);
            }
        }
        return eventActive;
    }

    /**
     * Loads the specified audio file as the only event on this Track.
     *
     * @param filePath the full name of the file to load.  Only 16 bit PCM Wave files are supported.
     * @return false if any error was encountered, otherwise true.
     */
    public final boolean loadAudioFile(String filePath)
    {
        WaveReader reader = null;
        try
        {
            // Existing events are removed first, even when the file is then rejected.
            clearEvents();
            reader = new WaveReader(filePath);
            // Only format code 1, PCM, at 16 bits is accepted; anything else returns false.
            if (reader.format == 1 && reader.bitsPerSample == 16)
            {
                Clip newClip = new Clip();
                newClip.name = "";
                newClip.pan = 100;
                newClip.pitchCents = 0;
                newClip.volumeScale = 0;
                newClip.offset = 0;
                newClip.loopMode = 0;
                newClip.loopStart = 0;
                newClip.loopEnd = 0;
                newClip.sample.sampleRate = reader.sampleRate;
                newClip.sample.bitsPerSample = (byte)reader.bitsPerSample;
                newClip.sample.channels = (byte)reader.channels;
                newClip.sample.frameCount = reader.frameCount;
                // The buffer holds byteSize() / 2 shorts, one per 16-bit sample.
                newClip.sample.samples = new short[newClip.sample.byteSize() / 2];
                if (newClip.sample.channels == 1)
                {
                    newClip.sample.frameShift = 0;
                    newClip.sample.channelOffset = 0;
                }
                else
                {
                    newClip.sample.frameShift = 1;
                    newClip.sample.channelOffset = 1;
                }
                reader.readSamples(newClip.sample.samples, newClip.sample.frameCount);
                // The whole file becomes one command-101 event at time 0 with its length in
                // milliseconds: 88200 frames at 44100 Hz give 2000. It stays pending until
                // sortEvents.
                addEvent((short)101, 0, 0, 100, 0, (int)(reader.frameCount * 1000L / reader.sampleRate)).clip = newClip;
                reader.close();
                return true;
            }
            reader.close();
            return false;
        }
        catch (Exception e)
        {
            // An exception closes the reader when it was opened and reports false.
            if (reader != null) reader.close();
            return false;
        }
        catch (Throwable e)
        {
            reader.close();
            return false;
        }
    }
    public final int getCurrentPattern()
    {
        // Returns the mixer's pattern index, the same slot saveCurrentPattern writes to.
        return synth.patchIndex;
    }
    /**
     * Must run before a playback pass: rewinds the cursor, sets the time origin that
     * processEventsUpTo subtracts, sorts only if events were added, and clears the dirty flag
     * after sorting.
     */
    public final void startAt(int time)
    {
        eventCursor = 0;
        playbackOffset = time;
        if (eventsDirty)
        {
            sortEvents();
            eventsDirty = false;
        }
        // Silence voices left over from earlier playback
        synth.releaseAll(false);
    }
    public final void queueEvent(int timestamp, short command, int sourceId, int key, int velocity)
    {
        // Same as addEvent with duration 0, with the timestamp given first.
        addEvent(command, sourceId, key, velocity, timestamp, 0);
    }
    /**
     * Stores the mixer's current settings as pattern patchIndex of this track's instrument,
     * growing the instrument's pattern count to include it if necessary.
     */
    public final void saveCurrentPattern()
    {
        VoiceMixer sMixer = synth;
        // A negative pattern index is set to 0 first, so the save then goes to pattern 0.
        if (sMixer.patchIndex < 0)
        {
            sMixer.patchIndex = 0;
        }
        Instrument instr = sMixer.engine.patternBank.getTrack(channel);
        instr.presets[sMixer.patchIndex].copyFromChainAndSettings(sMixer.settings, sMixer.effects);
        // E.g. patchIndex 3 with variantCount 2 raises the count to 4; the count is never lowered
        // here.
        if (instr.variantCount <= sMixer.patchIndex)
        {
            instr.variantCount = (byte)(sMixer.patchIndex + 1);
        }
    }
    public final boolean skipBefore(int duration)
    {
        // Moves the cursor to the first event starting at or after duration, assuming start order:
        // starts 0, 100 and 200 with 150 give cursor 2. The result is always false.
        boolean ret = false;
        int i;
        for (i = 0; i < events.size(); )
        {
            if (events.get(i).startTime < duration)
            {
                i++;
            }
            else
            {
                break;
            }
        }
        eventCursor = i;
        // The next event played is the one at the cursor
        currentEvent = null;
        return ret;
    }
    public final void removeFirstEvent()
    {
        // ArrayList.get throws IndexOutOfBoundsException on an empty list; eventCursor is left
        // unchanged.
        events.get(0);
        events.remove(0);
    }
    final class StartTimeComparator implements Comparator<Event>
    {
        final Track track;
        StartTimeComparator(Track track)
        {
            this.track = track;
        }
        @Override
        public final int compare(Event e1, Event e2)
        {
            // Orders events by ascending start time, computed as the difference of the two start
            // times.
            return e1.startTime - e2.startTime;
        }
    }
    public final void sortEvents()
    {
        // Clearing pending here is what lets newly added events play.
        for (Event e : events)
        {
            e.pending = false;
        }
        // Collections.sort is stable, so events with equal start times keep their insertion order.
        Collections.sort(events, new StartTimeComparator(this));
    }
    /*
     * Appends the audio of all later pending clips to the first pending clip
     */
    public final void mergeAudioEvents()
    {
        // Only formatVersion 2 merges; any other version only rewinds the cursor.
        if (formatVersion == 2)
        {
            if (events.size() > 0)
            {
                int i;
                int count;
                short[] newSamples;
                // Find the first pending clip
                for (i = 0; i < events.size() ; i++)
                {
                    // Relies on pending flags, so it has to run before sortEvents clears them.
                    if (events.get(i).pending && events.get(i).type == 101)
                    {
                        break;
                    }
                }
                if (i == events.size())
                {
                    i = -1;
                }
                if (i != -1)
                {
                    count = 0;
                    for (int j = i ; j < events.size(); j++)
                    {
                        if (events.get(j).pending && events.get(j).type == 101)
                        {
                            // Sums the byte sizes of all pending clips from the first one onward;
                            // e.g. clips of 2000 and 1000 bytes give 3000 and a 1500-short array,
                            // filled in list order.
                            count += events.get(j).clip.sample.byteSize();
                        }
                    }
                    newSamples = new short[count / 2];
                    int offset = 0;
                    // Copy the sample data from clips into the array
                    count = 0;
                    for (int j = i ; j < events.size(); j++)
                    {
                        if (events.get(j).pending && events.get(j).type == 101)
                        {
                            count = events.get(j).clip.sample.byteSize() / 2;
                            System.arraycopy(events.get(j).clip.sample.samples, 0, newSamples, offset, count);
                            offset += count;
                        }
                    }
                    // Attach the new array to the first clip
                    events.get(i).pending = false;
                    events.get(i).sourceId = i;
                    events.get(i).startTime = events.get(i).startTime;
                    events.get(i).clip.sample.samples = newSamples;
                    // Frame count is samples divided by channels, so 1500 samples in stereo give
                    // 750 frames; the duration then comes from durationFor.
                    events.get(i).clip.sample.frameCount = newSamples.length / events.get(i).clip.sample.channels;
                    events.get(i).duration = events.get(i).clip.sample.durationFor(newSamples.length);
                    // Remove the other pending clips
                    i++;
                    // No increment after a removal, because remove shifts the next event into
                    // index i.
                    while (i < events.size())
                    {
                        if (events.get(i).pending && events.get(i).type == 101)
                        {
                            events.remove(i);
                            continue;
                        }
                        i++;
                    }
                }
            }
        }
        // The cursor rewinds in every case.
        eventCursor = 0;
    }
    public final void clearEvents()
    {
        // Only the list is emptied; eventsDirty is left as it is, while cursor, current event and
        // controllers return to their start values.
        if (events != null)
        {
            events.clear();
        }
        eventCursor = 0;
        volumePercent = 100;
        panOffset = 0;
        pitchMove = 1000;
        currentEvent = null;
    }
    public final int getEventCount()
    {
        return events.size();
    }
    public final int getLength()
    {
        if (events.size() <= 0)
        {
            return 0;
        }
        // The last event as sorted by start time, though recording appends unsorted
        Event last = events.get(0);
        for (Event event : events)
        {
            // With >= the later list entry wins among equal start times.
            if (event.startTime >= last.startTime)
            {
                last = event;
            }
        }
        // Same end rule as addEvent: start 400 and duration 100 give 499; an empty list gives 0.
        return last.duration + last.startTime - 1;
    }
    @Override
    public final String getTitle()
    {
        return "Tracks";
    }
}
