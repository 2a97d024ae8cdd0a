package com.jalsavan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Start of the app: the keypad-and-display view, the rtl_tcp server that the settings name, and
 * the audio scheduler, all tuned to the bottom of the airband.
 */
public class MainActivity extends Activity {
	/** Settings naming the rtl_tcp server: "host" (default localhost) and "port" (default 1234). */
	public static final String SETTINGS = "rtl_tcp";
	/**
	 * Both are created once per onCreate; a Thread cannot be restarted, so each new activity needs
	 * a new Scheduler.
	 */
	private RtlsdrSource source;
	private Scheduler scheduler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
		source = new RtlsdrSource(settings.getString("host", "localhost"), settings.getInt("port", 1234));
		scheduler = new Scheduler(source);
		DrawView drawView = new DrawView(this);
		drawView.setSource(source, scheduler);
		// Only queues the connection; the frequency set next is sent after it, on the same command
		// thread.
		source.open();
		source.setFrequency(DrawView.FREQ_MIN);
		// The channel and the tuner start equal, so the scheduler's offset is zero and it skips
		// the frequency shift.
		scheduler.setChannelFrequency(DrawView.FREQ_MIN);
		drawView.setDisplayFrequency(DrawView.FREQ_MIN);
		setContentView(drawView);
		scheduler.start();
	}

	@Override
	protected void onDestroy() {
		// Stops the scheduler before the socket closes; its loop notices within one 100 ms packet
		// wait.
		scheduler.stopScheduler();
		source.close();
		super.onDestroy();
	}
}
