package com.opentok.client;

import android.support.annotation.Keep;

import com.opentok.android.v3.BuildConfig;

@Keep
public class SDKVersion {
    public static final String LIB_NAME = BuildConfig.LIB_NAME;
    public static final String BUILD_REVISION = BuildConfig.BUILD_REVISION;
    public static final String BUILD_DATE = BuildConfig.BUILD_DATE;
    public static final String SDK_VERSION = BuildConfig.SDK_VERSION;
}
