package com.opentok.media.avc;

import com.opentok.capture.VideoCaptureManager;
import com.opentok.io.ReadHandler;
import com.opentok.media.EncodedFrameListener;
import com.opentok.sdp.MediaDescription;

import java.io.DataInputStream;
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

/**
 * AvcStreamParser Reads the MPEG-4 stream produced by the capture manager,
 *                extracts the AVC Sequence and Picture Parameter Sets from the
 *                stsd box, and passes the length-prefixed H.264 (AVC1) Network
 *                Abstraction Layer Units (NALU) that follow the mdat box to
 *                the frame listener.
 */
public class AvcStreamParser implements ReadHandler {
	
	private static Logger logger = LoggerFactory.getLogger("opentok-avc-parser");
	
	private InputStream				inputStream;
	private ReadableByteChannel		channel;
	private byte[]					sps;
	private byte[]					pps;
	private EncodedFrameListener	frameListener;
	private ByteBuffer				readBuffer;
	private ReadWorker				readWorker;
	private ExecutorService			readWorkerExecutor;
	private VideoCaptureManager		captureManager;
	private ParameterSetsListener	parameterSetsListener;

	public AvcStreamParser(VideoCaptureManager captureManager) throws IOException {
		inputStream = captureManager.getReaderSocket().getInputStream();
		channel = Channels.newChannel(inputStream);
		this.captureManager = captureManager;
		// The buffer starts at 4096 bytes. expandReadBuffer doubles it whenever a read finds it
		// full, so a NALU larger than the buffer can still be collected.
		readBuffer = ByteBuffer.allocate(4096);//initial size
		readWorker = new ReadWorker();
		// One worker thread, so onReadDone is called from this thread one read at a time.
		readWorkerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r);
				thread.setName("opentok-avc-channel-parser");
				return thread;
			}
		});
		readWorkerExecutor.execute(readWorker);
		
	}
	
	/**
	 * Implement this interface and set it using {@link AvcStreamParser#setParameterSetsListener(ParameterSetsListener)} in order
	 * to be notified when the AVC parameters sets (sps & pps) are ready to use.
	 */
	public interface ParameterSetsListener {
		
		/**
		 * Signals sps and pps were established
		 * @param sps 
		 * @param pps
		 */
		public abstract void avcParametersSetsEstablished(byte[] sps, byte[] pps);
	} 
	
	/**
	 * ReadWorker Reads from the input stream into readBuffer and hands each
	 * read to onReadDone. Should only be used in an executor service because
	 * the blocking read ties up a thread.
	 */
	private class ReadWorker implements Runnable {
		public void run() {
			// The loop ends when end of stream closes the channel or shutdownNow interrupts the
			// thread.
			while (channel.isOpen() && !Thread.currentThread().isInterrupted()) {
				try {
					// A full buffer here means bytes kept from earlier reads fill it. Growing it
					// keeps those bytes and makes room for more.
					if (readBuffer.remaining() == 0) {
						expandReadBuffer();
					}
					// Reads go straight into the backing array after the kept bytes, so a partial
					// NALU kept by compact is continued in place.
					final int bytesRead = inputStream.read(readBuffer.array(), readBuffer.arrayOffset()+readBuffer.position(), readBuffer.remaining());
					if (bytesRead > 0) {
						readBuffer.position(readBuffer.position()+bytesRead);
						onReadDone(channel, readBuffer);
					} else if (-1 == bytesRead) {
						channel.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					onChannelClosed(channel);
					return;
				}
			} // while
		} // run()
	} // class ReadWorker

	@Override
	public void finalize() {
		close();
	}
	
	/**
	 * Closing the stream lets a read blocked on the socket return. shutdownNow only interrupts the
	 * worker, and a blocking socket read does not notice that.
	 */
	public void close() {
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		readWorkerExecutor.shutdownNow();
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

	//TODO a vector of EncodedFrameListeners?
	public void setFrameListener(EncodedFrameListener frameListener) {
		this.frameListener = frameListener;
	}

	public ParameterSetsListener getParameterSetsListener() {
		return parameterSetsListener;
	}

	//TODO a vector of ParameterSetsListeners?
	public void setParameterSetsListener(ParameterSetsListener parameterSetsListener) {
		this.parameterSetsListener = parameterSetsListener;
	}

	private int intermediateByteCounter = 0;
	private boolean hasMdat = false;
	private boolean needMoreData = false;
	public void onReadDone(Channel readChannel, ByteBuffer b) {
		// position counts all bytes held, including ones kept by an earlier compact, not just the
		// latest read.
		final int bytesRead = b.position();
		intermediateByteCounter += bytesRead;
		// Returning before flip leaves the buffer in write mode, so the next read appends after
		// these bytes.
		if (bytesRead <= 4) {
			// too few bytes to parse yet; keep them and wait for more data
			return;
		}
		b.flip();
		// This path runs before SPS and PPS are known. Once mdat has appeared and over 512 bytes
		// have come in, capture is stopped. The rest of the stream is then scanned for the stsd
		// box to read the parameter sets, and capture is restarted.
		if ( hasMdat && intermediateByteCounter > 512 && pps == null) {
			{
				logger.trace("Stop captureManager");
					
				captureManager.stop();
				
				intermediateByteCounter = 0;
				logger.trace("Draining inputStream");
				try {
					int drained = 0;
					int miniBufSize = 3;
					byte[] miniBuffer = new byte[miniBufSize];
					// Holds the last bytes seen before an 's'. When "stsd" follows, it holds the
					// box size, which counts the 4-byte size and the 4-byte type. Example: size
					// 0x6a gives a 98-byte stsdBox.
					int previousWord = 0;
					// Only bytes already available are drained, so the scan does not block on the
					// stopped recorder.
					while (inputStream.available() > 4) {
						int c = inputStream.read();
						if (c == 's') {
							int bytesThisTime = inputStream.read(miniBuffer);
							if (miniBuffer[0] == 't' && miniBuffer[1] == 's' && miniBuffer[2] == 'd') {
								logger.trace(String.format("stsd len=%x\n", previousWord));
								byte[] stsdBox = new byte[previousWord-8];
								new DataInputStream(inputStream).readFully(stsdBox);
								parseStsdBox(stsdBox);
							}
							drained += bytesThisTime;
						} else {
							previousWord = previousWord << 8 | (c & 0xff);
						}
						drained++;
					}
					logger.trace(String.format("drained %d bytes\n", drained));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			logger.trace("restarting mediaRecorder");
			captureManager.restart();
			try {
				// The restarted capture gives a new reader socket; the worker reads from this
				// stream from its next read on.
				inputStream = captureManager.getReaderSocket().getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				inputStream = null;
			}
			// mdat is searched for again in the new stream, and bytes buffered from the stopped
			// recording are dropped.
			hasMdat = false;
			logger.trace("mediaRecorder restarted");
			b.clear();
			return;
		}
		// Search the held bytes for the mdat type code; NAL parsing starts right after it.
		while (hasMdat == false && b.remaining() >= 4) {
			final int word = b.getInt();
			if (word == 0x6d646174) { // "mdat"
				logger.trace("found mdat");
				hasMdat = true;
				printProximateBytes(b.array(), b.position()-4, 32);
				// now here be dragons -- sometimes if we have not fully drained the input stream while the
				// mediaRecorder has been stopped and restarted, there'll be bytes unaccounted for in the
				// mdat box - the given mdat box can be either much longer or much shorter than it should be
				// to handle this edge case we simply skip 0x3f3f3f3f words while they exist
				b.mark();
				while (b.remaining() >= 4 && b.getInt() == 0x3f3f3f3f) {
					logger.trace("seeking through invalid box length");
					b.mark();
				}
				// The position is left on the first word that is not 0x3f3f3f3f, and that word is
				// then read as the first NAL length.
				b.reset();
			} else {
				b.position(b.position()-3); // the marker may start at any byte
			}
		}
		// keep a part of the marker or of a length prefix cut off by the end of the read
		needMoreData = b.hasRemaining() && b.remaining() < 4;
		// Until both parameter sets are known, bytes after mdat are not parsed and are cleared
		// below.
		if (hasMdat && this.sps != null && this.pps != null) {
			if (b.remaining() >= 4) {
				b.mark(); // lets us reset on a MAYBE word on underfull bytebuffer
				// Each NALU is a 4-byte big-endian length followed by that many bytes.
				int nalLength = b.getInt();
				while (b.remaining() >= nalLength) {
					// this is a hack to throw frames downstream
					byte[] frameBuffer = b.array();
					// The frame points into readBuffer's array and includes its 4-byte length
					// prefix (offset at the prefix, length nalLength + 4). Later reads overwrite
					// the array, so a listener that keeps the data must copy it before returning.
					int frameIndex = b.position()-4;
					if ( null != frameListener ) {
						frameListener.onFrameReceived(new EncodedFrameListener.EncodedFrame(
								frameBuffer, frameIndex, nalLength+4,
								0L, 0));
					}
					b.position(frameIndex+nalLength+4);
					b.mark();
					// With 4 or fewer bytes left, no further length is read; those bytes are kept
					// below.
					if (b.remaining() <= 4) {
						break;
					}
					nalLength = b.getInt();
				} // while remaining() >= len
				// Rewind to the mark, just past the last whole NALU, so the unread length prefix
				// and the partial NALU are kept. Example: a prefix says 100 but only 10 bytes
				// follow it; all 14 bytes move to the front for the next read.
				if (b.remaining() > 0 || b.remaining() < nalLength) {
					b.reset(); // reset to before last nalLen
					needMoreData = true;
				}
			}
		} // if hasMdat; now setup for next loop
		if (needMoreData) {
			logger.trace(String.format("FEAR THE COMPACTOR! readBuffer.remaining=%d\n", b.remaining()));
			// compact leaves the position after the kept bytes, which is where the worker's next
			// read writes.
			b.compact();
			needMoreData = false;
		} else {
			b.clear();
		}
	}
	
	/* This method doubles the readbuffer size */
	private void expandReadBuffer() {
		// Called with the buffer in write mode. flip then put copies the held bytes and leaves the
		// new position after them. Example: 4096 held bytes become the first 4096 of 8192.
		final ByteBuffer oldBuffer = this.readBuffer;
		this.readBuffer = ByteBuffer.allocate(oldBuffer.capacity()*2);
		oldBuffer.flip();
		this.readBuffer.put(oldBuffer);
		logger.trace(String.format("Expand readBuffer capacity to %d bytes\n", this.readBuffer.capacity()));
	}

	public void onChannelClosed(Channel c) {
		logger.info("he's dead, jim!");
	}
	
	/**
	 * Prints up to bytesToPrint/2 bytes before and after the offset, marking the offset with "i".
	 */
	private void printProximateBytes(final byte[] printableData, final int offset, final int bytesToPrint) {
		// Example: offset 10 and bytesToPrint 32 print indices 0 to 25, with "i" before index 10.
		final int halfCountBytes = bytesToPrint/2;
		int begin = -1 * halfCountBytes + offset;
		begin = Math.max(0, begin);
		String output = "";
		for (int i = begin; i < printableData.length && i < offset + halfCountBytes; i++) {
			if (i == offset) {
				output = output + "i";
			}
			output = output + String.format("%x ", printableData[i]);
		}
		logger.trace(output);
	}
	
	/**
	 * parseStsdBox Extract the Sequence Parameter Set and Picture Parameter Set
	 *               from the avcC box inside the stsd box.
	 */
	private boolean parseStsdBox(byte[] stsdBox) {
		final ByteBuffer stsdBuffer = ByteBuffer.wrap(stsdBox);
		try {
			if (seekToAvcC(stsdBuffer)) {
				// skip the avcC header fields, the SPS count and the high byte of the SPS length
				int pos = stsdBuffer.position();
				// Only the first SPS and the first PPS are read, and only the low byte of each
				// 16-bit length, so each set is taken as at most 255 bytes.
				stsdBuffer.position(pos+7);
				int spsLength = 0xff & stsdBuffer.get();
				sps = new byte[spsLength];
				stsdBuffer.get(sps, 0, spsLength);
				pos = stsdBuffer.position();
				stsdBuffer.position(pos+2); // 1 byte "number of PPS" and high byte of the PPS length
				int ppsLength = 0xff & stsdBuffer.get();
				pps = new byte[ppsLength];
				stsdBuffer.get(pps, 0, ppsLength); // get n bytes, increment buffer position by same
				
				//raise the parameterSetsEstablished event
				if ( null != parameterSetsListener ) {
					parameterSetsListener.avcParametersSetsEstablished(sps, pps);
				}
				
				return true;
			}
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/* 
	 * This method searches for the "avcC" four-character code that appears before the SPS length 
	 * (Sequence Parameter Set - encoder specific configuration parameters). 
	 * In case the "four-character code" can't be found, it returns false.
	 */
	private boolean seekToAvcC(ByteBuffer buffer) {
		// On success the position is just past "avcC", where the skipped header fields start.
		while (buffer.remaining() > 4) {
			if ( buffer.get() == (byte) 'a' &&
				 buffer.get() == (byte) 'v'	&&
				 buffer.get() == (byte) 'c'	&&
				 buffer.get() == (byte) 'C' ) {
				return true;
			}
		}
		return false;
	}
}
