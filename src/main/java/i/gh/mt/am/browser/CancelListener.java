/*
 * Finishes the UrlIntentActivity when its holder-menu dialog is cancelled, so dismissing the menu
 * also ends the activity.
 */
package i.gh.mt.am.browser;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener
{

	// Receives the UrlIntentActivity instance
	final UrlIntentActivity activity;

	CancelListener(UrlIntentActivity activity)
	{
		this.activity = activity;
	} // constructor

	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
		activity.finish();
	} // onCancel
} // CancelListener
