package com.galtavik.rumor.client.messagetypes;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Legacy message (type 2) about a key; the client ignores it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyMessage {
}
