package com.opentok.media.avc.jcodec;

public class ScalingMatrix {
	public ScalingList[] ScalingList4x4;
	public ScalingList[] ScalingList8x8;
}
