package i.gh.mt.am.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.sibimobilelab.amazebrowses.R;

import app.browser.PermissionUtils;
import app.prefs.BrowserApp;
import amaze.services.BubbleService;
import amaze.view.TextItemAdapter;
import i.gh.mt.am.db.BookmarkItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

/**
 * Activity that receives a URL and hands it to the bubble service.
 *
 */
public class UrlIntentActivity extends Activity
{

	/**
	 * initialRecord holds the URL from the launching intent. newRecord is set only when another
	 * URL intent arrives, and UrlOpenTask opens the URL only while newRecord is still null.
	 */
	BookmarkItem initialRecord = null, newRecord = null;
	private Timer openTimer = null;
	boolean urlOpened = false;

	final void openUrlInBrowser(String url)
	{
		// The bubble service opens the URL; this activity never loads the page itself.
		startService(new Intent(this, BubbleService.class).setAction("OPEN_URL").putExtra("URL", url));
	} // openUrlInBrowser

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		if (intent == null)
		{
			finish();
		} else
		{
			String incomingAction = intent.getAction();

			if (intent.getData() == null && !"launch_bubble".equals(incomingAction))
			{
				// Error in invoking this activity with a null URI: only the bubble launch carries none
				return;
			} // if

			// Make the status bar transparent
			// This is only done for Lollipop+ OS

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// Change color of status bar
				getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
			} // if

			if (!PermissionUtils.canDrawOverlays(this))
			{
				// Permission missing: show the request dialog
				PermissionUtils.showOverlayPermissionDialog(this);
			} // if
			else if ("launch_bubble".equals(incomingAction))
			{
				// This action carries no URL, so the intent data is not read on this path.
				startService(new Intent(BrowserApp.getInstance().getApplicationContext(), BubbleService.class).setAction("launch_bubble"));
				finish();
			} else
			{
				initialRecord = new BookmarkItem();
				initialRecord.title = getString(R.string.album_untitled);
				// Every other action reaches this line, so the intent must carry data here.
				initialRecord.url = getIntent().getData().toString();
				initialRecord.timestamp = System.currentTimeMillis();

				// schedule a task that opens the URL,
				// unless a new intent arrives first and
				// cancels this Timer
				UrlOpenTask urlOpenTask = new UrlOpenTask(UrlIntentActivity.this);
				openTimer = new Timer();
				// A new intent has 512 ms to cancel this task. Timer runs the task on its own
				// background thread, not the main thread.
				openTimer.schedule(urlOpenTask, 512);
			} // else
		} // else
	} // onCreate

	@Override
	public void onDestroy()
	{
		if (openTimer != null)
		{
			// Cancelling stops a pending task from opening the URL and calling finish after the
			// activity is destroyed.
			openTimer.cancel();
		} // if

		initialRecord = null;
		newRecord = null;
		openTimer = null;
		urlOpened = false;

		super.onDestroy();
	} // onDestroy

	@Override
	public void onNewIntent(Intent intent)
	{
		// An intent without data, or one arriving before a URL was recorded, just finishes the
		// activity.
		if (intent != null && intent.getData() != null && initialRecord != null)
		{
			if (openTimer != null)
			{
				openTimer.cancel(); // Prevent the scheduled opening task being executed
			} // if

			newRecord = new BookmarkItem();
			newRecord.title = getString(R.string.album_untitled);
			newRecord.url = intent.getData().toString();
			newRecord.timestamp = System.currentTimeMillis();

			// The same URL arriving twice within the delay shows the holder menu instead. A
			// different URL is opened at once, and the first URL is dropped.
			if (initialRecord.url.equals(newRecord.url))
			{
				// This is a repeat of the prior URL:
				// open a small dialog with the holder menu options
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
				dlgAlert.setCancelable(true);

				View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_list, null, false);

				dlgAlert.setView(dialogLayout);

				final String[] holderItems = getResources().getStringArray(R.array.holder_menu);
				List<String> items = new ArrayList<>(); // initializing it
				items.addAll(Arrays.asList(holderItems)); // adding the array's items

				// Loading the above menu items list in the dialog list view
				ListView dialogListView = dialogLayout.findViewById(R.id.dialog_list);
				TextItemAdapter adapter =
						new TextItemAdapter(this, items);
				dialogListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				final AlertDialog alertDialog = dlgAlert.create();
				alertDialog.setOnCancelListener(new CancelListener(this));
				alertDialog.show();

				dialogListView.setOnItemClickListener(new ItemClickListener(this, alertDialog));
			} else
			{
				// Open the new URL
				openUrlInBrowser(newRecord.url);
				urlOpened = true;
				finish();
			} // else
		} else
		{
			finish();
		} // else
	} // onNewIntent
} // UrlIntentActivity
