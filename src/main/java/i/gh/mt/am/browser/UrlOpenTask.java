package i.gh.mt.am.browser;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and hands its work to the UI thread, where it takes its turn with
 * onNewIntent and onDestroy. It opens the first URL only if no second intent arrived, and finishes
 * the activity either way.
 */
final class UrlOpenTask extends TimerTask
{

	final UrlIntentActivity activity;

	UrlOpenTask(UrlIntentActivity activity)
	{
		super();
		this.activity = activity;
	} // constructor

	@Override
	public final void run()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (activity.initialRecord != null && activity.newRecord == null)
				{
					activity.urlOpened = true;
					activity.openUrlInBrowser(activity.initialRecord.url);
				} // if
				activity.finish();
			}
		});
	} // run
} // UrlOpenTask
