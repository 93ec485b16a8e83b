package com.opentok.client;

/** SDK version information. */
public class SDKVersion {
    /** Build revision. */
    public static final String BUILD_REVISION="fd74a9065e47ac34ddc68cbbc47d31a692d5a38f";

    /** Build date. */
    public static final String BUILD_DATE="20140616171716";
}
