/*
 * Sets up a connected pair of local sockets and points a MediaRecorder's output at the writing
 * end, recording 320x240 H.264 video at 15 frames per second from the given camera. Construction
 * starts recording at once. stop finishes and releases the recorder and locks the camera again,
 * and restart closes all three sockets and repeats the setup under a new socket name. Callers read
 * the recording through getReaderSocket, which after a restart returns the new socket.
 */
package com.opentok.capture;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the camera with the MediaRecorder, as an MPEG-4 stream of H.264 video, into a local
 * socket. AvcStreamParser reads the stream from the socket's reading end.
 */
public class VideoCaptureManager {
    private static Logger logger = LoggerFactory.getLogger("opentok-video-capture");

    private Camera camera;
    private MediaRecorder mediaRecorder;
    private LocalServerSocket serverSocket;
    private LocalSocket readerSocket;
    private LocalSocket writerSocket;

    public VideoCaptureManager(Camera camera) throws IOException {
        this.camera = camera;
        start();
    }

    private void start() throws IOException {
        // The nanoTime suffix gives each start its own socket name, so separate instances and
        // restarts do not share one.
        String socketName = "opentok-video-capture-" + System.nanoTime();
        serverSocket = new LocalServerSocket(socketName);
        readerSocket = new LocalSocket();
        readerSocket.connect(new LocalSocketAddress(socketName));
        // readerSocket must connect first, because accept waits for a client; the accepted socket
        // is the end the recorder writes into.
        writerSocket = serverSocket.accept();

        // unlock hands the camera to MediaRecorder; the failure path and stop both lock it again.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setCamera(camera);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(320, 240);
            mediaRecorder.setVideoFrameRate(15);
            mediaRecorder.setOutputFile(writerSocket.getFileDescriptor());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            camera.lock();
            writerSocket.close();
            readerSocket.close();
            serverSocket.close();
            throw e;
        }
    }

    public LocalSocket getReaderSocket() {
        return readerSocket;
    }

    /** Stops the recording: the recorder finishes the stream (its moov box) into the socket. */
    public void stop() {
        mediaRecorder.stop();
        mediaRecorder.release();
        camera.lock();
    }

    /** Starts a new recording into a new socket. */
    public void restart() {
        try {
            writerSocket.close();
            readerSocket.close();
            serverSocket.close();
            // If start fails, the error is only logged and the old sockets are already closed.
            start();
        } catch (IOException e) {
            logger.warn("cannot restart the video capture", e);
        }
    }
}
