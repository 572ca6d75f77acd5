/*
 * Robolectric tests drive the downloads activity against a LocalServer that serves three small mp4
 * bodies. Each download is enqueued through DownloadUtils into a folder on external storage, and
 * the tests then read back the queue and finished lists. The first test stalls one transfer,
 * pauses it, and then resumes it by running DownloadService by hand. The second test lets three
 * downloads finish and works through the row menus. Helpers poll with the main looper idling,
 * reach into each tab fragment's RecyclerView, and pick menu entries by their label.
 */
package i.gh.mt.am.browser;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.downloader.core.DownloadManager;
import com.downloader.core.DownloadRepository;
import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import amaze.services.DownloadService;
import amaze.services.DownloadServiceTest;
import app.browser.DownloadUtils;
import i.gh.mt.am.extractor.DownloadInfo;
import testutil.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads screen: its queue and finished tabs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRefreshableTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * The same folder path is passed to every enqueueDownload call, and the tests check it for the
     * finished files.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "AmazeDownloads");
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Serves "/a.mp4", "/b.mp4" and "/c.mp4" as video/mp4, with bodies "a-body", "b-body" and
        // "c-body".
        for (String name : new String[]{"a", "b", "c"}) server.serve("/" + name + ".mp4", "video/mp4", name + "-body");
        DownloadEditorTest.reset();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper on each pass so UI updates posted
     * from worker threads get to run. The final assert fails the test on timeout instead of
     * letting it hang.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            looper.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void enqueue(String name) {
        DownloadInfo info = new DownloadInfo();
        // The name already carries its extension, so "a.mp4" becomes the server path "/a.mp4" and
        // also the saved file name.
        info.url = server.url("/" + name);
        info.fileName = name;
        DownloadUtils.enqueueDownload(app, info, folder.getPath());
    }

    /** The list of tab 0 (queue) or 1 (finished). */
    private static RecyclerView list(DownloadRefreshable screen, int tab) {
        // The fragment list index stands for the tab, so this depends on the queue fragment being
        // added before the finished one.
        return screen.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.download_rv);
    }

    private static TextView row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // must ask only for rows already on screen.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Clicks a row and picks the menu entry with that label. */
    private void choose(RecyclerView list, int position, String label) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Scans the dialog's entries for the label, so tests do not depend on the order of the
        // menu entries.
        int i = 0;
        while (!label.equals(menu.getItemAtPosition(i))) i++;
        menu.performItemClick(null, i, i);
        looper.idle();
    }

    @Test
    public void queueShowsProgressPausesAndResumes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1024 blocks with 512 free and 512 available; at Robolectric's 4096-byte block
        // size, 512 × 4096 = 2,097,152 bytes, shown as "2MB free".
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 512, 512);
        DownloadRefreshable screen = Robolectric.buildActivity(DownloadRefreshable.class).setup().get();
        looper.idle();
        assertEquals(folder.getPath() + ":", ((TextView) screen.findViewById(R.id.download_folder_tv)).getText().toString());
        assertEquals("2MB free", ((TextView) screen.findViewById(R.id.free_space_tv)).getText().toString());
        // The first launch shows a warning dialog. Building a second activity leaves that same
        // dialog as the latest one, so no new one was shown.
        android.app.Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        Robolectric.buildActivity(DownloadRefreshable.class).setup();
        assertSame(warning, ShadowDialog.getLatestDialog()); // shown once only

        // The server answers the download's first request, then is kept busy: the transfer stalls.
        DownloadRepository repository = DownloadManager.getInstance().repository;
        Socket blocker;
        // While the test holds this object's monitor, any download code that synchronizes on the
        // same task store has to wait. That keeps the transfer from moving on until the server is
        // blocked.
        synchronized (repository.taskStore) {
            enqueue("a.mp4");
            // Chunk rows for download id 1 exist only once the first request has been answered.
            waitFor(() -> !repository.chunkStore.findChunks(1).isEmpty());
            // The returned socket is kept and closed before resuming, so the server can answer
            // again.
            blocker = DownloadServiceTest.block(server);
        }
        RecyclerView queue = list(screen, 0);
        // The ETA text takes the form "…s left" once progress is reported, and the stalled
        // transfer shows a speed of 0.00 Kbs.
        waitFor(() -> row(queue, 0, R.id.eta_tv).getText().toString().endsWith("s left"));
        assertEquals("0.00 Kbs", row(queue, 0, R.id.speed_tv).getText().toString());
        assertEquals("a.mp4", row(queue, 0, R.id.download_title).getText().toString());

        // Tapping a running row opens a confirm dialog, and its positive button pauses the
        // download.
        queue.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Paused".equals(row(queue, 0, R.id.speed_tv).getText().toString()));

        blocker.close();
        // Clears earlier service starts so that the next started service is the one sent by
        // Resume.
        shadowOf(app).clearStartedServices();
        choose(queue, 0, "Resume");
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("action_start_download_id", resume.getAction());
        // Robolectric does not run started services on its own, so the service is built and given
        // the intent by hand.
        DownloadService service = Robolectric.buildService(DownloadService.class, resume).get();
        service.onCreate();
        service.onStartCommand(resume, 0, 1);
        RecyclerView finished = list(screen, 1);
        // Completion is taken to mean one row in the finished tab and the service out of the
        // foreground.
        waitFor(() -> finished.getAdapter().getItemCount() == 1 && !DownloadService.isForeground());
        assertEquals("a.mp4", row(finished, 0, R.id.download_title).getText().toString());
        // The row stays in the queue tab and shows "Completed".
        assertEquals("Completed", row(queue, 0, R.id.speed_tv).getText().toString());
        assertTrue(new File(folder, "a.mp4").exists());
    }

    @Test
    public void menusOpenRemoveAndDelete() throws Exception {
        DownloadRefreshable screen = Robolectric.buildActivity(DownloadRefreshable.class).setup().get();
        // Nothing blocks the server here, so all three downloads run to the finished tab.
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) enqueue(name);
        RecyclerView queue = list(screen, 0), finished = list(screen, 1);
        waitFor(() -> finished.getAdapter().getItemCount() == 3);

        // The queue is ordered newest first, so position 2 is a.mp4. Deleting it removes both the
        // file and the queue row.
        choose(queue, 2, "Delete file"); // newest first: a is last
        assertFalse(new File(folder, "a.mp4").exists());
        assertEquals(2, queue.getAdapter().getItemCount());

        // In the finished list, position 0 is c.mp4. Open starts an ACTION_VIEW with a file URI
        // and the mp4 type.
        choose(finished, 0, "Open");
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file://" + folder + "/c.mp4", open.getDataString());
        assertEquals("video/mp4", open.getType());
        // Removing from the list drops the row but keeps the file, which makes b.mp4 the new
        // position 0.
        choose(finished, 0, "Remove from list");
        assertTrue(new File(folder, "c.mp4").exists());
        choose(finished, 0, "Delete file");
        assertFalse(new File(folder, "b.mp4").exists());
        // Once both remaining rows are gone, this database query returns nothing.
        assertTrue(DownloadManager.getInstance().database.getItems(5).isEmpty());
    }
}
