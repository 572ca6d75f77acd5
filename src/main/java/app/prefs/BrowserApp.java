/*
 * Application subclass that exposes itself through a static instance and lazily builds one
 * analytics tracker. It also installs a default uncaught-exception handler that hands each
 * exception to the handler that was the default before.
 */
package app.prefs;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.sibimobilelab.amazebrowses.R;

public class BrowserApp extends Application
{
	/**
	 * Null until onCreate runs, so callers such as AppSettings need the application to be created
	 * first.
	 */
	private static BrowserApp instance;
	private Tracker tracker; // analytics tracker built from R.xml.global_tracker
	private static int activeCount = 0;

	// Forwards uncaught exceptions to the previous default handler
	private Thread.UncaughtExceptionHandler uncaughtHandler;
	{
		uncaughtHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public final void uncaughtException(Thread t, Throwable e)
			{
				defaultHandler.uncaughtException(t, e);
			}
		};
	} // initializer block

	/**
	 * Field initializers and the block above run in textual order before the constructor body, so
	 * this captures the previous default handler before the constructor replaces it.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public BrowserApp()
	{
		Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
	} // constructor

	public static BrowserApp getInstance()
	{
		return instance;
	}

	public final synchronized Tracker getTracker()
	{
		if (tracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.enableAutoActivityReports(this);
			tracker = analytics.newTracker(R.xml.global_tracker);
		} // if
		return tracker;
	} // getTracker

	public final synchronized void incrementActivityCount()
	{
		activeCount++;
	} // incrementActivityCount

	public final synchronized void decrementActivityCount()
	{
		activeCount--;
	} // decrementActivityCount

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;

		// Set up the tracker with automatic activity reports
		getTracker();
	} // onCreate
} // BrowserApp
