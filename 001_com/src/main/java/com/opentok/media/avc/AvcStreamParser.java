package com.opentok.media.avc;

import com.opentok.capture.VideoCaptureManager;
import com.opentok.io.ReadHandler;
import com.opentok.media.EncodedFrameListener;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvcStreamParser implements ReadHandler {

	private static Logger logger = LoggerFactory.getLogger("opentok-avc-parser");

	private InputStream inputStream;
	private ReadableByteChannel channel;
	private byte[] sps, pps;
	private EncodedFrameListener frameListener;
	private ByteBuffer readBuffer;
	private ReadWorker readWorker;
	private ExecutorService readWorkerExecutor;
	private VideoCaptureManager captureManager;
	private ParameterSetsListener parameterSetsListener;

	private class ReadWorker implements Runnable {

		@Override
		public void run() {
			while (channel.isOpen() && !Thread.currentThread().isInterrupted()) {
				try {
					if (readBuffer.remaining() == 0) {
						expandReadBuffer();
					}
					int bytesRead = inputStream.read(readBuffer.array(), readBuffer.arrayOffset() + readBuffer.position(), readBuffer.remaining());
					if (bytesRead > 0) {
						readBuffer.position(readBuffer.position() + bytesRead);
						readDone(channel, readBuffer);
					} else if (-1 == bytesRead){
						channel.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public AvcStreamParser(VideoCaptureManager captureManager) throws IOException {
		this.inputStream = captureManager.getReaderSocket().getInputStream();
		this.channel = Channels.newChannel(this.inputStream);
		this.captureManager = captureManager;
		this.readBuffer = ByteBuffer.allocate(4096);


		this.readWorker = new ReadWorker();
		this.readWorkerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setName("opentok-avc-channel-parser");
				return thread;
			}
		});

		this.readWorkerExecutor.execute(this.readWorker);
	}

	public interface ParameterSetsListener {
		public void avcParametersSetsEstablished(byte[] sps, byte[] pps);
	}

	@Override
	public void finalize() {
		close();
	}

	public void close() {
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.readWorkerExecutor.shutdownNow();
	}

	public byte[] getPps() {
		return pps;
	}

	public byte[] getSps() {
		return sps;
	}

	public MediaDescription getMediaDescription() {
		return null;
	}

	public EncodedFrameListener getFrameListener() {
		return frameListener;
	}

	public void setFrameListener(EncodedFrameListener frameListener) {
		this.frameListener = frameListener;
	}

	public ParameterSetsListener getParameterSetsListener() {
		return parameterSetsListener;
	}

	public void setParameterSetsListener(
			ParameterSetsListener parameterSetsListener) {
		this.parameterSetsListener = parameterSetsListener;
	}
	
	private int intermediateByteCounter = 0;
	private boolean hasMdat = false;
	private boolean needMoreData = false;

	@Override
	public void readDone(Channel readChannel, ByteBuffer buffer) {
		
		int bytesRead = buffer.position();
		
		intermediateByteCounter += bytesRead;
		
		if (bytesRead <= 4) return;
		
		buffer.flip();
		
		// Parameter sets are still unknown: stop the recorder and scan the rest of the stream for the stsd box
		if (hasMdat && (intermediateByteCounter > 512) && (pps == null) ) {

			logger.trace("Stop captureManager");
			captureManager.stop();
			
			intermediateByteCounter = 0;
			
			logger.trace("Draining inputStream");
			int drained = 0;
			try {
				int b;
				byte[] lengthBuf = new byte[3];
				int drainedInt = 0;
				while (inputStream.available() > 4) {
					b = inputStream.read();
					if (b == 's') {
						int bytesReadForWord = inputStream.read(lengthBuf);
						if (lengthBuf[0] == 't' && lengthBuf[1] == 's' && lengthBuf[2] == 'd') {
							logger.trace(String.format("stsd len=%x\n", drainedInt));
							
							//read stsd box
							byte[] stsdBox = new byte[drainedInt - 8];
							inputStream.read(stsdBox);
							parseStsdBox(stsdBox);
						}
						
						// Count the bytes read after the 's'.
						drained += bytesReadForWord;
					} else {
						drainedInt = (drainedInt << 8) | ((int) b & 0xff);
					}
					drained++;
				}
				logger.trace(String.format("drained %d bytes\n", drained));				
			} catch (IOException e) {
				e.printStackTrace();
			}

			logger.trace("restarting mediaRecorder");
			captureManager.restart();

			try {
				inputStream = captureManager.getReaderSocket().getInputStream();
			} catch (IOException e) {

				e.printStackTrace();
				inputStream = null;
			}
			hasMdat = false;
			logger.trace("mediaRecorder restarted");
			buffer.clear();
			return;
		}

		
		while (!hasMdat && buffer.remaining() >= 4) {
			final int intScan = buffer.getInt();
			// 'mdat'
			if (intScan == 0x6D646174) {
				logger.trace("found mdat");
				hasMdat = true;

				printProximateBytes(buffer.array(), buffer.position() - 4, 32);
				
				buffer.mark();
				// skip '????' placeholder words
				while (buffer.remaining() >= 4 && buffer.getInt() == 0x3F3F3F3F) {
					logger.trace("seeking through invalid box length");
					buffer.mark();
				}
				buffer.reset();
			}
		}
		
		if (hasMdat && sps != null && pps != null && buffer.remaining() >= 4) {
		
			buffer.mark();
	
			
			
			int nalLength = buffer.getInt();
			// check if we've perhaps truncated?
			while (buffer.remaining() >= nalLength) {
				
				byte[] framebuf = buffer.array();
				int framebufsize = buffer.position() - 4;
				
				if (frameListener != null) {
					frameListener.frameReceived(framebuf, framebufsize, nalLength + 4);
				}
				buffer.position(framebufsize + nalLength + 4);
				
				if (buffer.remaining() <= 4) {
					break;
				}
				buffer.mark();

				nalLength = buffer.getInt();
			}
			
			if (buffer.remaining() > 0) {
				buffer.reset();
				needMoreData = true;
			}
				
		}
		
		if (needMoreData) {
			logger.trace(String.format("FEAR THE COMPACTOR! readBuffer.remaining=%d\n", buffer.remaining()));
			buffer.compact();
			
			needMoreData = false;
		} else {
			buffer.clear();
		}
	}
	
	private void expandReadBuffer() {
		ByteBuffer oldBuffer = readBuffer;
		readBuffer = ByteBuffer.allocate(oldBuffer.capacity() * 2);
		
		oldBuffer.flip();
		readBuffer.put(oldBuffer);
		logger.trace(String.format("Expand readBuffer capacity to %d bytes\n", readBuffer.capacity()));
	}
	
	private void printProximateBytes(byte[] frameData, int i, int radius) {
		radius = radius / 2;
		
		int startingIndex = (-1 * radius) + i;
		startingIndex = Math.max(0, startingIndex);
		
		String debugVal = "";
		for (int j = startingIndex; j < frameData.length && j < (i + radius); j++) {
			if (j == i) {
				debugVal += "i";
			}
			debugVal += String.format("%x ", frameData[j]);
		}
		logger.trace(debugVal);

	}
	
	private boolean parseStsdBox(byte[] stsdBox) {
		
		ByteBuffer stsdBuffer = ByteBuffer.wrap(stsdBox);

		try {
			if (!seekToAvcC(stsdBuffer)) {
				return false;
			}
			
			int pos = stsdBuffer.position();
			stsdBuffer.position(pos + 7);
			int spsLength = 0xFF & stsdBuffer.get();
			
			sps = new byte[spsLength];
			stsdBuffer.get(sps, 0, spsLength);
			
			pos = stsdBuffer.position();
			stsdBuffer.position(pos + 2);
			int ppsLength = 0xFF & stsdBuffer.get();
			
			pps = new byte[ppsLength];
			stsdBuffer.get(pps, 0, ppsLength);
			
			if (this.parameterSetsListener != null) {
				parameterSetsListener.avcParametersSetsEstablished(sps, pps);
			}
			
			return true;

		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean seekToAvcC(ByteBuffer buffer) {
		while (buffer.remaining() > 4) {
			if (buffer.get() == 'a' &&
					buffer.get() == 'v' &&
					buffer.get() == 'c' &&
					buffer.get() == 'C') {
				return true;
			}
		}

		return false;
	}
}
