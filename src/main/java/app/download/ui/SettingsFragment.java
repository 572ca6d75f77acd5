/*
 * Shows the browser settings screen from a preference XML and keeps each list preference's summary
 * in step with the stored value that AppSettings holds. onResume fills every summary and registers
 * for shared-preference changes, and onPause unregisters. While the screen is visible,
 * onSharedPreferenceChanged refreshes only the changed summary, applies side effects such as
 * cookie acceptance or a theme-restart prompt, then calls TabManager.applySettingsToTabs. Clicks
 * are matched by preference title: some open activities, file tasks go to the host through
 * SettingsActionListener, and text size opens a seek-bar dialog whose OK and dismiss listeners
 * store the size and reapply tab settings.
 */
package app.download.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import app.browser.DownloadUtils;
import app.browser2.TabManager;
import app.prefs.AppSettings;
import amaze.view.ToastHelper;
import i.gh.mt.am.browser.BrowserActivity;
import i.gh.mt.am.browser.ClearControlActivity;
import i.gh.mt.am.browser.RedirectListActivity;
import i.gh.mt.am.browser.SettingsActivity;
import i.gh.mt.am.browser.UrlIntentActivity;
import i.gh.mt.am.browser.WhitelistActivity;

public final class SettingsFragment extends PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {
  public boolean pendingRestart = false;
  /**
   * Host activity, set in onAttach and cleared in onDetach; every click branch that calls it
   * checks for null first.
   */
  private SettingsActionListener listener;
  /**
   * String arrays loaded from resources in onResume; the stored integer value of each setting is
   * used as an index into its array to get the summary text.
   */
  private String[] searchEngineEntries;
  private String[] notificationPriorityEntries;
  private String[] themeEntries;
  private String[] startPageViewEntries;
  private String[] userAgentEntries;
  private String[] renderingEntries;
  private String[] downloadManagerEntries;
  /**
   * ListPreference references looked up in onResume and reused by onSharedPreferenceChanged, which
   * only receives events while the fragment is resumed and these are set.
   */
  private ListPreference searchEnginePref;
  private ListPreference notificationPriorityPref;
  private ListPreference themePref;
  private ListPreference startPageViewPref;
  private ListPreference userAgentPref;
  private ListPreference renderingPref;
  private ListPreference downloadManagerPref;
  private Preference downloadFolderPref;

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);

    // Attaching to a host that lacks SettingsActionListener fails at once with a RuntimeException
    // rather than later on a click.
    if (context instanceof SettingsActionListener) {
      listener = (SettingsActionListener) context;
    } else {
      throw new RuntimeException(
          context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
    // The rootKey argument is not used, so the whole preference_setting hierarchy is always
    // loaded.
    addPreferencesFromResource(R.xml.preference_setting);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so changes made while the screen is hidden do not
    // reach onSharedPreferenceChanged; onResume rebuilds the summaries instead.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public boolean onPreferenceTreeClick(final Preference preference) {
    // Dispatch compares the displayed title with string resources, not the preference key, so a
    // preference's title must resolve to exactly one of these strings for its branch to run.
    final String title = preference.getTitle().toString();
    if (getString(R.string.setting_title_redirectlist).equals(title)) {
      final Intent intent = new Intent(getActivity(), RedirectListActivity.class);
      getActivity().startActivity(intent);
    } else if (getString(R.string.setting_title_export_redirectlist).equals(title)) {
      if (listener != null) {
        listener.exportRedirectList();
      }
    } else if (getString(R.string.setting_title_import_redirectlist).equals(title)) {
      if (listener != null) {
        listener.importRedirectList();
      }
    }

    // A second, independent if-chain; every title is tested against both chains before the
    // superclass call.
    if (getString(R.string.setting_title_whitelist).equals(title)) {
      final Intent intent = new Intent(getActivity(), WhitelistActivity.class);
      getActivity().startActivity(intent);
    } else if (getString(R.string.setting_title_export_whilelist).equals(title)) {
      if (listener != null) {
        listener.exportWhitelist();
      }
    } else if (getString(R.string.setting_title_import_whilelist).equals(title)) {
      if (listener != null) {
        listener.importWhitelist();
      }
    } else if (getString(R.string.setting_title_export_bookmarks).equals(title)) {
      if (listener != null) {
        listener.exportBookmarks();
      }
    } else if (getString(R.string.setting_title_import_bookmarks).equals(title)) {
      if (listener != null) {
        listener.importBookmarks();
      }
    } else if (getString(R.string.setting_title_clear_control).equals(title)) {
      final Intent intent = new Intent(getActivity(), ClearControlActivity.class);
      // Started through the activity, so the result for REQUEST_CODE_CLEAR_CONTROL reaches the
      // activity's onActivityResult, not this fragment.
      getActivity().startActivityForResult(intent, SettingsActivity.REQUEST_CODE_CLEAR_CONTROL);
    } else if (getString(R.string.setting_title_version).equals(title)) {

    } else if (getString(R.string.setting_download_folder).equals(title)) {
      if (listener != null) {
        listener.chooseDownloadFolder();
      }
    } else if (getString(R.string.setting_title_add_bubble_shortcut).equals(title)) {
      addShortcutToHomeScreen();
    } else if (getString(R.string.setting_title_text_size).equals(title)) {
      // Builds the text size dialog: a sample TextView is appended to the inflated seek layout,
      // and the listener resizes that sample as the bar moves.
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      final LinearLayout seekLayout =
          (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.seek_layout, null);
      final SeekBar textSizeSeekBar = seekLayout.findViewById(R.id.text_size_seekbar);
      final TextView textView = new TextView(getActivity());
      textView.setText(R.string.sample_text);
      textView.setLayoutParams(
          new android.view.ViewGroup.LayoutParams(
              android.view.ViewGroup.LayoutParams.MATCH_PARENT,
              android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
      textView.setGravity(Gravity.CENTER_HORIZONTAL);
      seekLayout.addView(textView);
      final TextSizeListener textSizeListener = new TextSizeListener(textView);
      textSizeSeekBar.setOnSeekBarChangeListener(textSizeListener);
      // Six steps, 0 to 5, stored in reverse as progress = 5 minus the stored size, so a stored 2
      // starts the bar at 3, which previews at 22.
      textSizeSeekBar.setMax(5);
      textSizeSeekBar.setProgress(5 - AppSettings.getTextSize());
      // setProgress reports only a change, so the starting step (0 for a stored 5) is shown here.
      textSizeListener.onProgressChanged(textSizeSeekBar, textSizeSeekBar.getProgress(), false);

      builder.setView(seekLayout);
      builder.setTitle(R.string.title_text_size);
      // OK stores the size through TextSizeConfirmListener; the dismiss listener runs on every
      // close, so tabs pick up the new size after OK.
      builder.setPositiveButton(android.R.string.ok, new TextSizeConfirmListener(this, textSizeSeekBar));
      builder.setOnDismissListener(new TextSizeDismissListener(this));
      builder.show(); // dialog
    }
    // The superclass still handles every click, including the ones matched above.
    return super.onPreferenceTreeClick(preference);
  }

  // 主动创建一个Shortcut，并放置到桌面上
  private void addShortcutToHomeScreen() {
    // Uses the launcher INSTALL_SHORTCUT broadcast: the outer intent carries the name, the icon
    // and an inner intent that opens UrlIntentActivity with action "launch_bubble". The toast is
    // shown straight after sending, whether or not a launcher acts on it.
    final Activity activity = getActivity();
    final String appName = activity.getString(R.string.app_bubble_name);

    final Intent bubbleIntent = new Intent(activity, UrlIntentActivity.class);
    bubbleIntent.setAction("launch_bubble");

    final Intent shortcutIntent = new Intent();
    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, bubbleIntent);
    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
    // 添加快捷方式图标
    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            Intent.ShortcutIconResource.fromContext(activity.getApplicationContext(),
                    R.drawable.ic_bubble));
    shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

    shortcutIntent.putExtra("duplicate", false);// 不允许重复创建
    activity.sendBroadcast(shortcutIntent);
    ToastHelper.showToast(activity, R.string.message_bubble_shortcut_added_to_homescreen);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each summary is rebuilt on every resume because values may have changed while the screen was
    // hidden.
    final SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
    preferences.registerOnSharedPreferenceChangeListener(this);

    searchEngineEntries = getResources().getStringArray(R.array.setting_entries_search_engine);
    searchEnginePref = (ListPreference) findPreference(getString(R.string.sp_search_engine));
    final int searchEngine = AppSettings.getSearchEngine();
    // 0 to 4 represent the most common search engines, while 5 means a
    // custom one
    if (searchEngine >= 0 && searchEngine <= 4) {
      searchEnginePref.setSummary(searchEngineEntries[searchEngine]);
    } else {
      searchEnginePref.setSummary(getString(R.string.setting_summary_search_engine_custom));
    }

    notificationPriorityEntries = getResources().getStringArray(R.array.setting_entries_notification_priority);
    // No range check here: the stored priority must be a valid index into its entries array. The
    // theme, start page, rendering and download manager lookups below follow the same rule.
    final String notificationPrioritySummary = notificationPriorityEntries[AppSettings.getNotificationPriority()];
    notificationPriorityPref = (ListPreference) findPreference(getString(R.string.sp_notification_priority));
    notificationPriorityPref.setSummary(notificationPrioritySummary);

    themeEntries = getResources()
            .getStringArray(R.array.setting_entries_theme);
    final String themeSummary = themeEntries[AppSettings.getTheme()];
    themePref = (ListPreference) findPreference(getString(R.string.sp_theme));
    themePref.setSummary(themeSummary);

    startPageViewEntries = getResources()
            .getStringArray(R.array.setting_entries_start_page_default_view);
    final String startPageSummary = startPageViewEntries[AppSettings.getStartPageView()];
    startPageViewPref = (ListPreference) findPreference(getString(R.string.sp_startpage_default_view));
    startPageViewPref.setSummary(startPageSummary);

    userAgentEntries = getResources().getStringArray(R.array.setting_entries_user_agent);
    userAgentPref = (ListPreference) findPreference(getString(R.string.sp_user_agent));
    final int userAgent = AppSettings.getUserAgent();
    // 0, 1 represent most common user agent, while 2 means a custom one
    if (userAgent >= 0 && userAgent <= 1) {
      userAgentPref.setSummary(userAgentEntries[userAgent]);
    } else {
      userAgentPref.setSummary(getString(R.string.setting_summary_user_agent_custom));
    }

    // rendering
    renderingEntries = getResources().getStringArray(R.array.setting_entries_rendering);
    final String renderingSummary = renderingEntries[AppSettings.getRendering()];
    renderingPref = (ListPreference) findPreference(getString(R.string.sp_rendering));
    renderingPref.setSummary(renderingSummary);

    // DOWNLOAD
    downloadManagerEntries = getResources().getStringArray(R.array.setting_entries_download_manager);
    final String downloadManagerSummary = downloadManagerEntries[AppSettings.getDownloadManager()];
    downloadManagerPref = (ListPreference) findPreference(getString(R.string.sp_download_manager));
    downloadManagerPref.setSummary(downloadManagerSummary);
    downloadFolderPref = findPreference(getString(R.string.sp_default_download_folder));
    // The folder summary comes from DownloadUtils reading the same shared preferences, not from an
    // entries array.
    downloadFolderPref.setSummary(DownloadUtils.resolveDownloadFolder(getActivity(), preferences, false));
  }

  @Override
  public void
  onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    // Each branch reloads the changed value through an AppSettings load method given the key, then
    // refreshes only that preference's summary.
    if (key.equals(getString(R.string.sp_search_engine))) {
      final int searchEngine = AppSettings.loadSearchEngine(key);
      // 0 to 4 represent the most common search engines, while 5 means
      // a custom one
      if (searchEngine >= 0 && searchEngine <= 4) {
        searchEnginePref.setSummary(searchEngineEntries[searchEngine]);
      } else {
        // Outside 0 to 4 the list is set to the "5" entry, so its checked item matches the custom
        // summary.
        searchEnginePref.setValue("5"); // custom search engine
        searchEnginePref.setSummary(R.string.setting_summary_search_engine_custom);
      }
    } else if (key.equals(getString(R.string.sp_notification_priority))) {
      final int priority = AppSettings.loadNotificationPriority(key);
      notificationPriorityPref.setSummary(notificationPriorityEntries[priority]);
    } else if (key.equals(getString(R.string.sp_theme))) {
      // Theme
      final int theme = AppSettings.loadTheme(key);
      themePref.setSummary(themeEntries[theme]);

      // A theme change only updates the summary here; this dialog offers the restart that applies
      // it, and Later leaves the running activity unchanged.
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.dialog_restart_app_to_apply_theme)
          .setPositiveButton(R.string.dialog_button_restart, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
              // The settings activity is finished and the tabs are cleared, then a fresh
              // BrowserActivity starts; NEW_TASK with CLEAR_TASK removes the activities already in
              // that task.
              final Intent restartIntent = new Intent(getActivity(), BrowserActivity.class);
              restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              getActivity().finish();
              TabManager.clearAllTabs();
              startActivity(restartIntent);
            }
          }).setNegativeButton(R.string.dialog_button_later, null);
      builder.create().show();
    } else if (key.equals(getString(R.string.sp_startpage_default_view))) {
      final int startPageView = AppSettings.loadStartPageView(key);
      startPageViewPref.setSummary(startPageViewEntries[startPageView]);
    } else if (key.equals(getString(R.string.sp_user_agent))) {
      final int userAgent = AppSettings.loadUserAgent(key);
      // 0, 1 represent most common user agent, while 2 means a
      // custom one
      if (userAgent >= 0 && userAgent <= 1) {
        userAgentPref.setSummary(userAgentEntries[userAgent]);
      } else {
        // As with the search engine, values outside 0 and 1 set the list to the "2" entry to match
        // the custom summary.
        userAgentPref.setValue("2"); // custom user agent
        userAgentPref.setSummary(R.string.setting_summary_user_agent_custom);
      }
    } else if (key.equals(getString(R.string.sp_rendering))) {
      final int rendering = AppSettings.loadRendering(key);
      renderingPref.setSummary(renderingEntries[rendering]);
      // cookie
    } else if (key.equals(getString(R.string.sp_cookies))) {
      // CookieManager is process-wide, so the new setting applies to every WebView in the app.
      final boolean cookiesEnabled = AppSettings.loadCookies(key);
      // set cookie status
      CookieManager.getInstance().setAcceptCookie(cookiesEnabled);
      // download
    } else if (key.equals(getString(R.string.sp_default_download_folder))) {
      downloadFolderPref.setSummary(DownloadUtils.resolveDownloadFolder(getActivity(), sharedPreferences, false));
    } else if (key.equals(getString(R.string.sp_download_manager))) {
      final int downloadManager = AppSettings.loadDownloadManager(key);
      downloadManagerPref.setSummary(downloadManagerEntries[downloadManager]);
    } else if (key.equals(getString(R.string.sp_ignore_default_media_player))) {
      // This key only reloads the cached flag held by AppSettings.
      AppSettings.reloadIgnoreDefaultMediaPlayer();
    }
    // Runs for every changed key, including keys with no branch above.
    TabManager.applySettingsToTabs();
  }

  /**
   * Implemented by the host activity, to which the fragment hands folder picking and the import
   * and export of bookmarks, whitelist and redirect list.
   */
  public interface SettingsActionListener {
    void chooseDownloadFolder();

    void importBookmarks();

    void exportBookmarks();

    void importWhitelist();

    void exportWhitelist();

    void importRedirectList();

    void exportRedirectList();
  }

  // 监听seekbar改变并实时改变界面数据
  private static final class TextSizeListener implements SeekBar.OnSeekBarChangeListener {
    private final TextView textView;

    public TextSizeListener(final TextView textView) {
      this.textView = textView;
    }

    /**
     * Each seek step maps to a preview size four units apart: step 0 gives 10, 1 gives 14, 2 gives
     * 18, 3 gives 22, 4 gives 26 and 5 gives 30.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
        final boolean fromUser) {
      // Step 2 has no assignment, so it keeps this starting 18; a progress outside 0 to 5 would
      // also show 18.
      float result = 18; // 默认大小为18
      switch (progress) {
        case 0:
          result = 10;
          break;
        case 1:
          result = 14;
          break;
        case 2:
          break;
        case 3:
          result = 22;
          break;
        case 4:
          result = 26;
          break;
        case 5:
          result = 30;
          break;
      }
      // setTextSize(float) takes scaled pixels, so the preview follows the system font scale.
      textView.setTextSize(result);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
  }
}
