/*
 * Builds analytics reports as string maps and POSTs them form-encoded to a logging server. Every
 * builder starts from generateGenericReport, which reads widget, session and stream identifiers
 * from a Reportable. Client event reports add an action and an optional flattened payload, while
 * QoS reports add host, uptime, version and, for publishers or subscribers, averaged media
 * statistics. sendQoS and sendClientEvent post a finished map to their own path under the shared
 * static base URL, logging rather than throwing on rejection or I/O failure.
 */
package com.opentok.clientevents;

import com.opentok.client.DeviceInfo;
import com.opentok.impl.PublisherImpl;
import com.opentok.impl.SessionImpl;
import com.opentok.impl.SubscriberImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to POST message containing analytics data to the HealthLogger server.
 */
public abstract class ClientLogger {

    /**
     * Logging implementation
     */
    private static Logger logger = LoggerFactory.getLogger("opentok-clientlogging");

    /**
     * Base URL for the HealthLogger server
     */
    private static String baseUrl = "https://metrics.example";

    public static String getBaseURL() {
        return baseUrl;
    }

    /**
     * Affects every later post; the value is joined directly to a path starting with a slash, so a
     * trailing slash here would give a double slash in the URL.
     */
    public static void setBaseURL(String baseURL) {
        baseUrl = baseURL;
    }

    /**
     * Post message to the HealthLogger server
     * 
     * @param reportData
     *            Message data to post to the HealthLogger server
     */
    public static void sendQoS(Map<String, String> reportData) {
        try {
            // A non-200 answer is only logged as a warning and an IOException as an error; neither
            // reaches the caller.
            boolean accepted = sendClientPayload(reportData, "/prodtbandroid/logging/ClientQos");

            if (!accepted) {
                logger.warn("server rejected client qos");
            } else {
                logger.trace(String.format("sent client qos %s", reportData.toString()));
            }
        } catch (IOException e) {
            logger.error("client qos logging failed ", e);
        }
    }

    public static void sendClientEvent(Map<String, String> reportData) {
        try {
            // Same handling as sendQoS, with a different server path and log text.
            boolean accepted = sendClientPayload(reportData, "/prodtbandroid/logging/ClientEvent");

            if (!accepted) {
                logger.warn("server rejected client event");
            } else {
                logger.trace(String.format("sent client event : %s", reportData.toString()));
            }
        } catch (IOException e) {
            logger.error("client event logging failed", e);
        }
    }

    /**
     * URL encodes and POSTs message data to the HealthLogger server
     * 
     * @param reportData
     *            Message data to post
     * @param path
     *            Server path where the data will be posted
     * @return True if the POST succeeded, false otherwise
     * @throws IOException
     */
    private static boolean sendClientPayload(Map<String, String> reportData, String path)
            throws IOException {

        // Keys and values are UTF-8 URL-encoded and joined as key=value&, so the body ends with an
        // ampersand; e.g. {a=1, b=x y} gives a=1&b=x+y& in the map's iteration order. An empty map
        // sends an empty body, and keys and values must be non-null for URLEncoder.encode.
        StringBuffer urlVars = new StringBuffer();

        Set<String> keys = reportData.keySet();
        for (String key : keys) {
            urlVars.append(String.format("%s=%s&",
                    URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(reportData.get(key), "UTF-8")));
        }

        URL reportUrl = new URL(String.format("%s%s", baseUrl, path));

        // setDoOutput must precede getOutputStream; reading the response code completes the
        // request, and only exactly 200 counts as accepted, so a 201 or 204 returns false.
        HttpURLConnection httpUrlConnection = (HttpURLConnection) reportUrl.openConnection();
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpUrlConnection.addRequestProperty("Accept-Language", "en");

        OutputStream os = httpUrlConnection.getOutputStream();
        os.write(urlVars.toString().getBytes("UTF-8"));
        httpUrlConnection.connect();

        return 200 == httpUrlConnection.getResponseCode();
    }

    /**
     * Generate report data for a ComponentLoadedReport ClientEvent.
     * 
     * @param reportable
     *            Object implementing behavior for generating client event data
     * @return Key-Value pairs for posting to the HealthLogger server
     */
    public static Map<String, String> generateComponentLoadedReport(Reportable reportable) {
        // Device details go in as extra data, so they end up flattened into payload_type and
        // payload rather than as top-level keys.
        Map<String, String> report = new HashMap<String, String>();
        report.put("appId", DeviceInfo.getApplicationIdentifier());
        report.put("appVersion", DeviceInfo.getApplicationVersion());
        report.put("systemVersion", DeviceInfo.getSystemVersion());
        report.put("systemName", DeviceInfo.getSystemName());
        report.put("deviceModel", DeviceInfo.getDeviceModel());
        report.put("libOpentokVersion", DeviceInfo.getSdkVersion());
        report.put("networkStatus", DeviceInfo.getNetworkStatus());
        report.put("carrierName", DeviceInfo.getCarrierName());

        return generateClientEventReport("ComponentLoaded", reportable, report);
    }

    /**
     * Generate report data for a ComponentUnloaded ClientEvent.
     * 
     * @param reportable
     *            Object implementing behavior for generating client event data
     * @return Key-Value pairs for posting to the HealthLogger server
     */
    public static Map<String, String> generateComponentUnloadedReport(Reportable reportable) {
        // Null extra data leaves payload_type and payload out of the report.
        return generateClientEventReport("ComponentUnloaded", reportable, null);
    }

    /**
     * Generate report data for a QoS messsage.
     * 
     * @param reportable
     *            Object implementing behavior for generating client event data
     * @return Key-Value pairs for posting to the HealthLogger server
     */
    public static Map<String, String> generateQosReport(Reportable reportable) {
        Map<String, String> report = generateGenericReport(reportable);

        report.put("media_server_name", reportable.getMediaHostname());
        report.put("duration", Long.valueOf(reportable.getUptimeMillis()).toString());
        report.put("version", DeviceInfo.getSdkVersion());
        // buildQoSReport fills and returns the same map it is given.
        report = buildQoSReport(report, reportable);

        return report;
    }

    /**
     * Generate report data for a ClientEvent message.
     * 
     * @param eventAction
     *            Event action to report
     * @param reportable
     *            Object implementing behavior for generating client event data
     * @param extraData
     *            Key-Value pairs to be reported
     * @return Key-Value pairs for posting to the HealthLogger server
     */
    public static Map<String, String> generateClientEventReport(String eventAction,
            Reportable reportable,
            Map<String, String> extraData) {
        Map<String, String> report = generateGenericReport(reportable);
        report.put("action", eventAction);
        if (null != extraData) {
            // Keys and values are built in the same loop into two strings, each entry followed by
            // ::, so positions line up; e.g. {x=1, y=2} gives payload_type x::y:: and payload
            // 1::2::. An empty map yields two empty strings.
            StringBuffer payloadKeysBuf = new StringBuffer();
            StringBuffer payloadValsBuf = new StringBuffer();
            Set<String> payloadKeys = extraData.keySet();
            for (String key : payloadKeys) {
                payloadKeysBuf.append(String.format("%s::", key));
                payloadValsBuf.append(String.format("%s::", extraData.get(key)));
            }

            report.put("payload_type", payloadKeysBuf.toString());
            report.put("payload", payloadValsBuf.toString());
        }

        return report;
    }

    private static Map<String, String> generateGenericReport(Reportable reportable) {
        // The Reportable must have a session, because its device, session, key and connection ids
        // are read unconditionally.
        SessionImpl mySession = reportable.getSessionImpl();

        Map<String, String> report = new HashMap<String, String>();

        report.put("widget_type", reportable.getWidgetType());
        report.put("widget_id", reportable.getInstanceId());
        report.put("guid", mySession.getDeviceId());
        report.put("session_id", mySession.getSessionId());
        report.put("partner_id", mySession.getApiKey());
        report.put("connection_id", mySession.getConnectionId());

        // Stream fields appear only when a stream id exists, and stream_type is then always basic.
        if (null != reportable.getStreamId()) {
            report.put("stream_id", reportable.getStreamId());
            report.put("stream_type", "basic");
        }

        return report;
    }

    public static Map<String, String> buildQoSReport(Map<String, String> report,
            Reportable reportable) {
        // The branch is chosen by the widget_type string; if it names Publisher or Subscriber but
        // the object is not the matching class, or names anything else, the map comes back
        // unchanged.
        if ("Publisher".equals(report.get("widget_type"))) {
            if (reportable instanceof PublisherImpl) {
                PublisherImpl publisher = (PublisherImpl) reportable;
                // Bitrate averages are truncated to int by the cast, while fps and dropped-frame
                // values are written without a cast.
                report.put("avg_video_bitrate",
                        String.valueOf((int) publisher.getStatistics().getOutVideoBitsPerSecondEMA()));
                report.put("avg_fps", String.valueOf(publisher.getStatistics().getVideoFpsEMA()));
                report.put("num_dropped_video_frames",
                        String.valueOf(publisher.getStatistics().getVideoDroppedFpsEMA()));
                report.put("frame_width",
                        String.valueOf(publisher.getStatistics().getVideoResolutionWidth()));
                report.put("frame_height",
                        String.valueOf(publisher.getStatistics().getVideoResolutionHeight()));
                report.put("avg_audio_bitrate",
                        String.valueOf((int) publisher.getStatistics().getOutAudioBitsPerSecondEMA()));
            }
        } else if ("Subscriber".equals(report.get("widget_type"))) {
            if (reportable instanceof SubscriberImpl) {
                SubscriberImpl subscriber = (SubscriberImpl) reportable;
                // Subscriber reports use incoming bitrates and rendered fps under the same keys as
                // the publisher branch.
                report.put("avg_video_bitrate",
                        String.valueOf((int) subscriber.getStatistics()
                                .getInBitsPerSecondEMA()));
                report.put("avg_fps", String.valueOf(subscriber.getStatistics()
                        .getVideoRenderedFpsEMA()));
                report.put("num_dropped_video_frames",
                        String.valueOf(subscriber.getStatistics().getVideoDroppedFpsEMA()));
                report.put("frame_width",
                        String.valueOf(subscriber.getStatistics().getVideoResolutionWidth()));
                report.put("frame_height",
                        String.valueOf(subscriber.getStatistics().getVideoResolutionHeight()));
                report.put("avg_audio_bitrate", String.valueOf((int) subscriber.getStatistics()
                            .getInAudioBitsPerSecondEMA()));
            }
        }

        return report;
    }

    /**
     * getWidgetType decides which branch buildQoSReport takes, and a null getStreamId leaves the
     * stream fields out of every report.
     */
    public interface Reportable {

        public abstract SessionImpl getSessionImpl();

        public abstract String getInstanceId();

        public abstract String getStreamId();

        public abstract String getMediaHostname();

        public abstract long getUptimeMillis();

        public abstract String getWidgetType();
    }
}
