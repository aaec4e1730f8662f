/*
 * Groups tracks into sections (Note objects), loads style files and WAV audio into them, and
 * drives their playback on each tick. tick() is the driver: for up to five channel slots it calls
 * advanceChannel to choose a channel's next section and scheduleSection to let that section's
 * tracks process events up to the current time. During transport states 3 and 4 it also plays root
 * section 0, then advances tempo-scaled clocks from rhythmEngine.elapsedTime. The chord state set
 * by applyChord (chordKey, chordRoot) steers which section variant findSection picks and how note
 * pitches are adjusted. The flags repeatActive and jumpActive, toggled by marker items in a
 * channel's queue, hold back groups of tracks while they are set.
 */
package com.garberex.android.music3;

import android.app.Activity;

import com.garberex.android.audio3.WaveReader;
import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;
import com.garberex.android.io.SkinFiles;
import com.garberex.android.tools3.DialogUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import tools.photo.video.apps.realpiano.R;

/**
 * Sections are kept in three parallel lists, sections, sectionIds and sectionTracks, looked up
 * through indexOfSection; removeSection removes the same index from all three.
 */
final class Sequencer extends TrackList<Track> {
	/**
	 * The section with id 0, set by registerSection; tick schedules it with channel -1 while the
	 * transport is in state 3 or 4.
	 */
	Note firstSection;
	/**
	 * The track list of the selected section: registerSection points it at the newest section's
	 * list, selectSection at a chosen one, and sendGlobal and sendControl iterate it.
	 */
	ArrayList<Track> activeTracks;
	ArrayList<ArrayList<Track>> sectionTracks;
	ArrayList<Integer> sectionIds;
	ArrayList<Note> sections;
	private Note currentSection;
	ArrayList<Track> currentTracks;
	/**
	 * channelCount is one past the highest channel index seen by applyChord or advanceChannel, and
	 * the per-channel loops only visit that many slots.
	 */
	EffectSlotGroup[] channels;
	ArrayList<Note> recentSections;
	boolean[] activeKeys = null;
	boolean noneMatched;
	int instrumentKind;
	/**
	 * Per-pass flags for channels 0 to 10, used by scheduleSection to play each such kind-0
	 * channel only once per pass.
	 */
	boolean[] typeUsed = new boolean[11];
	/**
	 * positionTicks, accumulatedTime and timeOffset grow by elapsed time times tempo; dividing by
	 * RhythmEngine.defaultTempo gives position and tickPosition, so at tempo equal to defaultTempo
	 * one elapsed unit is one position unit.
	 */
	long positionTicks;
	long accumulatedTime;
	long lastTime;
	int position;
	long lastClock;
	int tickPosition;
	long currentClock;
	/**
	 * Tempo-scaled clock for channel sections; it is reset to 0 whenever no channel has a primary
	 * section.
	 */
	long timeOffset;
	int counter;
	int lastPos;
	int startPos;
	int startTick;
	int blockSize;
	int index;
	boolean skipOthers;
	/**
	 * repeatMarker and jumpMarker are sentinels compared by identity in a channel's item queue;
	 * reaching one toggles repeatActive or jumpActive.
	 */
	Note repeatMarker = new Note();
	Note jumpMarker = new Note();
	boolean repeatActive = false;
	boolean jumpActive = false;
	boolean allDone;
	boolean silent;
	/**
	 * Index into rhythmEngine.chordMasks from findChordRoot, or -1 without a chord; findSection
	 * compares chordRoot/12 with a section's octave.
	 */
	int chordRoot = -1;
	int chordKey;
	int channelCount;
	
	
	/**
	 * Creates the five channel groups and registers the root section with id 0 and kind 0, which
	 * also sets firstSection and activeTracks.
	 */
	public Sequencer(Activity context, RhythmEngine rhythmEngine) {
		super(context, rhythmEngine);
		sections = new ArrayList<Note>();
		sectionIds = new ArrayList<Integer>();
		sectionTracks = new ArrayList<ArrayList<Track>>();
		recentSections = new ArrayList<Note>();
		channels = new EffectSlotGroup[5];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = new EffectSlotGroup();
		}
		Note n;
		n = new Note();
		n.id = 0;
		n.kind = 0;
		registerSection(n);
	}

	public Track trackAt(int i) {
		return (Track) super.getTrack(i);
	}

	@Override
	public DocumentView getTrack(int i) {
		return trackAt(i);
	}
	
	/**
	 * Bit i is set when channel i has a primary section or queued items; for example, busy
	 * channels 0 and 2 give 0b101 = 5.
	 */
	public int getActiveChannelMask() {
		int j = 0;
		for (int i = 0; i < channelCount; i++) {
			if (channels[i].primary != null || channels[i].items.size() > 0) {
				j |= (1 << i);
			}
		}
		return j;
	}

	/**
	 * Returns the first section with the given parent and beat, unless a chord is known, in which
	 * case a later match in octave chordRoot/12 wins; for example, chordRoot 26 prefers octave 2.
	 */
	public Note findSection(int parentId, int beat) {
		Note firstMatch = null;
		for (Note subsection : sections) {
			if (subsection.parentId == parentId && subsection.beat == beat) {
				if (firstMatch == null) {
					firstMatch = subsection;
				}
				if (chordRoot < 0) return firstMatch;
				// prefer the variant written for the octave of the current chord
				if (subsection.octave == chordRoot / 12) return subsection;
			}
		}
		return firstMatch;
	}

	/**
	 * Builds a 12-bit pitch-class mask of held keys; keys 60, 64 and 67 set bits 0, 4 and 7,
	 * giving 0x91. With chordMode set, the lowest held key alone picks a preset by its pitch
	 * class.
	 */
	public int getPressedChord() {
		int mask = 0;
		for (int key = 0; key < 128; key++) {
			if (rhythmEngine.drumNotesOn[key]) {
				if (rhythmEngine.chordMode != 0) {
					return RhythmEngine.chordPresets[rhythmEngine.chordMode - 1][key % 12];
				}
				mask |= 1 << key % 12;
			}
		}
		return mask;
	}

	/**
	 * Records the chord and its root, then retunes sounding voices of the channel's primary
	 * section on kind-0 tracks. Chord 0 marks every voice closed. For each open voice with Length
	 * of at least 500, the type-2 events with the voice's sourceId are re-triggered by noteOn when
	 * adjustPitch gives a different key.
	 */
	public synchronized void applyChord(int channel, int chord) {
		if (channelCount < channel + 1) channelCount = channel + 1;
		chordKey = chord;
		chordRoot = findChordRoot(chord);
		if (channels[channel].primary != null) {
			for (Track trackView : getSectionTracks(channels[channel].primary.id)) {
				if (rhythmEngine.patternBank.getTrack(trackView.channel).kind != 0) {
					continue;
				}
				for (int index = 0; index < trackView.synth.activeCount; index++) {
					if (chord == 0) trackView.synth.channels[index].Close = true;
					if (trackView.synth.channels[index].Close || trackView.synth.channels[index].Length < 500) {
						continue;
					}
					for (int j = 0; j < trackView.getEventCount(); j++) {
						Event event = trackView.events.get(j);
						if (event.type != 2 || trackView.synth.channels[index].ID != event.sourceId) {
							continue;
						}
						int k = trackView.adjustPitch(event.key, chordRoot, channels[channel].primary);
						if (trackView.synth.channels[index].Key != k) {
							trackView.synth.noteOn(event.sourceId, k, event.velocity, false,
									trackView.synth.channels[index].Length, trackView.channel,
									trackView.instrumentIndex, trackView.volumePercent,
									trackView.panOffset, 0, trackView.pitchMove, trackView.sustainMode,
									trackView.pedal, true, index, 0);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fewer than three pitch classes give -1. Otherwise it scans chordCount*12 masks and keeps the
	 * one sharing the most pitch classes, at least three; because ct < k is strict, ties keep the
	 * earlier index.
	 */
	public int findChordRoot(int chord) {
		int i, j, k, cr = -1, ct = 0;
		for (i = 0, k = 0; i < 12; i++) {
			if ((chord & (1 << i)) != 0) k++;
		}
		if (k < 3) return -1;
		for (i = 0; i < rhythmEngine.chordCount*12; i++) {
			for (j = 0, k = 0; j < 12; j++) {
				if ((rhythmEngine.chordMasks[i] & (1 << j)) != 0 && (chord & (1 << j)) != 0) k++;
			}
			if (k >= 3 && ct < k) {
				ct = k; cr = i;
			}
		}
		return cr;
	}
	
	/**
	 * Lets each track of the section process events up to time, then may realign fixed or pinned
	 * sections to the buffer start and, for kind-1 sections on a channel, hand over to
	 * advanceChannel.
	 */
	private void scheduleSection(Note section, int time, int channel, int key) {
		noneMatched = true;
		currentTracks = getSectionTracks(section.id);
		Arrays.fill(typeUsed, false);
		// Pre-marking makes the skip below drop these channels: 7, 8 and 9 when octaveSpan is 0,
		// only 8 when it is 1; with octaveSpan 2 that skip is off.
		if (rhythmEngine.octaveSpan == 0) {
			typeUsed[7] = true;
			typeUsed[8] = true;
			typeUsed[9] = true;
		} else if (rhythmEngine.octaveSpan == 1) {
			typeUsed[8] = true;
		}
		for (Track trackView : currentTracks) {
			instrumentKind = rhythmEngine.patternBank.getTrack(trackView.channel).kind;
			// With no chord (key 0), sections of non-zero kind leave kind-0 instruments silent.
			if (section.kind != 0 && key == 0 && instrumentKind == 0) continue;
			// Tracks failing this test only have their synth set running in the else branch.
			if ((skipOthers && trackView.muted) || (!skipOthers && !trackView.paused)
					  || (!trackView.paused && section.kind == 1)) {
				// a low channel already played in this pass is not played again
				if (channel != -1 && rhythmEngine.octaveSpan != 2 && instrumentKind == 0
						&& trackView.channel <= 10 && typeUsed[trackView.channel]) continue;
				// repeatActive holds back kind-0 instruments and jumpActive holds back the rest,
				// so while both are set no track processes events.
				if ((!repeatActive || instrumentKind != 0) && (!jumpActive || instrumentKind == 0)) {
					if (trackView.processEventsUpTo(time, section, key, chordRoot)) noneMatched = false;
				}
				if (instrumentKind == 0 && trackView.channel <= 10) typeUsed[trackView.channel] = true;
			} else {
				trackView.synth.setRunning(true);
			}
		}
		// Returns early when something played and the time is past the start window of the buffer,
		// or this is section 0, or the channel has no queue. With tempo at twice defaultTempo, the
		// window is time % bufferMs below 20.
		if (!noneMatched && (time % rhythmEngine.bufferMs >= rhythmEngine.tempo*10/RhythmEngine.defaultTempo
				|| channel == -1 || channels[channel].items.size() == 0)) return;
		// The channel index is only read when something matched; with channel -1, noneMatched is
		// true and short-circuits first.
		if ((noneMatched || (channels[channel].items.get(0) != repeatMarker
				&& channels[channel].items.get(0) != jumpMarker))
				 && (section.fixed || section.pinned)) {
			for (Track trackView : currentTracks) {
				if (section.shifted) {
					// For example, time 2345 with bufferMs 1000 restarts the tracks at 2000, minus
					// the shift for shifted sections.
					trackView.startAt((time / rhythmEngine.bufferMs)*rhythmEngine.bufferMs - section.shift);
				} else {
					trackView.startAt((time / rhythmEngine.bufferMs)*rhythmEngine.bufferMs);
				}
			}
		}
		if (section.kind == 1 && channel != -1) {
			advanceChannel(channel, time);
		}
	}
	
	/**
	 * Picks a channel's next section only inside the start window of a buffer. A queued item comes
	 * first; a marker is consumed and toggles its flag without changing primary. With an empty
	 * queue and a primary that is neither fixed nor pinned, it follows secondary, then tertiary
	 * for a negative linkId, then the linked section for a positive one, and otherwise stops.
	 */
	private synchronized void advanceChannel(int channel, int time) {
		if (channelCount < channel + 1) channelCount = channel + 1;
		if (time % rhythmEngine.bufferMs < rhythmEngine.tempo*10/RhythmEngine.defaultTempo) {
			EffectSlotGroup c = channels[channel];
			if (c.items.size() > 0) {
				if (c.items.get(0) != repeatMarker && c.items.get(0) != jumpMarker) {
					c.primary = c.items.get(0);
					c.items.remove(0);
				} else {
					if (c.items.get(0) == repeatMarker) this.repeatActive = not(repeatActive);
					if (c.items.get(0) == jumpMarker) this.jumpActive = not(jumpActive);
					c.items.remove(0);
				}
			} else if (c.primary != null && !c.primary.fixed && !c.primary.pinned) {
				if (c.secondary != null) {
					c.primary = c.secondary;
					c.secondary = null;
				} else if (c.primary.linkId < 0) {
					c.primary = c.tertiary;
				} else if (c.primary.linkId > 0) {
					c.primary = getSection(c.primary.linkId);
				} else {
					c.primary = null;
				}
			}
			// Swaps the choice for the variant findSection prefers for the current chord, or null
			// when none has that parent and beat.
			if (c.primary != null) {
				c.primary = findSection(c.primary.parentId, c.primary.beat);
			}
			if (c.primary != null && c.primary.id < 0) c.primary = null;
			// Fixed sections are kept in tertiary as the fallback that a negative linkId returns
			// to.
			if (c.primary != null && c.primary.fixed) {
				c.tertiary = c.primary;
			}
			if (c.primary != null) {
				// patternIndex chooses a buffer length: 1 gives 10, 2 keeps 1000, 3 gives the
				// shifted length, any other index gives -1 and leaves bufferMs alone.
				int bufferPreference = 1000;
				switch (rhythmEngine.patternIndex) {
				case 1:
					bufferPreference = 10;
					break;
				case 2:
					break;
				case 0:
					// For example, a shifted section with endTime 2500 and shift 0 has a length of
					// at least 1000 that is not a multiple of 1000, so it gets 10.
					if ((c.primary.beat >> 4) != 6 && c.primary.shifted
							  && c.primary.endTime - c.primary.shift >= 1000
							  && (c.primary.endTime - c.primary.shift) % 1000 != 0) {
						bufferPreference = 10;
					} else {
						bufferPreference = 1000;
					}
					break;
				case 3:
					if (c.primary.shifted) {
						bufferPreference = c.primary.endTime - c.primary.shift;
					}
					break;
				default:
					bufferPreference = -1;
					break;
				}
				// Values up to 10 take effect before the tracks restart, so their startAt rounding
				// uses the fine buffer; larger values are set only after the restart.
				if (bufferPreference != -1 && bufferPreference <= 10) {
					rhythmEngine.bufferMs = bufferPreference;
				}
				// minKey is filled lazily while it is 0: the lowest key of type-2 and type-4
				// events on kind-0 tracks, or 127 when there are none.
				if (c.primary != null && c.primary.minKey == 0) {
					int minKey = 127;
					for (Track trackView : getSectionTracks(c.primary.id)) {
						if (rhythmEngine.patternBank.getTrack(trackView.channel).kind != 0) continue;
						for (int j = 0; j < trackView.events.size(); j++) {
							if (trackView.events.get(j).type != 2
									  && trackView.events.get(j).type != 4) continue;
							if (minKey > trackView.events.get(j).key)	minKey = trackView.events.get(j).key;
						}
					}
					c.primary.minKey = (byte) minKey;
				}
				for (Track trackView : getSectionTracks(c.primary.id)) {
					if (c.primary.shifted) {
						trackView.startAt((time / rhythmEngine.bufferMs)*rhythmEngine.bufferMs - c.primary.shift);
					} else {
						trackView.startAt((time / rhythmEngine.bufferMs)*rhythmEngine.bufferMs);
					}
				}
				if (bufferPreference != -1) rhythmEngine.bufferMs = bufferPreference;
			}
		}
		// Runs on every call, inside or outside the window: the section's tempoValue replaces the
		// engine tempo unless shuffle is on or the beat's high nibble is 6.
		if (channels[channel].primary != null) {
			if (!rhythmEngine.shuffle && channels[channel].primary.tempoValue > 0
					  && (channels[channel].primary.beat >> 4) != 6) {
				rhythmEngine.tempo = channels[channel].primary.tempoValue;
			}
			// Track flags switch instrument kind: flags 1 turns kind 0 into 2, and flags above 1
			// turns kind 2 back to 0.
			for (Track trackView : getSectionTracks(channels[channel].primary.id)) {
				if (trackView.flags == 1 && rhythmEngine.patternBank.getTrack(trackView.channel).kind
						  == 0) {
					rhythmEngine.patternBank.getTrack(trackView.channel).setKind((byte) 2);
				}
				if (trackView.flags > 1 && rhythmEngine.patternBank.getTrack(trackView.channel).kind
						  == 2) {
					rhythmEngine.patternBank.getTrack(trackView.channel).setKind((byte) 0);
				}
			}
		}
	}

	private boolean not(boolean x) {
		return x? false : true;
	}
	
	/**
	 * Pauses a running engine while the section lists are emptied, and restarts it in finally even
	 * if clearing throws; channel groups and firstSection are left as they were.
	 */
	private void clearSections() {
		if (sections == null) {
			return;
		}
		boolean running = this.rhythmEngine.running;
		if (running) {
			this.rhythmEngine.pausePlayback();
		}
		try {
			sections.clear();
			sectionIds.clear();
			for (int i = 0; i < sectionTracks.size(); i++) {
				sectionTracks.get(i).clear();
			}
			sectionTracks.clear();
			recentSections.clear();
		} finally {
			if (running) {
				this.rhythmEngine.startTransport();
			}
		}
	}

	/**
	 * Drops an existing section object with the same id from sections, then appends the id and a
	 * fresh empty track list, which becomes activeTracks; id 0 also becomes firstSection.
	 */
	private void registerSection(Note subsection) {
		Note exists = getSection(subsection.id);
		if (exists != null) {
			sections.remove(exists);
		}
		sections.add(subsection);
		sectionIds.add(subsection.id);
		ArrayList<Track> childTracks = new ArrayList<Track>();
		sectionTracks.add(childTracks);
		activeTracks = childTracks;
		if (subsection.id == 0) {
			firstSection = subsection;
			activeTracks = childTracks;
		}
	}

	/**
	 * Works depth first: the section's tracks, then each child with its own tracks and children,
	 * then its entry in the three lists, and finally any channel whose primary is this section.
	 */
	private synchronized void removeSection(int id, boolean withChildren, boolean withTracks) {
		int index;
		if (withTracks) {
			removeTracksOf(id);
		}
		if (withChildren) {
			index = 0;
			while (index < sections.size()) {
				if (sections.get(index).parentId == id) {
					// the child is removed, so the same index is checked again
					removeSection(sections.get(index).id, withChildren, withTracks);
				} else {
					index++;
				}
			}
		}
		index = indexOfSection(id);
		if (index >= 0) {
			sections.remove(index);
			sectionIds.remove(index);
			sectionTracks.get(index).clear();
			sectionTracks.remove(index);
		}
		for (index = 0; index < channelCount; index++) {
			if (channels[index].primary != null && channels[index].primary.id == id) {
				channels[index].primary = null;
			}
		}
	}

	/**
	 * The index only advances when nothing was removed, because a removal shifts the later tracks
	 * down by one.
	 */
	private void removeTracksOf(int section) {
		int index = 0;
		while (index < getTrackCount(-1)) {
			if (trackAt(index).sectionId == section) {
				removeTrack(index);
			} else {
				index = index + 1;
			}
		}
	}
	
	/**
	 * Returns -1 when the file exceeds available memory minus 32 MiB, 0 when the header cannot be
	 * read, the id of an already loaded section when one is met again, and otherwise the id of the
	 * section whose parentId is -1, or -1 if there is none.
	 */
	public int loadStyle(String path) {
		if (SkinFiles.fileSize(path) > DialogUtil.availableMemory(activity)-32*1024*1024) {
			DialogUtil.showMessage(activity, "Low Memory", "Not enough memory to load " +
					  SkinFiles.displayName(path, true), R.drawable.ic_error);
			return -1;
		}
		if (rhythmEngine.transportState != 0) rhythmEngine.finishPlayback();
		DataReader input = null;
		Note note;
		int n;
		int mainId = -1;
		try {
			input = new DataReader(new BufferedInputStream(new FileInputStream(path), 32*1024));
			// The first 19 bytes of the 32-byte header must match the signature, ignoring case.
			byte[] sig = new byte[32];
			input.read(sig);
			if (!new String(sig, 0, "Music Studio Rhythm".length()).equalsIgnoreCase("Music Studio Rhythm")) {
				DialogUtil.showMessage(activity, "Error", "Wrong file format for Style!",
						  R.drawable.ic_error);
				try {
					input.close();
					rhythmEngine.prepareBuffers(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return mainId;
			}
			// Counts are byte-reversed after readInt, matching the little-endian counts that
			// writeToStream writes.
			n = Integer.reverseBytes(input.readInt());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (input != null) input.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return 0;
		}
		try {
			// A duplicate id or a read failure stops the load, leaving the sections registered so
			// far in place.
			for (int i = 0; i < n; i++) {
				try {
					note = new Note();
					note.readFrom(input);
					if (getSection(note.id) != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return note.id;
					}
					if (note.parentId == -1) mainId = note.id;
					registerSection(note);
				} catch (Exception e) {
					try {
						input.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					e.printStackTrace();
					return mainId;
				}
			}
			n = Integer.reverseBytes(input.readInt());
			// Tracks are created without a section and read from the stream. An embedded
			// instrument reuses the first matching patternBank track, resetting the copy that was
			// read, or is appended to the bank, and its index becomes the track's channel.
			for (int i = 0; i < n; i++) {
				Track trackView = createTrack(-1);
				trackView.readFromStream(input, false);
				trackView.synth.voiceMode = 1;
				// an embedded instrument follows the track
				if ((trackView.channel & 0xf0000000) != 0) {
					Instrument ins = new Instrument(activity, rhythmEngine, -1);
					ins.readFromStream(input, false);
					trackView.channel = -1;
					for (int j = 0; j < rhythmEngine.patternBank.getTrackCount(-1); j++) {
						if (ins.matches(rhythmEngine.patternBank.getTrack(j))) {
							trackView.channel = j;
							break;
						}
					}
					if (trackView.channel == -1) {
						rhythmEngine.patternBank.items.add(ins);
						trackView.channel = rhythmEngine.patternBank.items.size()-1;
					} else {
						ins.reset(false);
					}
				}
			}
			// Tracks were created unattached, so each one is added to its section's list here, at
			// most once.
			for (int i = 0; i < this.getTrackCount(-1); i++) {
				if (getSectionTracks(trackAt(i).sectionId) != null
						  && getSectionTracks(trackAt(i).sectionId).indexOf(trackAt(i)) == -1) {
					getSectionTracks(trackAt(i).sectionId).add(trackAt(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Buffers are prepared after the close even when reading failed partway.
		try {
			input.close();
			rhythmEngine.prepareBuffers(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainId;
	}
	
	/**
	 * Accepts only 16-bit PCM (format 1). The audio is sliced into clips of a new instrument, on
	 * keys centred on 64, and placed in a control section under a parent section with one note
	 * event per slice. Returns the parent id, or -1 on refusal or any failure.
	 */
	public int loadAudio(String path, int parent, int section, boolean quantize) {
		if (SkinFiles.fileSize(path) > DialogUtil.availableMemory(activity)-32*1024*1024) {
			DialogUtil.showMessage(activity, "Low Memory", "Not enough memory to load " +
					  SkinFiles.displayName(path, true), R.drawable.ic_error);
			return -1;
		}
		if (rhythmEngine.transportState != 0) rhythmEngine.finishPlayback();
		WaveReader audio = new WaveReader(path);
		try {
			if (!(audio.format == 1 && audio.bitsPerSample == 16)) {
				DialogUtil.showMessage(activity, "Sorry", "This file type is not supported.",
						  R.drawable.ic_error);
				return -1;
			}
			// The modified flag is restored at the end, so the import alone does not change it.
			boolean backup = rhythmEngine.modified;
			Instrument instrument = new Instrument(activity, rhythmEngine, -1);
			String name = SkinFiles.displayName(path, false);
			if (name.length() > 20) name = (String) name.subSequence(0, 20);
			instrument.name = name + " (Audio)";
			instrument.layers[0].mode = 1;
			instrument.layers[0].offset = 0;
			instrument.layers[0].looped = false;
			instrument.kind = 2;
			// For example, 441000 frames at 44100 Hz give 10000 ms.
			int msLength = (int) ((audio.frameCount*1000L)/audio.sampleRate);
			// the audio is cut into six slices per whole second, at most 127
			int mark = (msLength/1000)*6;
			if (mark > 127) mark = 127;
			if (mark == 0) mark = 1;
			// Each slice gets frameCount/mark frames and the last one takes the remainder; 441000
			// frames in 60 slices gives 7350 each, and 441000 - 59*7350 = 7350 for the last.
			int recLength = audio.frameCount/mark;
			int deltaLength = audio.frameCount-(mark-1)*recLength;
			int secLength = (msLength/1000)*1000;
			// Section length is rounded to whole seconds, rounding up only past 500 ms or below one
			// second. For example, 10300 ms becomes 10000 ms, so a quantized import sets tempo to
			// defaultTempo*10000/10300.
			if (msLength - secLength > 500 || secLength == 0) secLength += 1000;
			int tempo;
			// Without quantizing, the section keeps the audio's own length; for example, 10300 ms
			// gives secLength 10300 and tempo defaultTempo*10300/10000.
			if (quantize) {
				tempo = RhythmEngine.defaultTempo * secLength / msLength;
				if (section >> 4 != 6) rhythmEngine.shuffle = false;
			} else {
				tempo = RhythmEngine.defaultTempo * msLength / secLength;
				if (section >> 4 != 6) rhythmEngine.shuffle = true;
				secLength = msLength;
			}
			// Spacing between slice events, taken before the 1000 ms floor; secLength 10000 with
			// 60 slices gives 166.
			int delta = secLength / mark;
			if (secLength < 1000) secLength = 1000;
			// Centres the slices on key 64; 60 slices use keys 34 to 93.
			int offset = 64-mark/2;
			for (int i = 0; i < mark-1; i++) {
				instrument.layers[0].clips[i+offset] = new Clip();
				instrument.layers[0].clips[i+offset].load(audio, Integer.toString(i),
						  recLength, (byte) 0);
			}
			instrument.layers[0].clips[mark-1+offset] = new Clip();
			instrument.layers[0].clips[mark-1+offset].load(audio, Integer.toString(mark-1),
					  deltaLength, (byte) 0);
			rhythmEngine.patternBank.items.add(instrument);
			int instrumentIndex = rhythmEngine.patternBank.items.size()-1;
			// Without a parent, a new top-level section with a random id is created.
			if (parent == 0) {
				parent = DialogUtil.randomInt(Integer.MAX_VALUE, true);
				createSection(parent, -1, SkinFiles.displayName(path, false),
						  (byte) 0, (byte) 0, false, false, 0, 0, tempo, 0, (byte) 0);
			}
			// The section code keeps the type in its high nibble and the variant in its low
			// nibble; 0 means 0x20. Type 1 links to a kind-1 section with beat variant+0x20,
			// created when missing; types 3 and 4 link to -1.
			if (section == 0) section = 0x20;
			int section1 = section >> 4;
			int section2 = section & 0x0f;
			int subsection = 0;
			switch (section1) {
			case 1:
				subsection = section2 + 0x20;
				Note n = findSection(parent, subsection);
				if (n == null) {
					int c = DialogUtil.randomInt(Integer.MAX_VALUE, true);
					n = createSection(c, parent, RhythmEngine.patternNames[2] + " "
							  + (section2+1), (byte) subsection,
							  (byte) 1, true, true, 1000, 0, tempo, 0, (byte) 0);
				}
				subsection = n.id;
				break;
			case 3:
			case 4:
				subsection = -1;
				break;
			}
			// An existing control section is reused, after its old tracks are removed.
			Note ctrl = findSection(parent, section);
			int ctrlId;
			if (ctrl == null) {
				ctrlId = DialogUtil.randomInt(Integer.MAX_VALUE, true);
			} else {
				ctrlId = ctrl.id;
				removeTracksOf(ctrlId);
			}
			// The section is fixed for type 2 and shifted for every type but 5.
			ctrl = createSection(ctrlId, parent,
					  RhythmEngine.patternNames[section1] + " "
					  + (section2+1), (byte) section, (byte) 1, section1 == 2,
					  section1 != 5, secLength, subsection, tempo, 0, (byte) 0);
			Track trackView = createTrack(ctrl.id);
			trackView.channel = instrumentIndex;
			trackView.synth.voiceMode = 1;
			trackView.synth.settings.masterVolume = 150;
			// One type-2 event per slice, for keys offset through offset+mark-1, spaced delta
			// apart with length delta+10, so neighbouring slices overlap by 10.
			for (int i = 0; i < mark; i++) {
				trackView.addEvent((short) 2, 0, offset+i, 100, delta*i,
						  delta + 10);
			}
			for (int i = 0; i < this.getTrackCount(-1); i++) {
				if (getSectionTracks(trackAt(i).sectionId) != null
						  && getSectionTracks(trackAt(i).sectionId).indexOf(trackAt(i)) == -1) {
					getSectionTracks(trackAt(i).sectionId).add(trackAt(i));
				}
			}
			rhythmEngine.modified = backup;
			rhythmEngine.prepareBuffers(false);
			return parent;
		} catch (Throwable e) {
			return -1;
		} finally {
			audio.close();
		}
	}

	/**
	 * The track always joins items, but joins a section list only when that section is registered;
	 * parentId -1 leaves it unattached.
	 */
	public Track createTrack(int parentId) {
		Track trackView = new Track(activity, rhythmEngine, parentId);
		this.items.add(trackView);
		if (this.indexOfSection(parentId) >= 0)
			this.getSectionTracks(parentId).add(trackView);
		return trackView;
	}

	/**
	 * Outside record and playback it only tracks time. Each block of time advances counter; while
	 * recording, every beatLength-th block plays sound 0, and the other blocks play sound 1 only
	 * during playback.
	 */
	private void checkBeat(int time) {
		if (!(this.rhythmEngine.inRecord || this.rhythmEngine.inPlayback)) {
			this.lastPos = time;
			return;
		}
		// For example, denominator 4 and 4 beats per bar give 8000/16 = 500.
		this.blockSize = 8000 / (rhythmEngine.timeSignatureDenominator * rhythmEngine.beatsPerBar);
		if (time >= this.lastPos + this.blockSize) {
			int beatCounter = this.counter + 1;
			this.counter = beatCounter;
			if (!this.rhythmEngine.inRecord || beatCounter % rhythmEngine.beatLength != 0) {
				if (this.rhythmEngine.inPlayback) {
					this.rhythmEngine.playSound(1);
				}
			} else {
				this.rhythmEngine.playSound(0);
			}
			this.lastPos = time;
			return;
		}
	}

	/**
	 * Reuses the section with this id or registers a new one, then overwrites its fields and
	 * resets shift, counter and phase to 0.
	 */
	public Note createSection(int id, int parentId, String name, byte beat,
							  byte kind, boolean fixed, boolean shifted, int endTime,
							  int linkId, int tempo, int priority, byte velocity) {
		Note n = getSection(id);
		if (n == null) {
			n = new Note();
			n.id = id;
			registerSection(n);
		}
		n.id = id;
		n.parentId = parentId;
		n.name = name;
		n.beat = beat;
		n.kind = kind;
		n.fixed = fixed;
		n.shifted = shifted;
		n.shift = 0;
		n.endTime = endTime;
		n.linkId = linkId;
		n.counter = 0;
		n.tempoValue = (short) tempo;
		n.priority = priority;
		n.velocity = velocity;
		n.phase = 0;
		return n;
	}

	/**
	 * Only enabled tracks with formatVersion 3 in activeTracks get the command; in transport state
	 * 4 it is also queued at position under a random id.
	 */
	public void sendGlobal(short type, int value, int index) {
		for (Track trackView : activeTracks) {
			if (!trackView.enabled || trackView.formatVersion != 3) continue;
			trackView.dispatchCommand(type, -1, value, index, 0);
			if (rhythmEngine.transportState == 4) {
				trackView.queueEvent(position, type,
						  DialogUtil.randomInt(Integer.MAX_VALUE, true), value, index);
			}
		}
	}

	/**
	 * Same as sendGlobal, with command 202 and index 0 when queued.
	 */
	public void sendControl(int value) {
		for (Track trackView : activeTracks) {
			if (!trackView.enabled || trackView.formatVersion != 3) continue;
			trackView.dispatchCommand(202, -1, value, -1, 0);
			if (rhythmEngine.transportState == 4) {
				trackView.queueEvent(position, (short) 202, DialogUtil.randomInt(Integer.MAX_VALUE, true),
						  value, 0);
			}
		}
	}
	
	public void sendEvent(Track trackView, short type, int value) {
		sendNote(trackView, type, -1, value, -1);
	}

	/**
	 * Ids are only generated when id is negative.
	 */
	public void sendNote(Track trackView, short type, int id, int value, int velocity) {
		if (id < 0) {
			if (value >= 0 && (type == 2 || type == 4 || type == 1)) {
				// Types 2 and 4 draw a new number for the key, while type 1 reuses the current
				// one, so with an unchanged playCount it gets the same id as the last type 2 or 4
				// on that key.
				if (trackView.indexMap == null) trackView.indexMap = new int[128];
				if (type != 1) {
					trackView.indexMap[value] = DialogUtil.randomInt(0xffff, true);
				}
				// id = per-key counter, play count and key packed together
				id = (trackView.indexMap[value]<<16) + (rhythmEngine.playCount<<8) + value;
			} else {
				id = DialogUtil.randomInt(Integer.MAX_VALUE, true);
			}
			// For example, number 5, playCount 3 and key 60 give 5*65536 + 3*256 + 60 = 328508 in
			// the packing above; types 51 to 54 carry playCount as velocity.
			if (type == 51 || type == 52 || type == 53 || type == 54) velocity = rhythmEngine.playCount;
		}
		// Track 0 always gets mode 0; other tracks use the engine's playMode.
		int mode = trackView != trackAt(0)? rhythmEngine.playMode : 0;
		trackView.dispatchCommand(type, id, value, velocity, mode);
		if (this.rhythmEngine.transportState != 4) return;
		trackView.closeEvent(this.position, type, id, value, velocity);
	}
	
	/**
	 * Section -1 measures all tracks; an unknown section gives 0.
	 */
	public int getMaxLength(int section) {
		int max = 0;
		if (section == -1) {
			for (int index = 0; index < getTrackCount(-1); index++) {
				Track trackView = trackAt(index);
				if (max >= trackView.getLength()) continue;
				max = trackView.getLength();
			}
			return max;
		}
		if (getSectionTracks(section) == null) return 0;
		for (Track trackView: this.getSectionTracks(section)) {
			if (max >= trackView.getLength()) continue;
			max = trackView.getLength();
		}
		return max;
	}
	
	public void rewind() {
		seek(0);
	}
	
	/**
	 * Clamps to the range from 0 to the longest track of section 0, then makes each section-0
	 * track skip ahead to the new position.
	 */
	public void seek(int time) {
		setPosition(Math.min(Math.max(time, 0), getMaxLength(0)));
		for (Track trackView : getSectionTracks(0)) {
  			trackView.synth.setRunning(true);
  			trackView.skipBefore(position);
  		}
	}
	
	/**
	 * After the tracks are read, the section list is rebuilt from the stream, and track 0 is made
	 * the Master on channel 0, with one inserted when track 0 is on another channel.
	 */
	@Override
	public void readFromStream(DataReader input, boolean origNotes) {
		int n;
		super.readFromStream(input, origNotes);
		clearSections();
		try {
			n = Integer.reverseBytes(input.readInt());
		} catch (IOException e) {
			e.printStackTrace();
			n = 0;
		}
		for (int i = 0; i < n; i++) {
			Note subsection = new Note();
			subsection.readFrom(input);
			registerSection(subsection);
		}
		if (trackAt(0).channel != 0) {
			Track main = new Track(activity, rhythmEngine, 0);
			this.items.add(0, main);
			if (this.indexOfSection(0) >= 0)
				this.getSectionTracks(0).add(main);
			main.name = "Master";
			main.channel = 0;
			main.sustainMode = 0;
		} else {
			Track main = trackAt(0);
			main.name = "Master";
			main.channel = 0;
			main.sustainMode = 0;
		}
		// Attaches each track to its section. voiceMode becomes 1 for track 0, for tracks of
		// unknown or kind-1 sections and for format 3, and 2 for format 2; other tracks keep
		// theirs.
		for (int i = 0; i < this.getTrackCount(-1); i++) {
			Track trackView = trackAt(i);
			if (getSectionTracks(trackView.sectionId) != null
					  && getSectionTracks(trackView.sectionId).indexOf(trackAt(i)) == -1) {
				getSectionTracks(trackView.sectionId).add(trackAt(i));
			}
			currentSection = getSection(trackView.sectionId);
			if (i == 0 || currentSection == null || currentSection.kind == 1
					  || trackView.formatVersion == 3) {
				trackView.synth.voiceMode = 1;
				continue;
			}
			if (trackView.formatVersion == 2) trackView.synth.voiceMode = 2;
		}
		Track main = trackAt(0);
		if (!main.enabledSlots[0]) rhythmEngine.assignPattern(0);
	}

	/**
	 * Writes the section count as a little-endian int after the tracks, then each section.
	 */
	@Override
	public void writeToStream(LittleEndianOutput out) {
		super.writeToStream(out);
		out.writeLittleEndianInt(sections.size());
		for (Note n : sections) {
			n.writeTo(out, 0, 0);
		}
	}

	@Override
	public Track addTrack(int section_id) {
		return createTrack(section_id);
	}

	/**
	 * Section -1 counts all tracks; an unknown section counts 0.
	 */
	@Override
	public int getTrackCount(int section_id) {
		return (section_id == -1? items : getSectionTracks(section_id) == null
				? new ArrayList<Track>() : getSectionTracks(section_id)).size();
	}

	public int indexOfSection(int sectionId) {
		if (sectionIds != null && sectionIds.contains(sectionId)) {
			return sectionIds.indexOf(sectionId);
		}
		return -1;
	}

	public void selectSection(int id) {
		if (getSectionTracks(id) != null) activeTracks = getSectionTracks(id);
	}

	/**
	 * Position of activeTracks in sectionTracks, or -1 when no list matches.
	 */
	public int getSelectedIndex() {
		return sectionTracks.indexOf(activeTracks);
	}

	public ArrayList<Track> getSectionTracks(int section) {
		if (sectionIds != null && sectionIds.contains(section)) {
			return sectionTracks.get(sectionIds.indexOf(section));
		}
		return null;
	}

	public Note getSection(int id) {
		int index = indexOfSection(id);
		if (index >= 0) return sections.get(index);
		return null;
	}
	
	/**
	 * Buffers are prepared even if removal throws.
	 */
	public void deleteSection(int id) {
		try {
			removeSection(id, true, true);
		} finally {
			rhythmEngine.prepareBuffers(false);
		}
	}
	
	/**
	 * Outside states 3 and 4 only state 0 plays anything, and only channel sections, on a clock of
	 * their own. In states 3 and 4, section 0 plays at position and the channels play too.
	 * Sections are scheduled at the previous time before the clocks advance.
	 */
	public void tick() {
		currentClock = rhythmEngine.elapsedTime;
		if (!(rhythmEngine.transportState == 3 || rhythmEngine.transportState == 4)) {
			lastTime = currentClock;
			if (rhythmEngine.transportState == 0) {
				skipOthers = false;
				silent = true;
				for (index = 0; index < channelCount; index++) {
					if (channels[index].primary != null) silent = false;
				}
				if (silent) timeOffset = 0;
				for (index = 0; index < channelCount; index++) {
					if (channels[index].primary == null) {
						advanceChannel(index, (int) (timeOffset / RhythmEngine.defaultTempo));
					}
					if (channels[index].primary != null) {
						scheduleSection(channels[index].primary, (int) (timeOffset
								  / RhythmEngine.defaultTempo), index, chordKey);
					}
				}
				// For example, 10 elapsed units at tempo equal to defaultTempo raise tickPosition
				// by 10.
				accumulatedTime += (currentClock - lastClock)*rhythmEngine.tempo;
				timeOffset += (currentClock - lastClock)*rhythmEngine.tempo;
				tickPosition = (int) (accumulatedTime / RhythmEngine.defaultTempo);
				lastClock = currentClock;
				checkBeat(tickPosition);
			}
		} else {
			lastClock = currentClock;
			skipOthers = false;
			allDone = true;
			startTick = this.startPos;
			scheduleSection(firstSection, position, -1, 0);
			silent = true;
			for (index = 0; index < channelCount; index++) {
				if (channels[index].primary != null) silent = false;
			}
			if (silent) timeOffset = 0;
			for (index = 0; index < channelCount; index++) {
				if (channels[index].items.size() > 0) allDone = false;
				if (channels[index].primary == null) {
					advanceChannel(index, (int) (timeOffset / RhythmEngine.defaultTempo));
				}
				if (channels[index].primary != null) {
					scheduleSection(channels[index].primary, (int) (timeOffset
							  / RhythmEngine.defaultTempo), index, chordKey);
				}
			}
			// Playback finishes once no channel has queued items, the state is not 4 and position
			// has reached startTick, after every track's synth is stopped.
			if (allDone && rhythmEngine.transportState != 4
					  && position >= startTick) {
				for (index = 0; index < rhythmEngine.sequence.getTrackCount(-1); index++) {
					rhythmEngine.sequence.trackAt(index).synth.setRunning(false);
				}
				rhythmEngine.finishPlayback();
			}
			positionTicks += (currentClock - lastTime)*rhythmEngine.tempo;
			timeOffset += (currentClock - lastTime)*rhythmEngine.tempo;
			position = (int) (positionTicks / RhythmEngine.defaultTempo);
			lastTime = currentClock;
			checkBeat(position);
		}
		// Keeps at most 16 recent sections, dropping the oldest when a tick pushes the count over.
		if (firstSection != null && !recentSections.contains(firstSection))
			recentSections.add(firstSection);
		for (index = 0; index < channelCount; index++) {
			if (channels[index].primary != null
					  && !recentSections.contains(channels[index].primary))
				recentSections.add(channels[index].primary);
		}
		if (recentSections.size() > 16) recentSections.remove(0);
	}
	
	/**
	 * Keeps positionTicks consistent with position, so the next tick continues from here.
	 */
	public void setPosition(final int position) {
		this.position = position;
		positionTicks = (long) this.position*RhythmEngine.defaultTempo;
	}
	
	/**
	 * Zeroes all clocks and empties the sections before the superclass reset.
	 */
	@Override
	public void reset(boolean keepName) {
		positionTicks = 0;
		lastTime = 0;
		position = 0;
		accumulatedTime = 0;
		lastClock = 0;
		tickPosition = 0;
		timeOffset = 0;
		clearSections();
		// The root section 0 is registered again, as the constructor does, before the Master joins it.
		if (sections != null) registerSection(new Note());
		startPos = 0;
		super.reset(keepName);
	}

	/**
	 * The track is removed from every section list before the superclass removes it from items.
	 */
	@Override
	public boolean removeTrack(int index) {
		for (int j = 0; j < sectionTracks.size(); j++) {
			int track = sectionTracks.get(j).indexOf(trackAt(index));
			if (track != -1) sectionTracks.get(j).remove(track);
		}
		return super.removeTrack(index);
	}

	@Override
	public String getTypeName() {
		return "Tracks";
	}
}
