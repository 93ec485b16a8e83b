package com.opentok.media.h264dec;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
