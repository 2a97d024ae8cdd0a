package com.jalsavan;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Audio scheduler: reads the IQ blocks of its source and plays the channel's AM audio while a
 * block's energy is at or above the squelch threshold (seuil).
 */
public class Scheduler extends Thread {
	/** IQ samples averaged into one audio sample: 2048000 / 64 gives 32000 a second. */
	public static final int DECIMATION = 64;
	/** PCM units per unit of envelope, once the carrier level is removed. */
	private static final double AUDIO_GAIN = 200;

	private final IQSourceInterface source;
	private volatile boolean stopRequested = false;
	private volatile long channelFrequency;
	private volatile long seuilSquelch = DrawView.SEUIL_SQUELCH_MIN;
	/** Phase of the frequency shift, carried from one block to the next. */
	private double phase = 0;

	public Scheduler(IQSourceInterface source) {
		super("audio scheduler");
		this.source = source;
	}

	public void setChannelFrequency(long channelFrequency) {
		this.channelFrequency = channelFrequency;
	}

	public void setSeuilSquelch(long seuilSquelch) {
		this.seuilSquelch = seuilSquelch;
	}

	public void stopScheduler() {
		stopRequested = true;
	}

	@Override
	public void run() {
		// 2048000 / 64 = 32000 Hz. Each 32768-byte block gives 256 audio samples.
		int audioRate = source.getSampleRate() / DECIMATION;
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				AudioTrack.getMinBufferSize(audioRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
				AudioTrack.MODE_STREAM);
		audioTrack.play();
		try {
			while (!stopRequested) {
				// The timeout bounds how long a stop request waits: at most about 100 ms.
				byte[] packet = source.getPacket(100);
				ByteBuffer audio = packet == null ? null : demodulate(packet);
				if (audio != null)
					audioTrack.write(audio, audio.remaining(), AudioTrack.WRITE_BLOCKING);
			}
		} catch (InterruptedException e) {
			// stopped
		}
		audioTrack.stop();
		audioTrack.release();
	}

	/**
	 * Sums the block's energy and, at or above the squelch threshold, shifts the channel to zero and
	 * returns its AM audio as 16-bit PCM: the envelope of each DECIMATION samples averaged, less the
	 * block's mean envelope, the carrier level. Returns null below the threshold.
	 */
	private ByteBuffer demodulate(byte[] packet) {
		int n = packet.length / 2;
		long offset = channelFrequency - source.getFrequency();
		// Negative, so a channel above the tuned frequency is turned down to zero Hz.
		double step = -2 * Math.PI * offset / source.getSampleRate();
		double cos = Math.cos(phase), sin = Math.sin(phase);
		// Moved on by a whole block before the loop, so the next block starts where this one's
		// rotation ends.
		phase = (phase + step * n) % (2 * Math.PI);
		// The shift turns each sample without changing its size, so the energy is taken before it.
		double energy = 0;
		for (byte b : packet) {
			// This maps 0..255 onto -127.5..127.5, so an idle byte of 127 or 128 adds only 0.25 to
			// the energy.
			double centred = (b & 0xff) - 127.5;
			energy += centred * centred;
		}
		if (energy < seuilSquelch) return null;
		double cosStep = Math.cos(step), sinStep = Math.sin(step);
		double sumI = 0, sumQ = 0, sumEnvelope = 0;
		// Trailing samples past a multiple of 64 are dropped; a block under 128 bytes gives no
		// envelope.
		double[] envelope = new double[n / DECIMATION];
		for (int i = 0; i < n; i++) {
			double x = (packet[2 * i] & 0xff) - 127.5;
			double y = (packet[2 * i + 1] & 0xff) - 127.5;
			if (offset != 0) {
				double shifted = x * cos - y * sin;
				y = x * sin + y * cos;
				x = shifted;
				// The angle is advanced by the sum formulas instead of cos/sin per sample.
				// Rounding drift is cleared at each block, when cos and sin are taken afresh from
				// phase.
				double nextCos = cos * cosStep - sin * sinStep;
				sin = cos * sinStep + sin * cosStep;
				cos = nextCos;
			}
			sumI += x;
			sumQ += y;
			if ((i + 1) % DECIMATION == 0) {
				envelope[i / DECIMATION] = Math.hypot(sumI, sumQ) / DECIMATION;
				sumEnvelope += envelope[i / DECIMATION];
				sumI = 0;
				sumQ = 0;
			}
		}
		// A steady carrier gives a constant envelope; taking away its mean leaves only the
		// modulation.
		double carrier = sumEnvelope / envelope.length;
		// The buffer is in native byte order, as AudioTrack reads 16-bit PCM.
		ByteBuffer audio = ByteBuffer.allocateDirect(envelope.length * 2).order(ByteOrder.nativeOrder());
		for (double e : envelope)
			audio.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (e - carrier) * AUDIO_GAIN)));
		// Sets the limit to the 512 bytes written, so remaining() is what gets played.
		audio.flip();
		return audio;
	}
}
