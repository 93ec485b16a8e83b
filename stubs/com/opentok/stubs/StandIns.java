/*
 * Starts every stand-in of stubs/ on this machine: the OpenTok HTTP API (ApiServer),
 * the Rumor messaging server (RumorServer) and the RTSP media server (MediaServer).
 * Arguments: the session ids that exist (default: one session). It prints the API's
 * base URL and a token for each session, then runs until it is stopped.
 */
package com.opentok.stubs;

public class StandIns {
    public static final String DEFAULT_SESSION = "1_MX4xMTI3fn5zdGFuZC1pbnN-";

    public static void main(String[] args) throws Exception {
        String[] sessions = args.length > 0 ? args : new String[] { DEFAULT_SESSION };
        ApiServer api = new ApiServer(ApiServer.DEFAULT_PORT, "localhost", sessions);
        api.start();
        System.out.println("ApiServer: " + api.getBaseURL());
        for (String session : sessions)
            System.out.println("session " + session + " token " + api.issueToken(session));
        new RumorServer(RumorServer.DEFAULT_PORT).start();
        System.out.println("RumorServer: localhost:" + RumorServer.DEFAULT_PORT);
        new MediaServer(MediaServer.DEFAULT_PORT).start();
        System.out.println("MediaServer: rtsp://localhost:" + MediaServer.DEFAULT_PORT);
        Thread.currentThread().join();
    }
}
