package com.jalsavan;

/**
 * A radio that delivers IQ samples: unsigned 8-bit bytes, I then Q, at getSampleRate() samples a
 * second, around the frequency it is tuned to.
 */
public interface IQSourceInterface {
	/**
	 * Scheduler measures each channel's offset from getFrequency(), so that must report the
	 * frequency last set here.
	 */
	void setFrequency(long frequency);

	long getFrequency();

	int getSampleRate();

	/**
	 * Next block of IQ bytes, or null when none arrives within timeout milliseconds.
	 */
	byte[] getPacket(int timeout) throws InterruptedException;
}
