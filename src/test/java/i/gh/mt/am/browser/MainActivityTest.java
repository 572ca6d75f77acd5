/*
 * Robolectric tests cover the media list activity. Each test writes rows to the MEDIA table
 * through BrowserDao, with a title, a LocalServer URL, a page URL and a timestamp set back by a
 * given age, and then opens a fresh activity that reads them. Helpers open a row's item menu, pick
 * entries by index, read the clipboard, and check toolbar item visibility. The tests cover the
 * one-day window, the item actions and undo, YouTube limits, unserved links, selection mode, and
 * clear-all. AsyncTask work runs on the calling thread, so it has finished before the looper is
 * idled.
 */
package i.gh.mt.am.browser;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import amaze.services.BubbleService;
import app.browser2.TabManager;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.extractor.DownloadInfo;
import testutil.LocalServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Only /clip.mp4 is served. Rows pointing at /gone.mp4 therefore get no answer from the
        // server.
        server = new LocalServer().serve("/clip.mp4", "video/mp4", "data");
        // Runnable::run makes each AsyncTask execute on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.close();
        // TabManager's callback is static, and one test sets it to a BubbleService, so it is
        // cleared to keep that from reaching later tests.
        TabManager.setCurrentCallback(null);
    }

    private void insert(String title, String path, String pageUrl, long age) {
        DownloadInfo info = new DownloadInfo();
        info.title = title;
        info.url = server.url(path);
        info.mimeType = "video/mp4";
        info.pageUrl = pageUrl;
        // The row's time is now minus age. For example, 90,000,000 ms is 25 hours back, which is
        // past the one-day window the list shows.
        info.time = System.currentTimeMillis() - age;
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(true);
        dao.insertMedia(info);
        dao.dbHelper.close();
    }

    private long rows() {
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(false);
        // Counts every MEDIA row, including rows the list hides because of their age.
        long n = DatabaseUtils.queryNumEntries(dao.database, "MEDIA");
        dao.dbHelper.close();
        return n;
    }

    private void open() {
        // A new activity is built on each call, so the list reloads whatever the table holds now.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        list = activity.findViewById(R.id.media_list_rv);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one token per visible row: the title, then "+" if its checkbox is checked, "-" if
     * unchecked, and nothing if the checkbox is hidden. For example, "c- b+ a-" means selection
     * mode with only b checked.
     */
    private String titles() {
        idle();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.checkbox);
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.media_title_tv)).getText())
                    .append(box.getVisibility() != View.VISIBLE ? "" : box.isChecked() ? "+" : "-").append(' ');
        }
        return s.toString().trim();
    }

    /** Clicks the row and returns its item menu. */
    private AlertDialog menuOf(int row) {
        list.getChildAt(row).findViewById(R.id.media_item).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void pick(AlertDialog menu, int entry) {
        ((ListView) menu.findViewById(R.id.dialog_list)).performItemClick(null, entry, entry);
        idle();
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing has been copied, so tests can assert that a copy did not
        // happen.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private boolean visible(int menuItem) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(menuItem).isVisible();
    }

    @Test
    public void listShowsLastDayNewestFirstOrEmptyView() {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        // "old" is 25 hours back and drops out, while "hour" and "now" are shown newest first.
        insert("old", "/clip.mp4", "http://a.com/", 90000000L);
        insert("hour", "/clip.mp4", "http://a.com/", 3600000L);
        insert("now", "/clip.mp4", "http://a.com/", 0);
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("now hour", titles());
    }

    @Test
    public void itemMenuPlaysCopiesShowsWebpageAndDeletesWithUndo() {
        insert("clip", "/clip.mp4", "http://a.com/page", 0);
        open();
        // Play starts a chooser that wraps a VIEW intent carrying the media URL and the video/mp4
        // type.
        pick(menuOf(0), 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url("/clip.mp4") + " video/mp4", play.getDataString() + " " + play.getType());
        pick(menuOf(0), 3);
        assertEquals(server.url("/clip.mp4"), clipboard());

        // Delete hides the row at once, and the snackbar's action brings it back.
        pick(menuOf(0), 5);
        assertEquals("", titles());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("clip", titles());
        // The swipe callback is read by reflection from the activity's touchHelper field and
        // called directly, as a left swipe would call it.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "touchHelper"), "mCallback");
        swipe.onSwiped(list.getChildViewHolder(list.getChildAt(0)), ItemTouchHelper.LEFT);
        // Advancing the clock 5 s lets the snackbar time out, and only then is the row gone from
        // the table.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, rows());

        insert("clip", "/clip.mp4", "http://a.com/page", 0);
        open();
        // With no TabManager callback set, show webpage starts BrowserActivity with OPEN_URL and
        // the page URL, and this activity finishes.
        pick(menuOf(0), 4);
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName() + " OPEN_URL http://a.com/page",
                show.getComponent().getClassName() + " " + show.getAction() + " " + show.getStringExtra("URL"));
        assertTrue(activity.isFinishing());
        open();
        // With a BubbleService as the current callback, the same entry starts a service with
        // OPEN_URL instead of an activity.
        TabManager.setCurrentCallback(Robolectric.buildService(BubbleService.class).get());
        pick(menuOf(0), 4);
        assertEquals("OPEN_URL", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void youtubeItemToastsInsteadOfDownloadAndCopy() {
        // A page URL on m.youtube.com makes both copy and download show toasts, and nothing
        // reaches the clipboard.
        insert("yt", "/clip.mp4", "https://m.youtube.com/watch?v=1", 0);
        open();
        pick(menuOf(0), 3);
        assertEquals(app.getString(R.string.toast_cannot_copy_yt_link), ShadowToast.getTextOfLatestToast());
        pick(menuOf(0), 2);
        assertEquals(app.getString(R.string.toast_download_yt_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(clipboard());
    }

    @Test
    public void brokenLinkAllowsOnlyShowWebpageAndDelete() {
        // Both rows point at an unserved path. The one-hour-old row gets the "outdated" title, and
        // the one-minute-old row gets the "corrupted" title.
        insert("new", "/gone.mp4", "http://a.com/", 60000L);
        insert("old", "/gone.mp4", "http://a.com/", 3600000L);
        open();
        AlertDialog menu = menuOf(1);
        assertEquals(app.getString(R.string.link_outdated), ((TextView) menu.findViewById(R.id.dialog_title)).getText().toString());
        // Play and copy on the failed link do nothing: no activity is started and the clipboard
        // stays empty.
        pick(menu, 0);
        pick(menuOf(1), 3);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(clipboard());
        menu = menuOf(0);
        assertEquals(app.getString(R.string.link_corrupted), ((TextView) menu.findViewById(R.id.dialog_title)).getText().toString());
        // Deleting the newer row leaves only "old", and show webpage still starts an activity for
        // it.
        pick(menu, 5);
        assertEquals("old", titles());
        pick(menuOf(0), 4);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void selectionModeSelectsAndRemovesSelected() {
        insert("old", "/clip.mp4", "http://a.com/", 90000000L);
        insert("a", "/clip.mp4", "http://a.com/", 3000L);
        insert("b", "/clip.mp4", "http://a.com/", 2000L);
        insert("c", "/clip.mp4", "http://a.com/", 1000L);
        open();
        // A long click enters selection mode and checks only the pressed row. "old" is outside the
        // day window and is not listed.
        assertTrue(list.getChildAt(1).findViewById(R.id.media_item).performLongClick());
        assertEquals("c- b+ a-", titles());
        // In selection mode the toolbar swaps select for remove-selected and cancel.
        assertTrue(visible(R.id.remove_selected_item) && visible(R.id.cancel_item) && !visible(R.id.select_item));
        shadowOf(activity).clickMenuItem(R.id.select_reverse_item);
        assertEquals("c+ b- a+", titles());
        shadowOf(activity).clickMenuItem(R.id.deselect_all_item);
        assertEquals("c- b- a-", titles());
        shadowOf(activity).clickMenuItem(R.id.select_all_item);
        assertEquals("c+ b+ a+", titles());
        shadowOf(activity).clickMenuItem(R.id.cancel_item);
        assertEquals("c b a", titles());
        assertTrue(visible(R.id.select_item) && !visible(R.id.cancel_item));

        shadowOf(activity).clickMenuItem(R.id.select_item);
        assertEquals("c- b- a-", titles());
        // Back leaves selection mode and consumes the key, so the activity does not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("c b a", titles());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.select_item);
        // Remove with nothing checked only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.remove_selected_item);
        assertEquals(app.getString(R.string.toast_no_item_selected), ShadowToast.getTextOfLatestToast());
        // In selection mode a tap toggles a row's checkbox instead of opening its menu. Here c and
        // a are checked.
        list.getChildAt(0).findViewById(R.id.media_item).performClick();
        list.getChildAt(2).findViewById(R.id.media_item).performClick();
        shadowOf(activity).clickMenuItem(R.id.remove_selected_item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("b", titles());
        assertEquals(1, rows());
    }

    @Test
    public void clearAllMediaAfterConfirmation() {
        insert("a", "/clip.mp4", "http://a.com/", 0);
        insert("b", "/clip.mp4", "http://a.com/", 1000L);
        open();
        shadowOf(activity).clickMenuItem(R.id.clear_item);
        // The negative button keeps both rows, and the positive one empties both the list and the
        // table.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, rows());
        shadowOf(activity).clickMenuItem(R.id.clear_item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("", titles());
        assertEquals(0, rows());
    }
}
