package com.opentok.clientevents;

import com.opentok.client.SDKVersion;
import com.opentok.impl.SessionImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientLogger {

    public interface Reportable {
        public String getInstanceId();
        public String getStreamId();
        public String getHostname();
        public long getUptimeMillis();
        public SessionImpl getSessionImpl();
    }

    private static Logger logger = LoggerFactory.getLogger("opentok-clientevents");

    private static final String BASE_URL = "http://hlg.example";

    public static void sendQoS(Map<String, String> reportData) {
        try {
            if (!sendClientPayload(reportData, "/prod/logging/ClientQos")) {
                logger.warn("server rejected client qos");
            } else {
                logger.trace("sent client qos", reportData);
            }
        } catch (IOException e) {
            logger.error("client qos logging failed ", e);
        }
    }

    public static void sendEvent(Map<String, String> reportData) {
        try {
            if (!sendClientPayload(reportData, "/prod/logging/ClientEvent")) {
                logger.warn("server rejected client event");
            } else {
                logger.trace("sent client event", reportData);
            }
        } catch (IOException e) {
            logger.error("client event logging failed", e);
        }
    }

    private static boolean sendClientPayload(Map<String, String> payload, String path)
            throws IOException {
        StringBuffer requestBody = new StringBuffer();
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            requestBody.append(String.format("%s=%s&",
                    URLEncoder.encode(entry.getKey(), "UTF-8"),
                    URLEncoder.encode(entry.getValue(), "UTF-8")));
        }

        URL url = new URL(String.format("%s%s", BASE_URL, path));
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.addRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        httpUrlConnection.addRequestProperty("Accept-Language", "en");
        httpUrlConnection.getOutputStream().write(requestBody.toString().getBytes("UTF-8"));
        httpUrlConnection.connect();

        if (httpUrlConnection.getResponseCode() == 200) {
            return true;
        }
        return false;

    }

    public static Map<String, String> generateQoSReport(Reportable reportable, String widgetType) {
        SessionImpl mySession = reportable.getSessionImpl();
        HashMap<String, String> report = new HashMap<String, String>();
        report.put("widget_type", widgetType);
        report.put("widget_id", reportable.getInstanceId());
        report.put("session_id", mySession.getSessionId());
        report.put("guid", mySession.getDeviceId());
        report.put("partner_id", mySession.getApiKey());
        report.put("connection_id", mySession.getConnectionId());
        report.put("stream_id", reportable.getStreamId());
        report.put("stream_type", "basic");
        report.put("media_server_name", reportable.getHostname());
        report.put("duration", Long.valueOf(reportable.getUptimeMillis()).toString());
        report.put("version", String.format("%s-android", SDKVersion.BUILD_DATE));
        return report;
    }
}
