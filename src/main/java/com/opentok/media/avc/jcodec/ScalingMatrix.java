package com.opentok.media.avc.jcodec;

import org.jcodec.codecs.h264.io.model.ScalingList;

public class ScalingMatrix {
	public ScalingList[] ScalingList4x4;
	public ScalingList[] ScalingList8x8;
}
