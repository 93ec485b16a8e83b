package com.galtavik.rumor.client.messagetypes;

/**
 * Legacy remote event message; the client ignores it.
 */
public class RemoteEvent {
}
