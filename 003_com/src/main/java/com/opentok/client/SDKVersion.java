package com.opentok.client;

public class SDKVersion {
    final public static String BUILD_REVISION = "837e831f3db51c855e53c79cf790bd1daa20d023";
    final public static String BUILD_DATE = "20130702081206";
}
