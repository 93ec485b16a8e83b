package com.opentok.media.jnispeex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
