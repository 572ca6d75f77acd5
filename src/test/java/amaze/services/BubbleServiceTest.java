/*
 * Robolectric tests drive BubbleService the way users reach it: links sent to UrlIntentActivity,
 * taps, drags and long presses on the overlay head, and commands from BrowserActivity and the
 * notification. They check which views are visible and the head's position, and what TabManager
 * holds as tabs and current callback. They also check the services, activities and shortcut
 * broadcasts that get started. start keeps one service instance across commands, and idle advances
 * the paused main looper. Real sleeps let UrlIntentActivity's wait between links pass before
 * idle(0) runs what it posts. tearDown resets TabManager's static state so tabs do not leak
 * between tests.
 */
package amaze.services;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;

import amaze.view.NewTabView;
import app.browser2.AlbumListener;
import app.browser2.TabManager;
import i.gh.mt.am.browser.BrowserActivity;
import i.gh.mt.am.browser.UrlIntentActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BubbleServiceTest {
    /**
     * Every test sends this link and compares loaded URLs, "URL" and "OPEN" extras and EXTRA_TEXT
     * against it.
     */
    private static final String URL = "http://127.0.0.1/a";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BubbleService> controller;
    private BubbleService service;

    @Before
    public void setUp() {
        // Overlays are allowed by default; the permission test turns them off itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // TabManager is static, so without this reset tabs and the callback would carry into the
        // next test.
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    private static ActivityController<UrlIntentActivity> sendLink(String url) {
        // setup() runs create, start and resume, so the activity has handled the link when this
        // returns.
        return Robolectric.buildActivity(UrlIntentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
    }

    private void start(Intent intent) {
        // The service is built and created only the first time; later commands reach the same
        // instance, as on a running service. Setting controller to null forces a new instance
        // after a destroy.
        if (controller == null) {
            controller = Robolectric.buildService(BubbleService.class, intent).create();
            service = controller.get();
        }
        controller.withIntent(intent).startCommand(0, 1);
        // 500 ms of looper time lets work the command posts, such as layout changes, run before
        // assertions.
        idle(500);
    }

    private static void idle(long ms) {
        // The looper is paused: idleFor moves its clock on and runs tasks due within that span,
        // and idle(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, int x, int y) {
        // Down time and event time are both now, with meta state 0. The event goes straight to
        // headView, so x and y are the raw values given.
        long now = SystemClock.uptimeMillis();
        service.headView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private int headX() {
        // The head is an overlay window, so its position lives in its WindowManager layout params
        // rather than in the view.
        return ((WindowManager.LayoutParams) service.headView.getLayoutParams()).x;
    }

    private void openLink() throws Exception {
        sendLink(URL);
        // The wait is measured in real time, not looper time, so only a real sleep gets past it;
        // 800 ms outlasts it.
        Thread.sleep(800);
        idle(0); // the timer hands its work to the main thread
        // getNextStartedService removes the intent it returns, so later checks see only newer
        // ones.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("OPEN_URL", sent.getAction());
        start(sent);
    }

    @Test
    public void linkFromOtherAppOpensInBubble() throws Exception {
        // A view without a link has nothing to open.
        Robolectric.buildActivity(UrlIntentActivity.class, new Intent(Intent.ACTION_VIEW)).setup();
        // A VIEW intent without data starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        openLink();
        assertEquals(View.VISIBLE, service.headView.getVisibility());
        // Opening the link makes the service TabManager's callback, loads the link into a WebView
        // tab and puts the service in the foreground.
        assertSame(service, TabManager.getCurrentCallback());
        assertEquals(URL, shadowOf((WebView) TabManager.getCurrentTab()).getLastLoadedUrl());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void withoutOverlayPermissionTheDialogShows() throws Exception {
        // With overlays refused, the activity shows the permission dialog instead of handing the
        // link on.
        ShadowSettings.setCanDrawOverlays(false);
        UrlIntentActivity activity = sendLink(URL).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_overlay_title), shadowOf(dialog).getTitle().toString());
        // The positive button opens the overlay-permission settings and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
        Thread.sleep(800);
        idle(0);
        // Even after the wait, nothing opens in the bubble for the link that met the dialog.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sameLinkTwiceShowsHolderMenu() throws Exception {
        // A different link within the wait opens at once.
        sendLink(URL).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL + "b")));
        // The second, different link reaches the service at once, carried in the "URL" extra.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(URL + "b", started.get(started.size() - 1).getStringExtra("URL"));
        Thread.sleep(800);
        idle(0);
        // Cleared so that only the menu's effects are seen after the loop.
        shadowOf(app).clearStartedServices();
        // Each pass sends URL twice in a row; the second copy inside the wait opens a dialog of
        // three items, and pass n clicks item n, which finishes the activity.
        for (int item = 0; item < 3; item++) {
            ActivityController<UrlIntentActivity> c = sendLink(URL);
            c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
            ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_list);
            assertEquals(3, list.getAdapter().getCount());
            list.performItemClick(null, item, item);
            assertTrue(c.get().isFinishing());
        }
        // Item 0 started an activity whose EXTRA_TEXT ends with URL, item 1 opened BrowserActivity
        // with "OPEN" set to URL, and item 2 broadcast a shortcut pointing at URL.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(URL));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(URL, open.getStringExtra("OPEN"));
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(URL, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("OPEN"));
        Thread.sleep(800);
        idle(0);
        // A link handled through the menu is not also opened in the bubble once the wait ends.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapOpensAndClosesTheBubbleBrowser() throws Exception {
        openLink();
        touch(MotionEvent.ACTION_DOWN, 300, 250);
        // A down and up at the same point is a tap. It expands the browser and moves the head to
        // the right edge: with a width of 480 and a bubbleSize of 100, x is 380.
        touch(MotionEvent.ACTION_UP, 300, 250);
        idle(500);
        assertEquals(View.VISIBLE, service.browserView.getVisibility());
        assertEquals(service.screenSize.x - service.bubbleSize, headX());
        touch(MotionEvent.ACTION_DOWN, 300, 10);
        // A second tap collapses the browser.
        touch(MotionEvent.ACTION_UP, 300, 10);
        idle(500);
        assertEquals(View.GONE, service.browserView.getVisibility());
        // The collapse leaves a home-screen shortcut that opens the page in the browser.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        Intent open = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(URL, open.getStringExtra("OPEN"));
        // On the new-tab page it leaves none.
        touch(MotionEvent.ACTION_DOWN, 300, 250);
        touch(MotionEvent.ACTION_UP, 300, 250);
        idle(500);
        // The current tab becomes the new-tab page before collapsing, so the broadcast count stays
        // at 1.
        service.browserView.openNewTabPage(false);
        touch(MotionEvent.ACTION_DOWN, 300, 10);
        touch(MotionEvent.ACTION_UP, 300, 10);
        idle(500);
        assertEquals(View.GONE, service.browserView.getVisibility());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void dragSnapsHeadToNearerEdge() throws Exception {
        openLink();
        // The head snaps with a fifth of itself off screen: with a bubbleSize of 100 the offset is
        // 20, so x is -20 at the left edge and width - 80 at the right.
        int offset = service.bubbleSize / 5;
        touch(MotionEvent.ACTION_DOWN, 300, 250);
        // The head moves 150 to the left and is released, so it snaps to the left edge; the next
        // drag moves it 160 to the right, so it snaps to the right edge.
        touch(MotionEvent.ACTION_MOVE, 150, 300);
        touch(MotionEvent.ACTION_UP, 150, 300);
        idle(500);
        assertEquals(-offset, headX());
        touch(MotionEvent.ACTION_DOWN, 10, 300);
        touch(MotionEvent.ACTION_MOVE, 170, 300);
        touch(MotionEvent.ACTION_UP, 170, 300);
        idle(500);
        assertEquals(service.screenSize.x - service.bubbleSize + offset, headX());
        // Dragged past the bottom, the head is kept on screen, also after the browser collapses.
        int lowest = service.screenSize.y - service.statusBarHeight - service.bubbleSize;
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 300, 469);
        touch(MotionEvent.ACTION_UP, 300, 469);
        idle(500);
        // The first tap expands the browser and the second collapses it; the head's y must still
        // be clamped afterwards.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 300, 300);
            touch(MotionEvent.ACTION_UP, 300, 300);
            idle(500);
        }
        assertEquals(View.GONE, service.browserView.getVisibility());
        assertEquals(lowest, ((WindowManager.LayoutParams) service.headView.getLayoutParams()).y);
    }

    @Test
    public void longPressThenReleaseOnRemoveShutsDown() throws Exception {
        openLink();
        int cx = service.screenSize.x / 2;
        touch(MotionEvent.ACTION_DOWN, 300, 250);
        // Holding 450 ms without moving counts as a long press and shows the remove and switch
        // targets.
        idle(450);
        assertEquals(View.VISIBLE, service.removeView.getVisibility());
        assertEquals(View.VISIBLE, service.switchView.getVisibility());
        // Releasing near the bottom centre lands on the remove target: the service stops itself
        // and hides the target.
        touch(MotionEvent.ACTION_MOVE, cx, service.screenSize.y - 20);
        touch(MotionEvent.ACTION_UP, cx, service.screenSize.y - 20);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.GONE, service.removeView.getVisibility());
    }

    @Test
    public void longPressThenReleaseOnSwitchOpensFullBrowserWithSameTabs() throws Exception {
        openLink();
        AlbumListener tab = TabManager.getCurrentTab();
        touch(MotionEvent.ACTION_DOWN, 300, 250);
        idle(450);
        // Releasing near the top centre, at y 40, lands on the switch target instead.
        touch(MotionEvent.ACTION_MOVE, service.screenSize.x / 2, 40);
        touch(MotionEvent.ACTION_UP, service.screenSize.x / 2, 40);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroyed by hand as the system would after stopSelf; 300 ms of looper time lets the
        // posted activity start run.
        controller.destroy();
        idle(300);
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), full.getComponent().getClassName());
        // The full browser built from that intent takes over the very same tab object and becomes
        // the callback.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, full).setup().get();
        assertSame(tab, TabManager.getCurrentTab());
        assertSame(browser, TabManager.getCurrentCallback());
    }

    @Test
    public void notificationHomeKeyLaunchAndSwitchCommands() throws Exception {
        // The bubble shortcut from Settings opens the browser at once.
        Robolectric.buildActivity(UrlIntentActivity.class, new Intent("launch_bubble")).setup();
        // The "launch_bubble" action makes the activity start the service, which expands the
        // browser at once.
        start(shadowOf(app).getNextStartedService());
        assertEquals(View.VISIBLE, service.browserView.getVisibility());
        // The home key collapses it.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(500);
        assertEquals(View.GONE, service.browserView.getVisibility());
        assertEquals(View.VISIBLE, service.headView.getVisibility());
        // The full browser takes over (the bubble stops, keeping the tabs); its switch hands them back.
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Cleared so that start builds a fresh service for the switch command.
        controller = null;
        AlbumListener tab = TabManager.getCurrentTab();
        // The bubble menu item sends SWITCH_TO_BUBBLE, which finishes the browser and gives the
        // service the same tab and the callback.
        shadowOf(browser.get()).clickMenuItem(R.id.item_bubble);
        Intent toBubble = shadowOf(app).getNextStartedService();
        assertEquals("SWITCH_TO_BUBBLE", toBubble.getAction());
        start(toBubble);
        assertEquals(View.VISIBLE, service.headView.getVisibility());
        assertTrue(browser.get().isFinishing());
        assertSame(service, TabManager.getCurrentCallback());
        assertSame(tab, TabManager.getCurrentTab());
        // The notification removes the bubble.
        Intent remove = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        start(remove);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void shutdownClearsTabsAndStartsClearDataWhenSet() throws Exception {
        // With the clear-on-quit preference set, shutdown also starts ClearDataService.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.sp_clear_quit), true).apply();
        openLink();
        // Saves the open tab, as a switch does.
        start(new Intent("launch_bubble"));
        // shutdown clears every tab and the current tab, and destroy detaches the head from the
        // window.
        service.shutdown();
        controller.destroy();
        assertNull(TabManager.getCurrentTab());
        assertTrue(TabManager.getTabs(false).isEmpty());
        assertEquals(ClearDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(service.headView.isAttachedToWindow());
        // The next start shows one new tab, not the closed one.
        Robolectric.buildActivity(BrowserActivity.class).setup();
        assertEquals(1, TabManager.getTabCount());
        assertTrue(TabManager.getCurrentTab() instanceof NewTabView);
    }
}
