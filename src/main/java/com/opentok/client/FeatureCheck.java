/*
 * Holds two process-wide boolean switches, both true by default, each read and changed through a
 * static getter and setter.
 */
package com.opentok.client;

public abstract class FeatureCheck {

    private static boolean allowPlaceholderTracks = true;

    public static boolean allowPlaceholderTracks() {
        return allowPlaceholderTracks;
    }

    public static void setAllowPlaceholderTracks(boolean value) {
        allowPlaceholderTracks = value;
    }

    private static boolean launchSession = true;

    public static boolean launchSession() {
        return launchSession;
    }

    public static void setLaunchSession(boolean value) {
        launchSession = value;
    }
}
