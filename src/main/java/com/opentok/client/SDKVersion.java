/*
 * Constants identifying the SDK build; the library name and SDK version are taken from the
 * generated BuildConfig.
 */
package com.opentok.client;

import com.opentok.android.v3.BuildConfig;

/** SDK version information. */
public class SDKVersion {
    /** Build revision. */
    final public static String BUILD_REVISION = "837e831f3db51c855e53c79cf790bd1daa20d023";

    /** Build date. */
    final public static String BUILD_DATE = "20130702081206";
    public static final String LIB_NAME = BuildConfig.LIB_NAME;
    public static final String SDK_VERSION = BuildConfig.SDK_VERSION;
}
