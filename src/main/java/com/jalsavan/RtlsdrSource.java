package com.jalsavan;

import android.util.Log;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * RTL-SDR dongle read through an rtl_tcp server. The connection and every command go through one
 * background thread, in order, so a setting made before the connection is up is sent once it is.
 */
public class RtlsdrSource implements IQSourceInterface {
	private static final String LOGTAG = "RtlsdrSource";
	/** rtl_tcp's default sample rate, which this source keeps. */
	public static final int SAMPLE_RATE = 2048000;
	/** Bytes in a block handed to the scheduler: 16384 IQ samples, 8 ms of signal. */
	public static final int PACKET_SIZE = 32768;
	private static final int CMD_SET_FREQUENCY = 0x01;
	private static final int CMD_SET_GAIN_MODE = 0x03;
	private static final int CMD_SET_GAIN = 0x04;
	private static final int CMD_SET_IF_GAIN = 0x06;
	private static final int CMD_SET_AGC_MODE = 0x08;
	private static final int IF_GAIN_STAGE = 1;

	private final String host;
	private final int port;
	/**
	 * socket is read and written only on this thread, which is why it needs no volatile.
	 */
	private final ExecutorService commandThread = Executors.newSingleThreadExecutor();
	/** Blocks waiting for the scheduler; a block that finds it full is dropped. */
	private final ArrayBlockingQueue<byte[]> packets = new ArrayBlockingQueue<>(16);
	private Socket socket;
	private volatile long frequency;

	public RtlsdrSource(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Connects in the background, reads rtl_tcp's 12-byte header, then receives IQ blocks on a
	 * thread of their own until close().
	 */
	public void open() {
		commandThread.execute(() -> {
			try {
				socket = new Socket(host, port);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// rtl_tcp's header (magic, tuner type, gain count) is read and discarded; IQ data
				// starts after it.
				in.readFully(new byte[12]);
				new Thread(() -> receive(in), "rtl_tcp receive").start();
			} catch (IOException e) {
				// socket stays null, so every later command is dropped by sendCommand.
				Log.w(LOGTAG, "open: no rtl_tcp server at " + host + ":" + port + ": " + e.getMessage());
			}
		});
	}

	private void receive(DataInputStream in) {
		try {
			while (true) {
				// A new array for each block, because the queue hands the reference to the
				// scheduler, which may still be reading an earlier one.
				byte[] packet = new byte[PACKET_SIZE];
				in.readFully(packet);
				packets.offer(packet);
			}
		} catch (IOException e) {
			// Closing the socket in close() ends this loop through the read failing.
			Log.i(LOGTAG, "receive: " + e.getMessage());
		}
	}

	public void close() {
		// Queued behind every pending command, so those are sent before the socket closes;
		// shutdown() still runs the queued tasks.
		commandThread.execute(() -> {
			try {
				if (socket != null) socket.close();
			} catch (IOException e) {
				Log.w(LOGTAG, "close: " + e.getMessage());
			}
		});
		commandThread.shutdown();
	}

	/**
	 * Queues one rtl_tcp command: the command byte, then the value as 4 bytes, big-endian.
	 */
	private void sendCommand(int command, int value) {
		commandThread.execute(() -> {
			if (socket == null) return;
			try {
				socket.getOutputStream().write(ByteBuffer.allocate(5).put((byte) command).putInt(value).array());
			} catch (IOException e) {
				Log.w(LOGTAG, "sendCommand " + command + ": " + e.getMessage());
			}
		});
	}

	@Override
	public void setFrequency(long frequency) {
		this.frequency = frequency;
		// rtl_tcp reads the 4 bytes as unsigned, so the cast keeps frequencies up to 4,294,967,295
		// Hz.
		sendCommand(CMD_SET_FREQUENCY, (int) frequency);
	}

	@Override
	public long getFrequency() {
		return frequency;
	}

	@Override
	public int getSampleRate() {
		return SAMPLE_RATE;
	}

	@Override
	public byte[] getPacket(int timeout) throws InterruptedException {
		return packets.poll(timeout, TimeUnit.MILLISECONDS);
	}

	/** Manual tuner gain when true, the tuner's automatic gain when false. */
	public void setManualGain(boolean manual) {
		sendCommand(CMD_SET_GAIN_MODE, manual ? 1 : 0);
	}

	public void setAutomaticGainControl(boolean on) {
		sendCommand(CMD_SET_AGC_MODE, on ? 1 : 0);
	}

	/** Tuner gain in tenths of a dB. */
	public void setGain(int gain) {
		sendCommand(CMD_SET_GAIN, gain);
	}

	/** IF gain in tenths of a dB, on the tuner's first IF stage. */
	public void setIFGain(int gain) {
		// The stage goes in the upper 16 bits and the gain in the lower 16: stage 1, gain 254
		// sends 0x000100FE.
		sendCommand(CMD_SET_IF_GAIN, (IF_GAIN_STAGE << 16) | (gain & 0xffff));
	}
}
