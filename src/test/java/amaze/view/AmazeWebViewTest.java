package amaze.view;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.widget.AutoCompleteTextView;

import com.sibimobilelab.amazebrowses.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.browser2.TabManager;
import i.gh.mt.am.browser.BrowserActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazeWebViewTest {

    @After
    public void tearDown() {
        TabManager.clearAllTabs();
        TabManager.setCurrentCallback(null);
    }

    @Test
    public void incognitoTabTypedIntoUsesPrivateSettings() {
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class,
                new Intent("OPEN_URL").putExtra("URL", "http://normal.test/")).setup();
        // The normal tab's settings are captured first, for comparison with the private tab.
        WebSettings normal = ((AmazeWebView) TabManager.getCurrentTab()).getSettings();
        // Pausing, delivering the intent and resuming is how a running activity receives a new
        // intent; "add_album" with incognito true opens a private tab.
        c.pause().newIntent(new Intent("add_album").putExtra("incognito", true)).resume();
        AutoCompleteTextView address = c.get().findViewById(R.id.auto_tv);
        address.setText("http://private.test/");
        // IME_ACTION_GO submits the typed address, which loads in the incognito tab.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        AmazeWebView web = (AmazeWebView) TabManager.getCurrentTab();
        assertTrue(web.isIncognito());
        assertEquals(1, TabManager.getTabs(true).size());
        assertSame(web, TabManager.getTabs(true).get(0));
        WebSettings s = web.getSettings();
        // The private tab keeps no DOM storage, databases or form data, bypasses the cache and
        // refuses mixed content.
        assertFalse(s.getDomStorageEnabled() || s.getDatabaseEnabled() || s.getSaveFormData());
        assertEquals(WebSettings.LOAD_NO_CACHE, s.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        // The normal tab has all three stores on, the default cache mode, and mixed content in
        // compatibility mode.
        assertTrue(normal.getDomStorageEnabled() && normal.getDatabaseEnabled() && normal.getSaveFormData());
        assertEquals(WebSettings.LOAD_DEFAULT, normal.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, normal.getMixedContentMode());
    }

    @Test
    public void appLinkForAnAppNotInstalledLeavesThePage() {
        Robolectric.buildActivity(BrowserActivity.class, new Intent("OPEN_URL").putExtra("URL", "http://normal.test/")).setup();
        // With activity checking on, starting an intent that no activity resolves throws, as on a
        // device without that app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AmazeWebView web = (AmazeWebView) TabManager.getCurrentTab();
        web.loadUrl("intent://scan/#Intent;scheme=zxing;package=com.absent.app;end");
        // The page stays on the last URL loaded before the app link.
        assertEquals("http://normal.test/", shadowOf(web).getLastLoadedUrl());
    }
}
