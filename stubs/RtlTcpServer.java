/*
 * Stand-in for an rtl_tcp server with an RTL-SDR dongle behind it, for machines that have neither.
 * It listens on loopback, sends rtl_tcp's 12-byte header, then streams unsigned 8-bit IQ samples,
 * I then Q, in real time at 2,048,000 samples a second: low noise, plus one AM station (a carrier
 * modulated at 50% by a 1 kHz tone) at the frequency given on the command line, which shows at its
 * offset from the tuned frequency while it lies within the band. Each 5-byte command it receives
 * is printed, decoded. Gains are printed, not applied.
 *
 * Usage: java stubs/RtlTcpServer.java [station Hz, default 121500000] [port, default 1234; 0 takes a free one]
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class RtlTcpServer {
	static final int SAMPLE_RATE = 2048000;
	/** Samples a write: 8 ms. */
	static final int CHUNK = 16384;
	static final double CARRIER = 30, DEPTH = 0.5, TONE = 1000, NOISE = 3;
	static final String[] NAMES = {"command 0", "frequency", "sample rate", "gain mode", "gain",
			"frequency correction", "if gain", "test mode", "agc"};
	/** rtl_tcp tunes to 100 MHz until told otherwise. */
	static volatile long tuned = 100000000;

	public static void main(String[] args) throws IOException {
		long station = args.length > 0 ? Long.parseLong(args[0]) : 121500000;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 1234;
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("listening on port " + server.getLocalPort());
			while (true) {
				try (Socket client = server.accept()) {
					serve(client, station);
				} catch (IOException e) {
					System.out.println("client gone: " + e.getMessage());
				}
			}
		}
	}

	static void serve(Socket client, long station) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream(), 2 * CHUNK));
		out.writeBytes("RTL0");
		out.writeInt(5); // tuner type: R820T
		out.writeInt(29); // its number of gain steps
		out.flush();
		DataInputStream in = new DataInputStream(client.getInputStream());
		Thread commands = new Thread(() -> {
			try {
				while (true) {
					int command = in.readUnsignedByte();
					int value = in.readInt();
					// Only frequency changes the stream here. A sample rate command (2) is printed
					// while the stream stays at 2,048,000, unlike rtl_tcp, which sets the dongle's
					// rate.
					if (command == 1) tuned = value & 0xffffffffL;
					String name = command < NAMES.length ? NAMES[command] : "command " + command;
					System.out.println(command == 6 ? name + " stage " + (value >> 16) + " " + (short) value : name + " " + value);
				}
			} catch (IOException e) {
				// the client is gone: the stream below ends too
			}
		});
		commands.setDaemon(true);
		commands.start();

		Random random = new Random();
		byte[] chunk = new byte[2 * CHUNK];
		double carrierPhase = 0, tonePhase = 0, toneStep = 2 * Math.PI * TONE / SAMPLE_RATE;
		long start = System.nanoTime();
		for (long sent = 0; ; sent += CHUNK) {
			long offset = station - tuned;
			boolean inBand = Math.abs(offset) < SAMPLE_RATE / 2;
			double carrierStep = 2 * Math.PI * offset / SAMPLE_RATE;
			for (int i = 0; i < CHUNK; i++) {
				double x = NOISE * random.nextGaussian(), y = NOISE * random.nextGaussian();
				if (inBand) {
					double amplitude = CARRIER * (1 + DEPTH * Math.cos(tonePhase));
					x += amplitude * Math.cos(carrierPhase);
					y += amplitude * Math.sin(carrierPhase);
				}
				carrierPhase = (carrierPhase + carrierStep) % (2 * Math.PI);
				tonePhase = (tonePhase + toneStep) % (2 * Math.PI);
				chunk[2 * i] = (byte) Math.max(0, Math.min(255, (int) Math.floor(128 + x)));
				chunk[2 * i + 1] = (byte) Math.max(0, Math.min(255, (int) Math.floor(128 + y)));
			}
			long wait = start + (sent + CHUNK) * 1000000000L / SAMPLE_RATE - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException e) {
					return;
				}
			}
			out.write(chunk);
			out.flush();
		}
	}
}
