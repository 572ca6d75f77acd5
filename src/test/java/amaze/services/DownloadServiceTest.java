package amaze.services;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.downloader.core.DownloadManager;
import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;

import app.browser.DownloadUtils;
import i.gh.mt.am.browser.DownloadEditorTest;
import i.gh.mt.am.extractor.DownloadInfo;
import testutil.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The built-in manager's service: foreground, notifications, and a server that stops answering. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final File file = new File(Environment.getExternalStorageDirectory(), "AmazeDownloads/clip.mp4");
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/clip.mp4", "video/mp4", "0123456789abcdef");
        DownloadEditorTest.reset();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Keeps the server's one worker busy sending a page nobody reads, so it answers no one else. */
    public static Socket block(LocalServer server) throws IOException {
        server.pages.put("/big", new LocalServer.Page(200, "video/mp4", new byte[1 << 24]));
        Socket socket = new Socket("127.0.0.1", URI.create(server.url("/")).getPort());
        socket.getOutputStream().write("GET /big HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
        socket.getInputStream().read();
        return socket;
    }

    /** Runs the service the last startService asked for, then the download's events one by one until it leaves the foreground. */
    private void runService(boolean[] progressShown) throws InterruptedException {
        Intent start = shadowOf(app).getNextStartedService();
        DownloadService service = Robolectric.buildService(DownloadService.class, start).get();
        service.onCreate(); // back to back: the events already queued reach the service once it is in the foreground
        service.onStartCommand(start, 0, 1);
        assertTrue(DownloadService.isForeground());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && DownloadService.isForeground(); ) {
            if (looper.isIdle()) Thread.sleep(25);
            else looper.runOneTask();
            Notification n = notifications.getNotification(101);
            progressShown[0] |= n != null && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100;
        }
        assertFalse(DownloadService.isForeground());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void builtInDownloadRunsInForegroundWithNotifications() throws Exception {
        DownloadEditorTest.download(server, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        looper.runOneTask(); // only the click: the download's events wait for the service
        boolean[] progressShown = {false};
        runService(progressShown);
        assertTrue(progressShown[0]);
        Notification done = notifications.getNotification(101);
        assertEquals("clip.mp4", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Completed", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("0123456789abcdef", new String(Files.readAllBytes(file.toPath())));
    }

    /** Downloads the server's name with the built-in manager, until the service leaves the foreground. */
    private DownloadInfo download(String name) throws InterruptedException {
        DownloadInfo info = new DownloadInfo();
        info.url = server.url("/" + name);
        info.fileName = name;
        DownloadUtils.enqueueDownload(app, info, file.getParent());
        runService(new boolean[1]);
        return info;
    }

    /** Downloads the server's name with the built-in manager; it ends with a lost connection. */
    private DownloadInfo downloadEndsLost(String name) throws InterruptedException {
        DownloadInfo info = download(name);
        assertEquals(app.getString(R.string.connection_lost),
                notifications.getNotification(101).extras.getString(Notification.EXTRA_TEXT));
        return info;
    }

    @Test
    public void stalledServerEndsLostNotCompleted() throws Exception {
        DownloadManager.timeout = 500;
        try (Socket blocker = block(server)) {
            downloadEndsLost("clip.mp4");
        }
        assertTrue(DownloadManager.getInstance().database.getItems(5).isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void httpErrorEndsLikeALostConnectionAndARefusedDownloadStaysOutOfTheForeground() throws Exception {
        DownloadInfo info = downloadEndsLost("gone.mp4");
        assertEquals(1, DownloadManager.getInstance().database.getItems(3).size()); // paused: Start is offered
        // Download again while the task is still listed unfinished: refused, the service is not asked.
        DownloadUtils.enqueueDownload(app, info, file.getParent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedMergeAndUnknownTaskLeaveTheForeground() throws Exception {
        assertTrue(file.mkdirs()); // a folder holds the file's place: the chunks can't be merged into it
        download("clip.mp4");
        assertEquals(1, DownloadManager.getInstance().database.getItems(4).size());

        // Starting a task the manager does not hold runs nothing, so the service stays out of the foreground.
        DownloadUtils.startDownloadTask(app, 99);
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        assertFalse(DownloadService.isForeground());
    }
}
