/*
 * Stand-in for the OpenTok HTTP API (api.opentok.com), which cannot be had here.
 * It answers what com.opentok.webservices asks for on localhost: session XML,
 * token validation XML and stream XML, with the <error code=...> answers for an
 * unknown session (404) and a token that is not for the session (403).
 * The sessions that exist are given when it starts; it issues their tokens
 * (GET /session/{id}/token) and checks the X-TB-TOKEN-AUTH header against them.
 * It prints what ClientLogger posts to it.
 */
package com.opentok.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String PARTNER_ID = "1127";

    private final HttpServer server;
    private final String mediaHost;
    /** token -> session id, for every token issued */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
    /** what ClientLogger posted: path, then the form fields */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    public ApiServer(int port, String mediaHost, String... sessionIds) throws IOException {
        this.mediaHost = mediaHost;
        for (String sessionId : sessionIds)
            sessions.put(sessionId, System.currentTimeMillis() / 1000);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseURL() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Issues a new token for one of the sessions. */
    public String issueToken(String sessionId) {
        if (!sessions.containsKey(sessionId))
            return null;
        String nonce = UUID.randomUUID().toString();
        // Tokens here carry no signature, only the partner, session and a random nonce. OpenTok
        // tokens also include a sig computed with the partner secret. This server accepts only a
        // token it issued itself.
        String token = "T1==" + Base64.getEncoder().encodeToString(
                ("partner_id=" + PARTNER_ID + "&session_id=" + sessionId + "&nonce=" + nonce)
                .getBytes(StandardCharsets.UTF_8));
        tokens.put(token, sessionId);
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String token = exchange.getRequestHeaders().getFirst("X-TB-TOKEN-AUTH");
        String tokenSession = null == token ? null : tokens.get(token);
        String body;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = logPost(exchange);
        } else if (path.length == 4 && "session".equals(path[1]) && "token".equals(path[3])) {
            body = issueToken(path[2]);
            if (null == body)
                body = error(404, "itemNotFound", "session " + path[2] + " not found");
        } else if (path.length == 3 && "token".equals(path[1]) && "validate".equals(path[2])) {
            body = null == tokenSession ? error(403, "invalidToken", "token not valid")
                    : tokenXml(tokenSession);
        } else if (path.length >= 3 && "session".equals(path[1])) {
            String sessionId = path[2];
            if (!sessions.containsKey(sessionId))
                body = error(404, "itemNotFound", "session " + sessionId + " not found");
            else if (!sessionId.equals(tokenSession))
                body = error(403, "notAuthorized", "token is not for session " + sessionId);
            else if (path.length == 3)
                body = sessionXml(sessionId);
            else if (path.length == 5 && "stream".equals(path[3]))
                body = streamXml(sessionId, path[4]);
            else
                body = error(404, "itemNotFound", "no such resource");
        } else {
            body = error(404, "itemNotFound", "no such resource");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String logPost(HttpExchange exchange) throws IOException {
        String form;
        try (InputStream in = exchange.getRequestBody()) {
            form = URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
        }
        String line = exchange.getRequestURI().getPath() + " " + form;
        posts.add(line);
        System.out.println("ApiServer: " + line);
        return "<ok/>";
    }

    private static String error(int code, String kind, String message) {
        return String.format("<error code=\"%d\"><%s message=\"%s\"/></error>", code, kind, message);
    }

    private String sessionXml(String sessionId) {
        return "<sessions><Session>"
                + "<session_id>" + sessionId + "</session_id>"
                + "<partner_id>" + PARTNER_ID + "</partner_id>"
                + "<create_dt>" + sessions.get(sessionId) + "</create_dt>"
                + "<session_status>active</session_status>"
                + "<media_server_hostname>" + mediaHost + "</media_server_hostname>"
                + "<messaging_server_hostname>localhost</messaging_server_hostname>"
                + "<properties><p2p><preference>disabled</preference></p2p></properties>"
                + "</Session></sessions>";
    }

    private String tokenXml(String sessionId) {
        // The create_time is the moment of validation, not of issue, and every token is reported
        // as a publisher with all permissions, whatever was asked for when it was issued.
        long now = System.currentTimeMillis() / 1000;
        return "<tokens><token>"
                + "<session_id>" + sessionId + "</session_id>"
                + "<partner_id>" + PARTNER_ID + "</partner_id>"
                + "<create_time>" + now + "</create_time>"
                + "<expire_time>" + (now + 86400) + "</expire_time>"
                + "<role>publisher</role>"
                + "<connection_data></connection_data>"
                + "<permissions><subscribe/><publish/><signal/></permissions>"
                + "</token></tokens>";
    }

    private String streamXml(String sessionId, String streamId) {
        return "<Streams><Stream session_id=\"" + sessionId + "\" stream_id=\"" + streamId + "\">"
                + "<Media><Endpoints><Endpoint type=\"rtsp\" URI=\"rtsp://" + mediaHost
                + ":1935/opentok/" + sessionId + "/SimpleVideoConference/userStreams/" + streamId + "\"/>"
                + "</Endpoints></Media></Stream></Streams>";
    }
}
