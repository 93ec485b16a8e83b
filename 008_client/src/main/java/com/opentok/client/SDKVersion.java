package com.opentok.client;

public class SDKVersion {
  public static final String BUILD_REVISION = "885d2fd88b3c58ca1ce186bed941fc0e1e7652d4";
  public static final String BUILD_DATE = "20150305005438";
}
