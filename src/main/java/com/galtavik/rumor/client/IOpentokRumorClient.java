package com.galtavik.rumor.client;

import java.util.Map;

/**
 * Opentok Rumor Client Interface
 */
public interface IOpentokRumorClient {
	
    /**
     * A plain holder with public fields and no validation. OpentokRumorClient.connectToSession
     * reads it as follows. connectionId is used as the first address subscribed to, and as
     * uniqueId, GUID, widgetId and connectionId in the credentials. sessionId is the second
     * address subscribed to and also builds the app path and tcUrl. apiKey goes into the
     * permissions and becomes partnerId in the credentials. The token is put only in the connect
     * params. connectionData is copied into the permissions, the connect params and the
     * credentials. supportsWebRTC is always sent in the credentials. p2pEnabled only adds
     * usingRTMFP to the connect params when it is true. Unset String fields are passed into the
     * maps as null.
     */
    public static class SessionParameters {
        /**
         * Session id
         */
        public String sessionId;

        /**
         * Connection id
         */
        public String connectionId;

        /**
         * Apikey
         */
        public String apiKey;

        /**
         * Token that will be associated with this client connected on this
         * session
         */
        public String token;

        /**
         * Connection data
         */
        public String connectionData;

        /**
         * Determine if WebRTC is supported
         */
        public boolean supportsWebRTC;

        /**
         * Determine if P2P is enabled
         */
        public boolean p2pEnabled;
    }

    /**
     * Establishes a connection to Rumor server
     */
    public abstract void connectRumorClient() throws InterruptedException;

    /**
     * Connects to the Rumor Session
     *
     * @param parameters
     */
    public abstract void connectToSession(SessionParameters parameters);

    /**
     * Disconnects client from the Rumor Session
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     */
    public abstract void disconnectFromSession(String sessionId);

    /**
     * Requests the current session state from rumor
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param connectionId
     *            a {@link String} object representing the connection id
     * @param includeConnectionData
     *            a {@link Boolean} object indicating whether to include
     *            connection data
     */
    public abstract void getSessionState(String sessionId, String connectionId,
            Boolean includeConnectionData);

    /**
     * Creates a stream on Rumor
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param connectionId
     *            a {@link String} object representing the connection id
     * @param streamId
     *            a {@link String} object representing the stream id
     * @param streamAttributes
     *            a {@link Map<String, Object>} object representing the stream
     *            attributes
     */
    public abstract void createStream(String sessionId, String connectionId,
            String streamId, Map<String, Object> streamAttributes);

    /**
     * Destroys stream on Rumor
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param connectionId
     *            a {@link String} object representing the connection id
     * @param streamId
     *            a {@link String} object representing the stream id
     */
    public abstract void destroyStream(String sessionId, String connectionId,
            String streamId);

    /**
     * Modifies stream property via rumor
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param connectionId
     *            a {@link String} object representing the connection id
     * @param streamId
     *            a {@link String} object representing the stream id
     * @param propertyName
     *            a {@link String} object representing the property that will be
     *            modified
     * @param data
     *            a {@link Map<String, Object>} object representing the data for
     *            the property
     */
    public abstract void modifyStreamProperty(String sessionId,
            String connectionId, String streamId, String propertyName,
            Map<String, Object> data);

    /**
     * Sends signal to clients connected to the session
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param toConnectionIds
     *            a {@link String[]} object representing the connection ids
     * @param data
     *            a {@link Map<String, Object>} object representing the signal
     *            data
     */
    public abstract void sendSignalMessage(String sessionId,
            String[] toConnectionIds, Map<String, Object> data);

    /**
     * Forcefully disconnects the connection from the session
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param connectionId
     *            a {@link String} object representing the connection id
     * @param reason
     *            a {@link String} object indicating the reason for force
     *            disconnecting this client
     */
    public abstract void forceDisconnect(String sessionId,
            String connectionId, String reason);

    /**
     * Forcefully unpublishes the publisher's stream
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param publisherId
     *            a {@link String} object representing the publisher id
     * @param streamId
     *            a {@link String} object representing the stream id
     */
    public abstract void forceUnpublish(String sessionId,
            String publisherId, String streamId);

}
