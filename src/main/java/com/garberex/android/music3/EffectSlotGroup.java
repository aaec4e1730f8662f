/*
 * Groups a list of notes with three single note references; clear resets all four so the group can
 * be reused.
 */
package com.garberex.android.music3;

import java.util.ArrayList;

final class EffectSlotGroup {
	ArrayList<Note> items;
	Note primary, secondary, tertiary;
	
	EffectSlotGroup() {
		items = new ArrayList<Note>();
	}
	
	public final void clear() {
		items.clear();
		primary = null;
		secondary = null;
		tertiary = null;
	}
}
