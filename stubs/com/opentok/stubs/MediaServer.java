/*
 * Stand-in for the OpenTok media server (RTSP on TCP 1935), which cannot be had here.
 * A publisher's OPTIONS/ANNOUNCE/SETUP/RECORD and a subscriber's OPTIONS/DESCRIBE/SETUP/PLAY
 * of rtsp://host:1935/opentok/{session}/SimpleVideoConference/userStreams/{stream},
 * RTP and RTCP interleaved on the RTSP connection ("$", channel, length, data); the
 * publisher's RTP is relayed to every subscriber that plays the same resource.
 */
package com.opentok.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts RTSP connections on the loopback address only, one daemon thread each, and keeps every
 * announced resource in memory for the life of the process. Interleaved packets are forwarded only
 * when they come from a publisher and only to players that set up the matching track; packets a
 * subscriber sends are read and then dropped.
 */
public class MediaServer {
    public static final int DEFAULT_PORT = 1935;
    private static final Pattern TRACK = Pattern.compile("/trackid=(\\d+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTERLEAVED = Pattern.compile("interleaved=(\\d+)");

    /** What a publisher announced for a resource: its SDP, split in session part and media parts. */
    private static class Announcement {
        String sessionPart;
        List<String> mediaParts = new ArrayList<String>();
        /** publisher's interleaved channel -> track number (from 1) */
        Map<Integer, Integer> channelTracks = new HashMap<Integer, Integer>();
        Set<Connection> players = new CopyOnWriteArraySet<Connection>();
    }

    private final ServerSocket serverSocket;
    private final Map<String, Announcement> resources = new ConcurrentHashMap<String, Announcement>();
    private volatile boolean running = true;

    public MediaServer(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(new Connection(socket), "media-server-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (running)
                        e.printStackTrace();
                }
            }
        }, "media-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        running = false;
        serverSocket.close();
    }

    private class Connection implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private final String sessionId = UUID.randomUUID().toString().substring(0, 8);
        private String resource;
        private boolean publisher;
        /** subscriber: track number -> own interleaved channel */
        private final Map<Integer, Integer> trackChannels = new ConcurrentHashMap<Integer, Integer>();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (running) {
                    int first = in.read();
                    if (first < 0)
                        break;
                    if (first == '$') {
                        int channel = in.readUnsignedByte();
                        byte[] data = new byte[in.readUnsignedShort()];
                        in.readFully(data);
                        if (publisher)
                            relay(channel, data);
                    } else {
                        request((char) first + readLine(in), in);
                    }
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                if (null != resource) {
                    Announcement a = resources.get(resource);
                    if (null != a) {
                        a.players.remove(this);
                        if (publisher)
                            resources.remove(resource, a);
                    }
                }
            }
        }

        private void request(String requestLine, DataInputStream in) throws IOException {
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(body);

            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String url = parts.length > 1 ? parts[1] : "";
            String path = url.replaceFirst("^rtsp://[^/]*/", "");
            Matcher track = TRACK.matcher(path);
            String base = track.find() ? path.substring(0, track.start()) : path;

            Map<String, String> reply = new LinkedHashMap<String, String>();
            reply.put("CSeq", headers.getOrDefault("cseq", "0"));
            String status = "200 OK";
            String replyBody = null;
            switch (method) {
            case "OPTIONS":
                reply.put("Public", "DESCRIBE, ANNOUNCE, SETUP, PLAY, RECORD, TEARDOWN, OPTIONS");
                break;
            case "ANNOUNCE":
                resource = base;
                publisher = true;
                resources.put(base, announcement(new String(body, StandardCharsets.UTF_8)));
                reply.put("Session", sessionId);
                break;
            case "DESCRIBE":
                resource = base;
                replyBody = describe(resources.get(base));
                reply.put("Content-Type", "application/sdp");
                reply.put("Content-Base", url + "/");
                reply.put("Session", sessionId);
                break;
            case "SETUP":
                Announcement a = resources.get(base);
                Matcher channel = INTERLEAVED.matcher(headers.getOrDefault("transport", ""));
                if (null == a || !track.find(0) || !channel.find()) {
                    status = "454 Session Not Found";
                    break;
                }
                int trackNumber = Integer.parseInt(track.group(1));
                int interleaved = Integer.parseInt(channel.group(1));
                if (publisher)
                    a.channelTracks.put(interleaved, trackNumber);
                else
                    trackChannels.put(trackNumber, interleaved);
                reply.put("Transport", headers.get("transport"));
                reply.put("Session", sessionId);
                break;
            case "PLAY":
                Announcement played = resources.get(base);
                if (null == played) {
                    status = "454 Session Not Found";
                    break;
                }
                reply.put("Session", sessionId);
                reply.put("Range", "npt=0.000-");
                played.players.add(this);
                break;
            case "RECORD":
            // TEARDOWN only answers 200 here and does not stop delivery, unlike the RFC 2326
            // TEARDOWN, which ends the stream for that URL. A player stays in the relay set until
            // its own connection closes.
            case "TEARDOWN":
                reply.put("Session", sessionId);
                break;
            default:
                status = "501 Not Implemented";
            }
            byte[] bytes = null == replyBody ? new byte[0] : replyBody.getBytes(StandardCharsets.UTF_8);
            StringBuilder response = new StringBuilder("RTSP/1.0 ").append(status).append("\r\n");
            for (Map.Entry<String, String> header : reply.entrySet())
                response.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            if (bytes.length > 0)
                response.append("Content-Length: ").append(bytes.length).append("\r\n");
            response.append("\r\n");
            byte[] head = response.toString().getBytes(StandardCharsets.UTF_8);
            byte[] whole = Arrays.copyOf(head, head.length + bytes.length);
            System.arraycopy(bytes, 0, whole, head.length, bytes.length);
            synchronized (out) {
                out.write(whole);
                out.flush();
            }
        }

        /** Sends one packet of the publisher's channel on to everyone playing the resource. */
        private void relay(int channel, byte[] data) {
            Announcement a = resources.get(resource);
            if (null == a)
                return;
            Integer trackNumber = a.channelTracks.get(channel & ~1);
            if (null == trackNumber)
                return;
            for (Connection player : a.players) {
                Integer playerChannel = player.trackChannels.get(trackNumber);
                if (null != playerChannel)
                    player.send(playerChannel + (channel & 1), data);
            }
        }

        private void send(int channel, byte[] data) {
            try {
                byte[] frame = new byte[4 + data.length];
                frame[0] = '$';
                frame[1] = (byte) channel;
                frame[2] = (byte) (data.length >> 8);
                frame[3] = (byte) data.length;
                System.arraycopy(data, 0, frame, 4, data.length);
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                // the player has gone; its own reader ends it
            }
        }
    }

    private static Announcement announcement(String sdp) {
        Announcement a = new Announcement();
        StringBuilder part = new StringBuilder();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                store(a, part.toString());
                part.setLength(0);
            }
            if (!line.isEmpty() && !line.startsWith("a=control:"))
                part.append(line).append("\r\n");
        }
        store(a, part.toString());
        return a;
    }

    private static void store(Announcement a, String part) {
        if (null == a.sessionPart)
            a.sessionPart = part;
        else
            a.mediaParts.add(part);
    }

    /** The SDP a subscriber gets: what was announced, each media numbered as trackID=N; none yet if nothing was. */
    private static String describe(Announcement a) {
        if (null == a)
            return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=opentok\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n";
        StringBuilder sdp = new StringBuilder(a.sessionPart);
        for (int i = 0; i < a.mediaParts.size(); i++)
            sdp.append(a.mediaParts.get(i)).append("a=control:trackID=").append(i + 1).append("\r\n");
        return sdp.toString();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }
}
