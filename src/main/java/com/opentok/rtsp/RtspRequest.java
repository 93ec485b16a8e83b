/*
 * Holds an RTSP request's method, URL, headers and optional body, and writes them out in RTSP/1.0
 * text form. toString builds the request line, then each header in the order it was first set,
 * then a Content-Length header when there is a body, then the blank line. toByteBuffer encodes
 * that text as UTF-8 and appends the raw body bytes after it.
 */
package com.opentok.rtsp;

import com.opentok.io.ByteBufferPool;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RTSP/1.0 request: method, URL (its context), headers and body.
 */
public class RtspRequest {
    private String method;
    private String context;
    /**
     * Setting a name again replaces its value but keeps its first position; names differing only
     * in case are kept as separate headers.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private byte[] body;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Matches the name in any case and returns the first match in insertion order, or null.
     */
    public String getCSeq() {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("CSeq".equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * The request as it goes on the wire, in a buffer of the pool, ready to be written.
     */
    public ByteBuffer toByteBuffer() {
        byte[] bytes = toString().getBytes(Charset.forName("UTF-8"));
        int length = bytes.length + (null == body ? 0 : body.length);
        ByteBuffer buffer = ByteBufferPool.borrowBuffer();
        // A request longer than the pooled buffer gets a new buffer of exactly its length instead.
        if (buffer.capacity() < length) {
            buffer = ByteBuffer.allocate(length);
        }
        buffer.put(bytes);
        if (null != body) {
            buffer.put(body);
        }
        // Sets the limit to the bytes written and the position to 0, so the caller writes the
        // buffer from its start.
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString() {
        StringBuilder request = new StringBuilder();
        request.append(method).append(' ').append(context).append(" RTSP/1.0\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // This is the only place Content-Length is added, so one also set through setHeader would
        // appear twice.
        if (null != body) {
            request.append("Content-Length: ").append(body.length).append("\r\n");
        }
        return request.append("\r\n").toString();
    }
}
