package com.opentok.rtp.util;

/**
 * A wall clock time in NTP form (RFC 5905): seconds since 1900 and a 32 bit fraction.
 */
public class NtpTimeStamp {

	// seconds from 1900-01-01 (NTP's epoch) to 1970-01-01 (Java's)
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private final long millis;

	private NtpTimeStamp(long millis) {
		this.millis = millis;
	}

	public static NtpTimeStamp getCurrentTime() {
		return new NtpTimeStamp(System.currentTimeMillis());
	}

	/** The 64 bit NTP timestamp: seconds in the high 32 bits, fraction of a second in the low 32. */
	public long ntpValue() {
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// Scales the leftover milliseconds to 2^32 units per second: 500 ms gives 500 * 2^32 /
		// 1000 = 0x80000000.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

}
