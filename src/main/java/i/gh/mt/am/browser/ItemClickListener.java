/*
 * Handles a tap in the holder-menu list shown for a repeated URL. The list position picks open in
 * browser, add shortcut or share, and every tap then closes the dialog and finishes the activity.
 */
package i.gh.mt.am.browser;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.browser.ExternalIntents;
import app.browser.ShortcutUtils;

final class ItemClickListener implements AdapterView.OnItemClickListener
{
	// Receives the UrlIntentActivity instance
	final UrlIntentActivity activity;
	final AlertDialog dialog;

	ItemClickListener(UrlIntentActivity activity, AlertDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	} // constructor

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent;
		// Positions follow the order of the holder_menu string array; any other position does
		// nothing but still closes the menu.
		switch (position)
		{
			case 0: // Open the URL in BrowserActivity
				intent = new Intent(activity, BrowserActivity.class);
				intent.putExtra("OPEN", activity.initialRecord.url);
				activity.startActivity(intent);

				break;

			case 1: // Create shortcut
				ShortcutUtils.addShortcut(activity, activity.initialRecord.url);

				break;

			case 2: // Share link
				ExternalIntents.shareText(activity, activity.initialRecord.title, activity.initialRecord.url);

				break;

			default: // Nothing
				break;
		} // switch

		dialog.hide();
		dialog.dismiss();
		activity.finish();
	} // onItemClick
} // ItemClickListener
