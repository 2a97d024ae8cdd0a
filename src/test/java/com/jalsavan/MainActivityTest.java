/*
 * Runs MainActivity under Robolectric against a second JVM running stubs/RtlTcpServer.java, which
 * prints each command it decodes. The tests drive the view with synthetic touches, read the screen
 * back from the shadow canvas's list of drawn glyphs, and check both the server's printed commands
 * and the PCM blocks written to AudioTrack. open() starts the server on a free port and writes
 * that port into the "rtl_tcp" preferences before the activity is built, so MainActivity connects
 * to it. The received and audio lists are copy-on-write because other threads append to them while
 * a test reads them.
 */
package com.jalsavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * Opens MainActivity with the rtl_tcp stand-in of stubs/ serving it, touches its keys and sliders
 * as a user would, draws its view as a frame would, and reads what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Station frequency passed to the server; tests tune here to hear it.
	 */
	private static final String STATION = "121500000";
	/**
	 * Parallel to CHARS: the drawable at index i reads as CHARS[i], so "pointh" at index 11 reads
	 * as ".".
	 */
	private static final List<String> GLYPHS = Arrays.asList("zeroh", "unh", "deuxh", "troish",
			"quatreh", "cinqh", "sixh", "septh", "huith", "neufh", "tiret", "pointh", "mhertzh");
	private static final String[] CHARS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-", ".", " MHz"};

	private Process standIn;
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<byte[]> audio = new CopyOnWriteArrayList<>();
	/**
	 * Adds each PCM block the activity's AudioTrack writes.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> audio.add(data);
	private ActivityController<MainActivity> controller;
	private DrawView view;
	/**
	 * Scale from DrawView's reference image pixels to the view's real pixels.
	 */
	private float fx, fy;
	private String[] shown;

	@Before
	public void open() throws IOException {
		// Port "0" lets the server pick a free port; merging stderr keeps all its output on the
		// one reader.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RtlTcpServer.java", STATION, "0")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		// The server's first line must be "listening on port N"; readLine blocks until it prints
		// it.
		int port = Integer.parseInt(out.readLine().replace("listening on port ", ""));
		Thread reader = new Thread(() -> {
			try {
				// Each later line is one decoded command, such as "frequency 121500000", or a
				// "client gone" note.
				out.lines().forEach(received::add);
			} catch (UncheckedIOException e) {
				// the stand-in has stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		// commit() writes synchronously, so the port is in place before onCreate reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SETTINGS, 0).edit().putInt("port", port).commit();
		ShadowAudioTrack.addAudioDataListener(listener);
		openApp();
	}

	private void openApp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		view = (DrawView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		fx = view.getWidth() / (float) DrawView.TAILLE_IMAGE_X;
		fy = view.getHeight() / (float) DrawView.TAILLE_IMAGE_Y;
		// shown always holds the most recently drawn screen.
		shown = draw(); // the first frame, before any touch
	}

	@After
	public void close() {
		controller.destroy();
		ShadowAudioTrack.removeAudioDataListener(listener);
		standIn.destroy();
	}

	/** Draws the view and reads its upper and lower lines. */
	private String[] draw() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		List<TreeMap<Float, String>> lines = Arrays.asList(new TreeMap<>(), new TreeMap<>());
		// The shadow canvas describes each drawn bitmap as "drawable/name at (x,y)"; group 2 is x
		// and group 3 is y.
		Matcher glyph = Pattern.compile("drawable/(\\w+) at \\(([-\\d.]+),([-\\d.]+)\\)").matcher(shadowOf(canvas).getDescription());
		while (glyph.find()) {
			int index = GLYPHS.indexOf(glyph.group(1));
			if (index >= 0)
				lines.get(Float.parseFloat(glyph.group(3)) < 250 * fy ? 0 : 1).put(Float.parseFloat(glyph.group(2)), CHARS[index]);
		}
		return lines.stream().map(line -> String.join("", line.values())).toArray(String[]::new);
	}

	/** Dispatches a touch; the frame that follows draws the view if the touch invalidated it. */
	private void touch(int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		// Only a dirty view is redrawn, so shown is unchanged after a touch that changes nothing.
		if (view.isDirty()) shown = draw();
	}

	/** Taps key n (1 to 12, row by row from the top left; 11 is the 0) and returns the screen. */
	private String[] press(int key) {
		// Key n's column is (n-1)%3 and its row (n-1)/3; key 11 gives column 1, row 3, the middle
		// of the bottom row.
		float x = (DrawView.POS_TOUCHE1_X + DrawView.ECART_TOUCHE_X * ((key - 1) % 3) + DrawView.TAILLE_TOUCHE_X / 2f) * fx;
		float y = (DrawView.POS_TOUCHE1_Y + DrawView.ECART_TOUCHE_Y * ((key - 1) / 3) + DrawView.TAILLE_TOUCHE_Y / 2f) * fy;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		return shown;
	}

	private String[] type(String digits) {
		for (char digit : digits.toCharArray())
			press(digit == '0' ? 11 : digit - '0');
		return shown;
	}

	/** Drags the cursor of the slider at cursorY from fromX to toX (reference pixels) and releases it. */
	private void drag(int cursorY, int fromX, int toX) {
		float y = (cursorY + DrawView.TAILLE_CURSOR_Y / 2f) * fy;
		touch(MotionEvent.ACTION_DOWN, (fromX + DrawView.TAILLE_CURSOR_X / 2f) * fx, y);
		touch(MotionEvent.ACTION_MOVE, toX * fx, y);
		touch(MotionEvent.ACTION_UP, toX * fx, y);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for about 10 s, then asserts, so a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private List<String> receivedStartingWith(String... prefixes) {
		return received.stream().filter(line -> Arrays.stream(prefixes).anyMatch(line::startsWith)).collect(Collectors.toList());
	}

	/** Share of a PCM block's power that lies at the stand-in's 1 kHz tone, at 32000 samples a second. */
	private static double toneShare(byte[] pcm) {
		ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).asShortBuffer();
		double re = 0, im = 0, power = 0;
		for (int i = 0; i < samples.limit(); i++) {
			double angle = 2 * Math.PI * 1000 * i / 32000, value = samples.get(i);
			re += value * Math.cos(angle);
			im += value * Math.sin(angle);
			power += value * value;
		}
		return (re * re + im * im) * 2 / (samples.limit() * power);
	}

	@Test
	public void opensAndDraws() {
		System.out.println("screen: " + shown[0] + " / " + shown[1]);
		// The upper line is the tuned frequency; the lower line is the empty entry.
		assertArrayEquals(new String[] {"117.975 MHz", "---.--- MHz"}, shown);
	}

	@Test
	public void keypadTypesClearsAndValidatesWithAClick() throws ClassNotFoundException {
		// The proxy replaces AudioManager's static service, counting playSoundEffectVolume calls
		// and returning null for any other call.
		int[] clicks = {0};
		Class<?> audioService = Class.forName("android.media.IAudioService");
		Object service = ReflectionHelpers.getStaticField(AudioManager.class, "sService");
		ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(audioService.getClassLoader(),
				new Class<?>[] {audioService}, (proxy, method, args) -> method.getName().equals("playSoundEffectVolume") ? clicks[0]++ : null));
		try {
			assertEquals("---.--1 MHz", press(1)[1]);
			assertEquals("---.-12 MHz", press(2)[1]);
			assertEquals("---.--- MHz", press(10)[1]);
			// Validating 140.000 leaves the upper line at 117.975 and clears the entry. Validating
			// 121.500 swaps it in and moves 117.975 to the lower line.
			assertArrayEquals(new String[] {"117.975 MHz", "140.000 MHz"}, type("140000"));
			assertArrayEquals(new String[] {"117.975 MHz", "---.--- MHz"}, press(12));
			assertEquals("121.500 MHz", type("121500")[1]);
			assertArrayEquals(new String[] {"121.500 MHz", "117.975 MHz"}, press(12));
			// One click per tap: 3 taps, 6 digits, 1 validate, 6 digits and 1 validate make 17.
			assertEquals(17, clicks[0]);
		} finally {
			ReflectionHelpers.setStaticField(AudioManager.class, "sService", service);
		}
	}

	@Test
	public void opensAndTypesWithNoServer() throws InterruptedException {
		controller.destroy();
		standIn.destroy();
		// Waiting for the server's exit means the reopened activity finds nothing listening, so
		// its background connect fails while the keypad still works.
		standIn.waitFor();
		openApp();
		type("121500");
		assertArrayEquals(new String[] {"121.500 MHz", "117.975 MHz"}, press(12));
	}

	@Test
	public void tunesTheRadio() throws InterruptedException {
		await(() -> received.contains("frequency 117975000"));
		type("140000");
		press(12);
		type("121500");
		press(12);
		await(() -> received.contains("frequency 121500000"));
		// The rejected 140.000 sends no frequency command.
		assertEquals(Arrays.asList("frequency 117975000", "frequency 121500000"), receivedStartingWith("frequency"));
	}

	@Test
	public void setsTheGain() throws InterruptedException {
		int middle = (DrawView.POS_CURSOR_MINI_X + DrawView.POS_CURSOR_MAXI_X) / 2;
		drag(DrawView.POS_CURSOR_GAIN_Y, DrawView.POS_CURSOR_MINI_X, middle);
		drag(DrawView.POS_CURSOR_GAIN_Y, middle, 0);
		await(() -> received.contains("agc 1"));
		// Dragging to the middle sends manual gain mode, then 254 as both tuner gain and stage-1
		// IF gain; dragging to 0 sends automatic gain mode, then AGC on.
		assertEquals(Arrays.asList("gain mode 1", "gain 254", "if gain stage 1 254", "gain mode 0", "agc 1"),
				receivedStartingWith("gain", "if gain", "agc"));
	}

	@Test
	public void playsTheStationOnlyWhereItIs() throws InterruptedException {
		await(() -> received.contains("frequency 117975000"));
		// At 117.975 MHz the station lies 3.525 MHz off, beyond the server's 1.024 MHz half band,
		// so only noise arrives and the test expects the squelch to stay shut.
		Thread.sleep(1000);
		assertEquals(0, audio.size());
		type("121500");
		press(12);
		await(() -> audio.size() > 10);
		assertTrue(toneShare(audio.get(audio.size() - 1)) > 0.8);
	}

	@Test
	public void squelchShutsAndOpens() throws InterruptedException {
		type("121500");
		press(12);
		await(() -> audio.size() > 10);
		// Dragging past the right end raises the threshold; the 500 ms pause lets blocks already
		// demodulated arrive before the list is cleared.
		drag(DrawView.POS_CURSOR_SQUELCH_Y, DrawView.POS_CURSOR_MINI_X, DrawView.TAILLE_IMAGE_X);
		Thread.sleep(500);
		audio.clear();
		Thread.sleep(1000);
		assertEquals(0, audio.size());
		// Dragging back to 0 lowers the threshold so audio returns.
		drag(DrawView.POS_CURSOR_SQUELCH_Y, DrawView.POS_CURSOR_MAXI_X, 0);
		await(() -> audio.size() > 10);
	}
}
