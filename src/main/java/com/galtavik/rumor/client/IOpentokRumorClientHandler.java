package com.galtavik.rumor.client;

import java.util.Map;

/**
 * Callbacks for session-level events: connect responses, session state, connections, streams,
 * forced disconnects and unpublishes, signals and JSEP messages.
 */
public interface IOpentokRumorClientHandler {
    /**
     * Handler for when rumor client has connected
     */
    public void onClientConnected();

    /**
     * Handler for when rumor client has disconnected
     */
    public void onClientDisconnected();

    /**
     * Handler for when rumor client has failed
     */
    public void onClientFailed();

    /**
     * Handler for when rumor client has received a response from the session
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param errorMessage
     *            a {@link String} object containing an error message if
     *            connection failed
     * @param success
     *            a {@link Boolean} object indicating success or failure of the
     *            connection
     * @param statusCode
     *            an int indicating the status code of the response
     */
    public void opentokClientReceivedSessionConnectResponse(
            String sessionId, String errorMessage, Boolean success, int statusCode);

    /**
     * Handler for when rumor client has received the session state
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param reason
     *            a {@link String} object containing a reason message for the
     *            session state update
     * @param sessionState
     *            a {@link SessionState} object containing the session state
     */
    public void opentokClientReceivedSessionState(String sessionId,
            String reason, SessionState sessionState);

    /**
     * Handler for when rumor client has received notice of a new connection
     * joining the session
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param connection
     *            an {@link Object} containing the connection information
     */
    public void opentokClientReceivedConnectionCreated(String sessionId,
            Object connection);

    /**
     * Handler for when rumor client has received notice of a connection leaving
     * the session
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param connection
     *            an {@link Object} containing the connection information
     */
    public void opentokClientReceivedConnectionDestroyed(String sessionId,
            Object connection);

    /**
     * Handler for when rumor client has received notice of connectionCount
     * update
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param connectionCount
     *            an int representing number of clients connected to the
     *            session
     */
    public void opentokClientReceivedConnectionCountUpdate(String sessionId,
            int connectionCount);

    /**
     * Handler for when rumor client has received notice of new stream added to
     * the session
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param stream
     *            a {@link StreamDescription} object containing the stream
     *            information
     */
    public void opentokClientReceivedStreamCreated(String sessionId,
            StreamDescription stream);

    /**
     * Handler for when rumor client has received notice of a stream being
     * removed from the session
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param stream
     *            a {@link StreamDescription} object containing the stream
     *            information
     */
    public void opentokClientReceivedStreamDestroyed(String sessionId,
            StreamDescription stream);

    /**
     * Handler for when rumor client has received notice to disconnect
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     */
    public void opentokClientReceivedForceDisconnect(String sessionId);

    /**
     * Handler for when rumor client has received notice that a publisher has
     * been forced to unpublish
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param streamId
     *            a {@link String} object representing the stream id
     */
    public void opentokClientReceivedForceUnpublish(String sessionId,
            String streamId);

    /**
     * Handler for when receiving a signal message
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param fromConnectionId
     *            a {@link String[]} object representing the connection ids
     * @param signal
     *            a {@link Map<String, Object>} object containing the signal
     *            message
     */
    public void opentokClientReceivedSignalMessage(String sessionId,
            String[] fromConnectionId, Map<String, Object> signal);

    /**
     * Handler for when receiving a JSEP offer message
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param fromClientId
     *            a {@link String[]} object representing the connection ids
     * @param offerSDP
     *            a {@link Map<String, Object>} containing the JSEP offer SDP
     */
    public void opentokClientReceivedJSEPOfferMessage(String sessionId,
            String[] fromClientId, Map<String, Object> offerSDP);

    /**
     * Handler for when receiving a JSEP answer message
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param fromClientId
     *            a {@link String[]} object representing the connection ids
     * @param answerSDP
     *            a {@link Map<String, Object>} containing the JSEP answer SDP
     */
    public void opentokClientReceivedJSEPAnswerMessage(String sessionId,
            String[] fromClientId, Map<String, Object> answerSDP);

    /**
     * Handler for when receiving a JSEP PR Answer message
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param fromClientId
     *            a {@link String[]} object representing the connection ids
     * @param prAnswerSDP
     *            a {@link Map<String, Object>} containing the JSEP PR Answer SDP
     */
    public void opentokClientReceivedJSEPPRAnswerMessage(String sessionId,
            String[] fromClientId, Map<String, Object> prAnswerSDP);

    /**
     * Handler for when receiving a JSEP Candidate message
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param fromClientId
     *            a {@link String[]} object representing the connection ids
     * @param candidateSDP
     *            a {@link Map<String, Object>} containing the JSEP Candidate SDP
     */
    public void opentokClientReceivedJSEPCandidateMessage(String sessionId,
            String[] fromClientId, Map<String, Object> candidateSDP);

    /**
     * Handler for when receiving a JSEP Subscribe message
     *
     * @param sessionId
     *            a {@link String} object representing the session id
     * @param fromClientId
     *            a {@link String[]} object representing the connection ids
     * @param subscribeSDP
     *            a {@link Map<String, Object>} containing the JSEP SDP for a
     *            Subscriber
     */
    public void opentokClientReceivedJSEPSubscribeMessage(String sessionId,
            String[] fromClientId, Map<String, Object> subscribeSDP);
}
