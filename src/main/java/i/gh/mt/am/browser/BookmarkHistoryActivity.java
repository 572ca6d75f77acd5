/*
 * Shows bookmarks and history as two tabbed pages and sends a chosen link to the browser screen.
 * onCreate attaches TabPagerAdapter to the pager and creates both ContainerFragment pages. It then
 * builds one tab per page, takes the tab icons from theme attributes and updates the action bar
 * title whenever a tab is selected. An incoming request code can pick the starting tab. openUrl,
 * the BrowseView callback, starts BrowserActivity with the OPEN_URL action and a URL extra, then
 * closes this screen.
 */
package i.gh.mt.am.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.sibimobilelab.amazebrowses.R;

import app.prefs.AppSettings;
import app.browser2.BrowseView;
import app.download.ui.ContainerFragment;

public class BookmarkHistoryActivity extends AppCompatActivity implements BrowseView.Callback {

  /**
   * These two pages are what TabPagerAdapter.getItem returns, so they must be set before the pager
   * first asks for a page, or it would be handed null.
   */
  private ContainerFragment bookmarkFragment;
  private ContainerFragment historyFragment;
  /**
   * Held in a field so the tab listener and the request-code branch below can change the title
   * after onCreate has read it.
   */
  private ActionBar actionBar;

  @Override
  public final void openUrl(final String url) {
    // This is the same action and extra that ExternalLinkActivity.launchBrowser sends. finish then
    // removes this screen, so Back from the browser does not come back here.
    startActivity(new Intent(BookmarkHistoryActivity.this, BrowserActivity.class)
                                                         .setAction("OPEN_URL")
                                                         .putExtra("URL", url));
    finish();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // The theme is set before super.onCreate so the window and the attributes resolved below use
    // it.
    setTheme(AppSettings.getBookmarkHistoryTheme());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bh);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    final TabPagerAdapter tabPagerAdapter =
        new TabPagerAdapter(getSupportFragmentManager());
    final ViewPager viewPager = findViewById(R.id.container);
    viewPager.setAdapter(tabPagerAdapter);
    bookmarkFragment = ContainerFragment.newInstance(256);
    historyFragment = ContainerFragment.newInstance(257);
    final TabLayout tabLayout = findViewById(R.id.tabs);
    // setupWithViewPager makes one tab per adapter page, so index 0 is bookmarks and 1 is history.
    // getTabAt returns null for an index with no tab, hence the checks.
    tabLayout.setupWithViewPager(viewPager);
    final TabLayout.Tab bookmarkTab = tabLayout.getTabAt(0);
    final TabLayout.Tab historyTab = tabLayout.getTabAt(1);
    // One TypedValue is reused, since each resolveAttribute overwrites resourceId before it is
    // read.
    final TypedValue typedValue = new TypedValue();
    if (bookmarkTab != null) {
      getTheme().resolveAttribute(R.attr.bookmarkTabDrawable, typedValue, true);
      bookmarkTab.setIcon(typedValue.resourceId);
    }
    if (historyTab != null) {
      getTheme().resolveAttribute(R.attr.historyTabDrawable, typedValue, true);
      historyTab.setIcon(typedValue.resourceId);
    }
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public final void onTabReselected(final TabLayout.Tab tab) {}

      @Override
      public final void onTabSelected(final TabLayout.Tab tab) {
        // Position 0 is bookmarks and any other position is history, the same split getItem uses.
        if (tab.getPosition() == 0)
          actionBar.setTitle(R.string.bookmark_tab_title);
        else
          actionBar.setTitle(R.string.history_tab_title);
      }

      @Override
      public final void onTabUnselected(final TabLayout.Tab tab) {}
    });
    final Intent intent = getIntent();
    // Example: 264 selects the bookmark tab and 265 the history tab, and any other value leaves
    // the first page shown. The title is set directly because select() on a tab that is already
    // selected goes to onTabReselected, which does nothing.
    if (intent != null && intent.hasExtra("extra_request_code")) {
      final int requestCode = intent.getIntExtra("extra_request_code", -1);
      if (requestCode == 264 && bookmarkTab != null) {
        bookmarkTab.select();
        actionBar.setTitle(R.string.bookmark_tab_title);
      } else if (requestCode == 265 && historyTab != null) {
        historyTab.select();
        actionBar.setTitle(R.string.history_tab_title);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.menu_download, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case android.R.id.home:
        // REORDER_TO_FRONT brings a running BrowserActivity forward and CLEAR_TOP drops activities
        // above it, then this screen finishes.
        startActivity(new Intent(this, BrowserActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        break;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * FragmentPagerAdapter calls getItem only for a page whose fragment is not yet in the
   * FragmentManager, and here it returns the activity's two held instances.
   */
  public final class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(final FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public final int getCount() {
      return 2;
    }

    @Override
    public final Fragment getItem(final int position) {
      if (position == 0) {
        return bookmarkFragment;
      }
      return historyFragment;
    }
  }
}
