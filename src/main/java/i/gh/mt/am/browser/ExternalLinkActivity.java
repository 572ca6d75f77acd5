/*
 * Takes links opened from other apps and passes them to BrowserActivity after a short wait.
 * onCreate records the link and schedules a task 512 ms later that opens it and closes the screen.
 * If another link arrives through onNewIntent first, the timer is cancelled. A different link then
 * opens at once, while the same link again shows a menu to open it, add a shortcut or share it.
 * onDestroy cancels the timer, may send an "Open Background" analytics event, and clears all four
 * fields.
 */
package i.gh.mt.am.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.sibimobilelab.amazebrowses.R;

import app.prefs.BrowserApp;
import i.gh.mt.am.db.BookmarkItem;
import app.browser.ExternalIntents;
import app.browser.ShortcutUtils;
import amaze.view.TextItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExternalLinkActivity extends Activity {

  /**
   * initialRecord is the first link. newRecord is set only by onNewIntent, and the delayed task
   * opens initialRecord only while newRecord is still null.
   */
  BookmarkItem initialRecord = null;
  private BookmarkItem newRecord = null;
  private Timer timer = null;
  private boolean openedInBackground = false;

  /**
   * Sends the OPEN_URL action with a URL extra to BrowserActivity; this screen itself is not
   * finished here.
   */
  final void launchBrowser(final String url) {
    startActivity(new Intent(this, BrowserActivity.class)
                        .setAction("OPEN_URL").putExtra("URL", url));
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With no intent or no data URI, nothing is scheduled and the screen finishes at once.
    if (getIntent() != null && getIntent().getData() != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // setStatusBarColor exists only from Lollipop, hence the version check.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
      }
      (initialRecord = new BookmarkItem()).title = getString(R.string.album_untitled);
      // The URL is the data URI as a string, and the title is the untitled placeholder string.
      initialRecord.url = getIntent().getData().toString();
      initialRecord.timestamp = System.currentTimeMillis();
      // This runs on the Timer's own thread and hands its work to the UI thread, where it takes
      // its turn with onNewIntent and onDestroy.
      final TimerTask task = new TimerTask() {
        @Override
        public final void run() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // initialRecord is null after onDestroy clears it, and a non-null newRecord means
              // onNewIntent has taken over. The screen finishes either way.
              if (ExternalLinkActivity.this.initialRecord != null &&
                  ExternalLinkActivity.this.newRecord == null) {
                ExternalLinkActivity.this.launchBrowser(ExternalLinkActivity.this.initialRecord.url);
              }
              ExternalLinkActivity.this.finish();
            }
          });
        }
      };
      timer = new Timer();
      // The delay is 512 milliseconds and the task runs once.
      timer.schedule(task, 512L);
    } else {
      finish();
    }
  }

  @Override
  public void onDestroy() {
    if (timer != null) {
      // cancel stops a task still waiting, but a Runnable already posted to the UI thread still
      // runs. It then finds initialRecord null and opens nothing.
      timer.cancel();
    }
    if (openedInBackground) {
      BrowserApp.getInstance().getTracker()
          .send(new HitBuilders.EventBuilder()
                    .setCategory("Open Background").build());
    }
    initialRecord = null;
    newRecord = null;
    timer = null;
    openedInBackground = false;
    super.onDestroy();
  }

  @Override
  public void onNewIntent(final Intent intent) {
    // A new intent without data, or arriving when no first link was recorded, just closes the
    // screen.
    if (intent != null && intent.getData() != null && initialRecord != null) {
      // Cancelled first so the delayed task cannot also open initialRecord.
      if (timer != null) {
        timer.cancel();
      }
      (newRecord = new BookmarkItem()).title = getString(R.string.album_untitled);
      newRecord.url = intent.getData().toString();
      newRecord.timestamp = System.currentTimeMillis();
      // Example: the same link delivered twice shows the menu and still acts on initialRecord. A
      // different second link opens newRecord and drops the first.
      if (initialRecord.url.equals(newRecord.url)) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true);
        final View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_list, null, false);
        alertDialogBuilder.setView(dialogView);
        // Positions 0, 1 and 2 of holder_menu open, add a shortcut and share. Any tap then closes
        // the dialog and the screen, and cancelling the dialog also finishes.
        final String[] menuItems = this.getResources().getStringArray(R.array.holder_menu);
        final List<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(menuItems));
        final ListView listView = dialogView.findViewById(R.id.dialog_list);
        final TextItemAdapter textItemAdapter = new TextItemAdapter(this, list);
        listView.setAdapter(textItemAdapter);
        textItemAdapter.notifyDataSetChanged();
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            ExternalLinkActivity.this.finish();
          }
        });
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            switch (position) {
              case 0:
                ExternalLinkActivity.this.launchBrowser(ExternalLinkActivity.this.initialRecord.url);
                break;
              case 1:
                ShortcutUtils.addShortcut(ExternalLinkActivity.this, ExternalLinkActivity.this.initialRecord.url);
                break;
              case 2:
                ExternalIntents.shareText(ExternalLinkActivity.this, ExternalLinkActivity.this.initialRecord.title, ExternalLinkActivity.this.initialRecord.url);
                break;
            }
            dialog.hide();
            dialog.dismiss();
            ExternalLinkActivity.this.finish();
          }
        });
      } else {
        launchBrowser(newRecord.url);
        finish();
      }
    } else {
      finish();
    }
  }
}
