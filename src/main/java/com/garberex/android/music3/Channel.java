package com.garberex.android.music3;

/**
 * One playing voice of a VoiceMixer. Position is fixed point with 2048 per sample frame; the i*
 * values are the per-block integer state of render mode 0, the d* values the float state of
 * render modes 1 and 2.
 */
final class Channel {
	int ID, Event, Key, BaseKey, Length;
	int Pitch, PitchMove, iPitch;
	float dPitch, diPitch, dPitchChangeValue;
	int VolumeL, VolumeR, iFirstVolumeL, iFirstVolumeR, iVolumeL, iVolumeR;
	float dVolumeL, dVolumeR, diVolumeL, diVolumeR, dVolumeSubValue, dVolumeStarter;
	int iKeyRepeatStart, iKeyRepeatCount;
	int iKeyConnectionStart, iKeyConnectionPitch, iKeyConnectionSpeed;
	int iPitchShakeStart, iPitchShakeCount, iVolumeShakeStart, iVolumeShakeCount;
	int Stability, PedalMode, Pedal;
	boolean AutoClose, ForceLoop, Close, EffectAllow;
	Clip InstSec;
	long Position;

	/** Copies every field, so the slot holds the same voice as c. */
	public final void copyFrom(Channel c) {
		ID = c.ID;
		Event = c.Event;
		Key = c.Key;
		BaseKey = c.BaseKey;
		Length = c.Length;
		Pitch = c.Pitch;
		PitchMove = c.PitchMove;
		iPitch = c.iPitch;
		dPitch = c.dPitch;
		diPitch = c.diPitch;
		dPitchChangeValue = c.dPitchChangeValue;
		VolumeL = c.VolumeL;
		VolumeR = c.VolumeR;
		iFirstVolumeL = c.iFirstVolumeL;
		iFirstVolumeR = c.iFirstVolumeR;
		iVolumeL = c.iVolumeL;
		iVolumeR = c.iVolumeR;
		dVolumeL = c.dVolumeL;
		dVolumeR = c.dVolumeR;
		diVolumeL = c.diVolumeL;
		diVolumeR = c.diVolumeR;
		dVolumeSubValue = c.dVolumeSubValue;
		dVolumeStarter = c.dVolumeStarter;
		iKeyRepeatStart = c.iKeyRepeatStart;
		iKeyRepeatCount = c.iKeyRepeatCount;
		iKeyConnectionStart = c.iKeyConnectionStart;
		iKeyConnectionPitch = c.iKeyConnectionPitch;
		iKeyConnectionSpeed = c.iKeyConnectionSpeed;
		iPitchShakeStart = c.iPitchShakeStart;
		iPitchShakeCount = c.iPitchShakeCount;
		iVolumeShakeStart = c.iVolumeShakeStart;
		iVolumeShakeCount = c.iVolumeShakeCount;
		Stability = c.Stability;
		PedalMode = c.PedalMode;
		Pedal = c.Pedal;
		AutoClose = c.AutoClose;
		ForceLoop = c.ForceLoop;
		Close = c.Close;
		EffectAllow = c.EffectAllow;
		InstSec = c.InstSec;
		Position = c.Position;
	}
}
