/*
 * Shows downloads in two tabs, QUEUE and FINISHED, under a line giving the download folder and its
 * free space. onCreate builds the pager. On Android M and later without storage permission, it
 * hides the bubble views and requests permission. Otherwise it fills the storage line at once.
 * onRequestPermissionsResult then either fills the line or closes the screen, and shows the bubble
 * head again. updateStorageInfo also shows a download warning once, remembered in AppSettings, and
 * refresh lets the fragments ask for the line again.
 */
package i.gh.mt.am.browser;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import app.prefs.AppSettings;
import app.browser2.TabManager;
import app.download.ui.DownloadListFragment;
import app.download.ui.DownloadManagerFragment;
import app.browser.DownloadUtils;
import app.browser.PermissionUtils;

import java.io.File;

public class DownloadRefreshable extends AppCompatActivity {

  private ViewPager viewPager;
  private DownloadPagerAdapter pagerAdapter;
  private DownloadManagerFragment queueFragment;
  private DownloadListFragment finishedFragment;
  /**
   * Both views are found in onCreate before updateStorageInfo can first run, because that method
   * writes into both.
   */
  TextView downloadFolderText;
  TextView freeSpaceText;

  public final void updateStorageInfo() {
    final File downloadDirectory = DownloadUtils.getDownloadDirectory();
    final String availableStorageSize = DownloadUtils.getAvailableStorageSize();
    // The folder path is shown with a trailing colon, and the free-space text follows in its own
    // view.
    downloadFolderText.setText(downloadDirectory.getPath() + ":");
    // TextUtils.isEmpty is true for null as well as "", so a missing size leaves the free-space
    // view as it was.
    if (!TextUtils.isEmpty(availableStorageSize)) {
      freeSpaceText.setText(availableStorageSize + " free");
    }
    // The flag is set right after the dialog is shown, so later calls, including every refresh,
    // skip the warning.
    if (!AppSettings.isDownloadWarningShown()) {
      final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setMessage(R.string.dialog_download_warning_message)
                        .setPositiveButton(R.string.dialog_button_positive, null);
      alertDialogBuilder.create().show();
      AppSettings.setDownloadWarningShown();
    }
  }

  /**
   * The fragments call this when a download changes what the folder holds, so the free space is
   * shown anew.
   */
  public final void refresh() {
    updateStorageInfo();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    setTheme(AppSettings.getDownloadActivityTheme());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_download);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    final ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setDisplayHomeAsUpEnabled(true);
    }
    pagerAdapter = new DownloadPagerAdapter(getSupportFragmentManager());
    viewPager = findViewById(R.id.container);
    viewPager.setAdapter(pagerAdapter);
    // The pages are created after setAdapter, before the pager's first layout; the pager only
    // reaches them later through getItem.
    queueFragment = new DownloadManagerFragment();
    finishedFragment = new DownloadListFragment();
    ((TabLayout)findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    downloadFolderText = findViewById(R.id.download_folder_tv);
    freeSpaceText = findViewById(R.id.free_space_tv);
    // Permission is only checked at runtime on M and later; before that, storage info is read
    // straight away.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasStoragePermission(this)) {
      TabManager.hideBubbleViews();
      PermissionUtils.requestStoragePermission(this);
    } else {
      updateStorageInfo();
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
        finish();
        break;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
    switch (requestCode) {
      // Only request code 100 is handled, and results for any other code are ignored.
      case 100:
        // An empty result array or a first entry not granted closes the screen instead of showing
        // storage info.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          updateStorageInfo();
        } else {
          finish();
        }
        // Runs whether or not permission was granted, after onCreate hid the bubble views before
        // asking.
        TabManager.showBubbleHeadOnly();
        break;
    }
  }

  public final class DownloadPagerAdapter extends FragmentPagerAdapter {

    public DownloadPagerAdapter(final FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public final int getCount() {
      return 2;
    }

    @Override
    public final Fragment getItem(final int position) {
      if (position == 0) {
        return queueFragment;
      }
      return finishedFragment;
    }

    /**
     * Titles follow getItem's order, with 0 as the queue and 1 as finished; any other position
     * gets no title.
     */
    @Override
    public final CharSequence getPageTitle(final int position) {
      switch (position) {
        case 0: {
          return "QUEUE";
        }
        case 1: {
          return "FINISHED";
        }
        default: {
          return null;
        }
      }
    }
  }
}
