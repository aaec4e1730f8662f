package com.garberex.android.musicstudio3;

import com.garberex.android.music3.RhythmEngine;

/** Hands the engine MainActivity made to tests of other packages. */
public final class StartedEngine {
	public static RhythmEngine of(MainActivity activity) {
		return activity.engine;
	}
}
