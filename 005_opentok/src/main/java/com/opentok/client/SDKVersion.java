package com.opentok.client;

public class SDKVersion {
    
    public static final String BUILD_DATE = "20121015113421";
}
