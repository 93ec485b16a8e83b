/*
 * Reads a byte stream from the capture manager's reader socket on one background thread and cuts
 * it into length-prefixed NAL units for the frame listener. Each read appends to readBuffer, which
 * is shared by ReadWorker and onReadDone; onReadDone must hand it back in write mode through
 * compact or clear. Incoming data is first scanned for the mdat marker, and only after that do
 * 4-byte big-endian lengths frame the units. The SPS and PPS come from the avcC record inside an
 * stsd box. If they are still missing once mdat has been seen, capture is stopped and the stream
 * is drained to find stsd, then capture is restarted.
 */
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

	/**
	 * Stays null until parseStsdBox fills it; frames are delivered only once sps and pps are both
	 * set.
	 */
	private byte[] sps;
	private byte[] pps;
	private EncodedFrameListener frameListener;
	
	public interface ParameterSetsListener {
		/**
		 * Invoked once the SPS and PPS have been parsed from the stream.
		 * 
		 */
		public abstract void avcParametersSetsEstablished(byte[] sps, byte[] pps);
	}
	
	/**
	 * Kept in write mode between reads, so its position is the count of unconsumed bytes; it grows
	 * by doubling and never shrinks.
	 */
	private ByteBuffer readBuffer;
	private ParameterSetsListener parameterSetsListener;
	
	private ReadWorker readWorker;
	private ExecutorService readWorkerExecutor;
	private VideoCaptureManager captureManager;
	
	private class ReadWorker implements Runnable {

		@Override
		public void run() {

			// Ends when end of stream closes the channel or when shutdownNow in close interrupts
			// this thread.
			while (channel.isOpen() && !Thread.currentThread().isInterrupted()) {
				try {

					int bytesRead = 0;
					// Doubling a full buffer lets a unit larger than the current capacity build up
					// across reads.
					if(readBuffer.remaining() == 0) {
						expandReadBuffer();
					}
					// Reads straight into the backing array after the bytes already held, without
					// going through the channel.
					bytesRead = inputStream.read(readBuffer.array(), readBuffer.arrayOffset() + readBuffer.position(), readBuffer.remaining());
					// A result of -1 means end of stream; closing the channel ends the loop, while
					// 0 just loops again.
					if(bytesRead > 0) {
						readBuffer.position(readBuffer.position()+bytesRead);
						onReadDone(channel, readBuffer);
					}
					else if(-1 == bytesRead)
						channel.close();

				} catch (IOException e) {
					// The error is printed and the loop keeps reading.
					e.printStackTrace();
				} 
			}
		}
	}
	
	@Override
	public void finalize() {
		this.close();
	}
	
	public void close() {
		
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		readWorkerExecutor.shutdownNow();
	}

	public AvcStreamParser(VideoCaptureManager captureManager) throws IOException {
	
		inputStream = captureManager.getReaderSocket().getInputStream();
		channel = Channels.newChannel(inputStream);
		this.captureManager = captureManager;
		
		readBuffer = ByteBuffer.allocate(4096);
		readWorker = new ReadWorker();
		readWorkerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory(){

			@Override
			public Thread newThread(Runnable runnable) {
				Thread t = new Thread(runnable);
				t.setName("opentok-avc-channel-parser");
				return t;
			}
			
		});
		// Reading starts before any listener is set, and frames parsed while frameListener is null
		// are not delivered.
		readWorkerExecutor.execute(readWorker);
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
	
	/**
	 * Counts bytes across calls; more than 512 after mdat with no PPS triggers the drain.
	 */
	private int intermediateByteCounter = 0;
	private boolean hasMdat = false;
	private	boolean needMoreData = false;
	
	@Override
	public void onReadDone(Channel channel,
			ByteBuffer readBuffer) {

		// Because the buffer arrives in write mode, position is the number of bytes held; with 4
		// or fewer they stay for the next read.
		int bytesRead = readBuffer.position();
		intermediateByteCounter  += bytesRead;
		if(bytesRead <= 4)
			return;

		readBuffer.flip();
		
		// Parameter sets still unknown: stop capture and drain the stream looking for the stsd box
		if(hasMdat && intermediateByteCounter > 512 && ((null == pps))) {
			
			logger.trace("Stop captureManager");
			captureManager.stop();
			intermediateByteCounter  = 0;
			logger.trace("Draining inputStream");

			try {
				int totalRead = 0;
				byte skipBuffer[] = new byte[3];
				int boxLength = 0;
				// Each byte that is not 's' is shifted into boxLength, so the four bytes just
				// before "stsd" form its big-endian size. For example, 00 00 00 6C followed by
				// "stsd" gives 108, and 100 payload bytes (the size minus the 8-byte header) are
				// copied.
				while(inputStream.available() > 4) {
					int b = inputStream.read();
					if(b == 's') {
						
						int bRead = inputStream.read(skipBuffer);
						if(skipBuffer[0] == 't' && skipBuffer[1] == 's' && skipBuffer[2] == 'd') {

							logger.trace(String.format("stsd len=%x\n", boxLength));
							
							// 'stsd' is the atom we're looking for.
							// Copy off the rest of the stsd atom
							if(boxLength >= 8 && boxLength - 8 <= inputStream.available()) {
								byte stsdBox[] = new byte[boxLength - 8];
								inputStream.read(stsdBox);
								parseStsdBox(stsdBox);
							}
						}

						// Counts the three bytes compared after the 's'.
						totalRead += bRead;
					}
					else {
						boxLength = boxLength << 8;
						boxLength |= (b & 0xFF);
					}
					
					totalRead++;
				}
				logger.trace(String.format("drained %d bytes\n", totalRead));
			} catch (IOException e) {
				e.printStackTrace();
			}

			logger.trace("restarting mediaRecorder");
			// A new input stream is fetched, and hasMdat is reset so the new data is searched for
			// mdat again.
			captureManager.restart();
			try {
				inputStream = captureManager.getReaderSocket().getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				inputStream = null;
			}
			hasMdat = false;
			logger.trace("mediaRecorder restarted");
			// Discards everything buffered from the old stream.
			readBuffer.clear();
			return;
		}
		
		while(!hasMdat && readBuffer.remaining() >= 4) {
			
			// Compares the next four bytes, read as one big-endian int, with the mdat type.
			int boxType = readBuffer.getInt();
			if(boxType == 0x6d646174) {
				
				// Note the mdat box and skip any filler words after it
				logger.trace("found mdat");
				hasMdat = true;
				printProximateBytes(readBuffer.array(), readBuffer.position()-4, 32);
				readBuffer.mark();
				// Marking after each filler word makes reset land just past the last one, so the
				// first real length prefix is not consumed.
				while(readBuffer.remaining() >= 4 && readBuffer.getInt() == 0x3f3f3f3f) {
					logger.trace("seeking through invalid box length");
					readBuffer.mark();
				}
				readBuffer.reset();
			}
			else
				readBuffer.position(readBuffer.position()-3); // the marker may start at any byte
		}
		
		if(hasMdat && null != sps && null != pps && readBuffer.remaining() >= 4) {
			
			// Marks the start of a length prefix, where reset returns if the unit is incomplete.
			readBuffer.mark();
			
			int nalLength = 0;
			if(nalLength == 0 && readBuffer.remaining() >= 4) {
				nalLength = readBuffer.getInt();

				// The frame covers the prefix plus the payload. For example, prefix 00 00 01 00
				// means 256, which needs 256 bytes after it, and the frame then spans 260 bytes
				// from nalStartIndex.
				while (readBuffer.remaining() >= nalLength) {

					byte[] byteBuffer = readBuffer.array();
					int nalStartIndex = readBuffer.position() - 4;
					
					if(null != this.frameListener)
						this.frameListener.onFrameReceived(new EncodedFrameListener.EncodedFrame(
								byteBuffer, nalStartIndex, nalLength+4, 0, 0));

					readBuffer.position(nalStartIndex + nalLength + 4);
					readBuffer.mark();
					// The mark moves to the next prefix, so a partial unit is later rewound to its
					// length field.
					if(readBuffer.remaining() > 4) {
						readBuffer.mark();
						if(readBuffer.remaining() >=4)
							nalLength = readBuffer.getInt();
					}
					else
						break;
				}
				// Leftover bytes are rewound to the last mark and kept for the next read.
				if (readBuffer.remaining() > 0 || readBuffer.remaining() < nalLength) {
					readBuffer.reset();
					needMoreData = true;
				}
			}
		}
			
		if (needMoreData) {
			logger.trace(String.format("FEAR THE COMPACTOR! readBuffer.remaining=%d\n",readBuffer.remaining()));
			// Moves unread bytes to the front and puts position after them, so the next read
			// appends.
			readBuffer.compact();
			needMoreData = false;
		}
		else
			readBuffer.clear();
	}
	
	private void expandReadBuffer() {
		// For example, 4096 becomes 8192; flip exposes all held bytes from index 0, so the whole
		// contents carry over.
		ByteBuffer newBuffer = ByteBuffer.allocate(2*readBuffer.capacity());
		readBuffer.flip();
		newBuffer.put(readBuffer);
		readBuffer = newBuffer;
		logger.trace(String.format("Expand readBuffer capacity to %d bytes\n", readBuffer.capacity()));
	}
	
	/**
	 * Prints up to length/2 bytes before and after the locus, marking the locus with "i".
	 */
	private void printProximateBytes(byte[] printableData, int locus, int length) {
		
		// After halving we get half the way before and half the way after
		length /= 2;
		// With length 32, this shows up to 16 bytes before the locus and 16 from it onward.
		int startIndex = -1*length + locus;
		// Ensure index is >= 0
		startIndex = Math.max(0, startIndex); 
		
		String s = "";
		for(int i = startIndex; i < printableData.length && i < (locus+length); i++) {
			
			if(i == locus)
				s += "i";
			s += String.format("%x ", printableData[i]);
		}
		logger.trace(s);
	}

	private boolean parseStsdBox(byte[] stsdBox) {
		
		ByteBuffer stsdBuffer = ByteBuffer.wrap(stsdBox);
		try {
			
			boolean seekResult = seekToAvcC(stsdBuffer);
			if(seekResult) {
				
				int currentPosition = stsdBuffer.position();
				// Skips the five avcC configuration bytes, the SPS count and the high byte of the
				// SPS length, so only the low length byte is read.
				stsdBuffer.position(currentPosition + 7);
				
				// Save sps
				int spsLength = 0xFF & stsdBuffer.get();
				sps = new byte[spsLength];
				stsdBuffer.get(sps, 0, spsLength);
				
				currentPosition = stsdBuffer.position();
				// skip the pps count and the high byte of the pps length
				stsdBuffer.position(currentPosition + 2);
				
				// Save pps
				int ppsLength = 0xFF & stsdBuffer.get();
				pps = new byte[ppsLength];
				stsdBuffer.get(pps, 0, ppsLength);
				
				if(null != parameterSetsListener)
					parameterSetsListener.avcParametersSetsEstablished(sps, pps);
				
				return true;
			}
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Advances the buffer past the next "avcC" marker.
	 */
	private boolean seekToAvcC(ByteBuffer buffer) {
		
		while(true) {
			// Requiring more than four bytes means the four get calls below cannot underflow;
			// false means no avcC was found.
			if(buffer.remaining() <= 4)
				return false;
			
			byte c = buffer.get();
			// After a mismatch on a later byte, scanning resumes after that byte, not at it.
			if(c != 'a')
				continue;
			if(buffer.get() != 'v')
				continue;
			if(buffer.get() != 'c')
				continue;
			if(buffer.get() != 'C')
				continue;
			else
				return true;
		}
	}

	@Override
	public void onChannelClosed(Channel channel) {
		// Only logs; the read loop is what stops on a closed channel.
		logger.info("he's dead, jim!");
	}
}
