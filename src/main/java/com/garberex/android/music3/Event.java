package com.garberex.android.music3;

/**
 * One recorded command of a Track: type is the command word (2 and 4 note on, 101 an audio clip),
 * sourceId the voice id it plays under, key the note or value, times in milliseconds.
 */
final class Event {
	short type;
	int sourceId, key, velocity;
	int startTime, duration;
	boolean pending;
	Clip clip;
}
