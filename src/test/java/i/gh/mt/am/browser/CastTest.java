/*
 * Robolectric tests that drive the main activity's media list to cast a stored clip through the
 * Cast framework. setUp stores one media row, and castFirstItem opens that row's menu and picks
 * Cast. Each test then checks one path. With a live session, the clip is queued and the wake
 * service starts. Without a session, a route chooser waits ten seconds for one. With no cast
 * context, the activity says so in a snackbar. tearDown resets the static cast state so neither a
 * session nor the unavailable flag carries into the next test.
 */
package i.gh.mt.am.browser;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import amaze.services.CastWakeService;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.extractor.DownloadInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // One media row gives the list a first child to click; the test itself only compares its
        // URL as a string.
        DownloadInfo info = new DownloadInfo();
        info.url = "http://127.0.0.1:1/clip.mp4";
        info.fileName = "clip.mp4";
        info.mimeType = "video/mp4";
        info.time = System.currentTimeMillis();
        BrowserDao dao = new BrowserDao(app);
        dao.openDatabase(true);
        dao.insertMedia(info);
        // The helper is closed before any activity is built, so the activity opens the database on
        // its own.
        dao.dbHelper.close();
    }

    @After
    public void tearDown() {
        // The third test sets this flag to false, and a started session lives in the shared
        // instance, so both are reset for the next test.
        CastContext.available = true;
        ReflectionHelpers.setStaticField(CastContext.class, "instance", null);
    }

    private SessionManager sessions() {
        return CastContext.getSharedInstance(app).getSessionManager();
    }

    /** Opens the media list and picks Cast in the first item's menu. */
    private void castFirstItem() {
        // The activity is built once per test and then reused, so the second cast in
        // castWithoutSessionWaitsTenSecondsForOne checks pendingCast on the same instance.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs posted work so the list has its rows before a child is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.media_list_rv);
        list.getChildAt(0).findViewById(R.id.media_item).performClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_list);
        menu.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void castWithSessionLoadsQueueAndStartsWakeService() {
        sessions().startSession();
        RemoteMediaClient client = sessions().getCurrentCastSession().getRemoteMediaClient();
        // An empty queue loaded with REPEAT_ALL lets the test show that casting keeps the existing
        // repeat mode while replacing the items.
        client.queueLoad(new MediaQueueItem[0], 0, MediaStatus.REPEAT_MODE_REPEAT_ALL, 0L, null);
        castFirstItem();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText title = dialog.findViewById(R.id.edt_cast_title);
        // The title starts empty while the subtitle is prefilled with the file name.
        assertEquals("", title.getText().toString());
        assertEquals("clip.mp4", ((EditText) dialog.findViewById(R.id.edt_cast_subtitle)).getText().toString());
        title.setText("My clip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MediaStatus status = client.getMediaStatus();
        assertEquals(MediaStatus.REPEAT_MODE_REPEAT_ALL, status.getQueueRepeatMode());
        // There is exactly one item, because the clip replaced the empty queue.
        assertEquals(1, status.getQueueItems().size());
        MediaQueueItem item = status.getQueueItems().get(0);
        MediaInfo media = item.getMedia();
        assertEquals("http://127.0.0.1:1/clip.mp4", media.getContentId());
        assertEquals("video/mp4", media.getContentType());
        assertEquals("My clip", media.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        assertEquals("clip.mp4", media.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_SUBTITLE));
        assertTrue(item.getAutoplay());
        // The preload time must be exactly 20 seconds, compared with a delta of 0.
        assertEquals(20, item.getPreloadTime(), 0);
        assertEquals(CastWakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void castWithoutSessionWaitsTenSecondsForOne() {
        castFirstItem();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(activity.pendingCast);
        // Choosing the first route while a cast is pending leads straight on to the cast dialog.
        shadowOf(chooser).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        EditText subtitle = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_cast_subtitle);
        assertEquals("clip.mp4", subtitle.getText().toString());

        sessions().endCurrentSession(true);
        // Ending the session and letting ten seconds pass clears anything left from the first
        // round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        castFirstItem();
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Ten seconds with the chooser still open drop the pending cast, so picking a route
        // afterwards opens no new dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(activity.pendingCast);
        shadowOf(chooser).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutCastContextUsesNoCastLayoutAndSaysSo() {
        // With no cast context, the activity inflates a layout without the route button and shows
        // the not-initialized message.
        CastContext.available = false;
        castFirstItem();
        assertNull(activity.findViewById(R.id.media_route_button));
        TextView bar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.chromecast_session_not_initilized), bar.getText().toString());
    }
}
