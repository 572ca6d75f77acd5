/*
 * Caches browser preferences from the default SharedPreferences in static fields, so callers read
 * them without touching storage. The single instance is built while the class initializes, and its
 * constructor reads the cached values once. That needs BrowserApp.onCreate to have set the
 * application instance first. Setters write through with apply() and then update the cache; the
 * load methods re-read one value under a key the caller passes. Theme getters map the cached theme
 * index to one of three style resources, and the redirect list is copied from the database on
 * first use.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sibimobilelab.amazebrowses.R;

import i.gh.mt.am.db.BrowserDao;

import java.util.ArrayList;
import java.util.List;

public final class AppSettings
{
	/**
	 * Static initializers run in textual order, so this constructor call happens before the later
	 * ones. A field set in the constructor must not get its own initializer below, or that
	 * initializer would overwrite the loaded value.
	 */
	private static AppSettings instance = new AppSettings();
	private static SharedPreferences prefs;

	/**
	 * The int settings here except textSize are stored as strings and parsed with Integer.valueOf,
	 * so a non-numeric stored value makes the read throw NumberFormatException.
	 */
	private static int searchEngine;
	private static int theme;
	private static int notificationPriority;
	private static int startPageView;
	private static int userAgent;
	private static int rendering;
	private static int downloadManager;
	private static int textSize;
	private static boolean cookiesEnabled;
	private static boolean mediaDetectionEnabled;
	private static boolean ignoreDefaultMediaPlayer;
	/**
	 * Null means not yet loaded; getRedirectList fills it from the database on first call and
	 * keeps it afterwards.
	 */
	private static List<String> redirectList = null;

	private AppSettings()
	{
		final Context _context = BrowserApp.getInstance().getApplicationContext();
		prefs = PreferenceManager.
				getDefaultSharedPreferences(BrowserApp.getInstance().getApplicationContext());
		searchEngine = Integer.valueOf(prefs.getString(
				_context.getString(R.string.sp_search_engine),
				"0"));
		// The theme uses a literal key while most other settings use keys from string resources,
		// so loadTheme reads the same value only when passed this same key.
		theme = Integer.valueOf(prefs.getString(
				"SP_THEME_9",
				"0"));
		startPageView = Integer.valueOf(prefs.getString(
				_context.getString(R.string.sp_startpage_default_view),
				"0"));
		notificationPriority = Integer.valueOf(prefs.getString(
				_context.getString(R.string.sp_notification_priority),
				"0"));
		userAgent = Integer.valueOf(prefs.getString(
				_context.getString(R.string.sp_user_agent),
				"0"));
		rendering = Integer.valueOf(prefs.getString(
				_context.getString(R.string.sp_rendering),
				"0"));
		cookiesEnabled = prefs.getBoolean(
				_context.getString(R.string.sp_cookies),
				true);
		// The download manager falls back to 3 when unset, unlike the other int settings, which
		// fall back to 0; loadDownloadManager uses the same default.
		downloadManager = Integer.valueOf(prefs.getString(
				_context.getString(R.string.sp_download_manager),
				"3"));
		ignoreDefaultMediaPlayer = prefs.getBoolean(_context.getString(R.string.sp_ignore_default_media_player), true);
		mediaDetectionEnabled = prefs.getBoolean("SP_MEDIA_DETECTION_ENABLED", true);
		// Stored with putInt, not as a string, so a string under this key would make getInt throw
		// ClassCastException.
		textSize = prefs.getInt("SP_TEXT_SIZE", 3);
	}

	public static boolean isMediaDetectionEnabled()
	{
		return mediaDetectionEnabled;
	}

	public static int getTextSize()
	{
		return textSize;
	}

	/**
	 * Stores the preference and updates the cached value at once.
	 * @param isEnabled
	 */
	public static void setMediaDetectionEnabled(boolean isEnabled)
	{
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so later reads through prefs already see the new value.
		prefs.edit().putBoolean("SP_MEDIA_DETECTION_ENABLED", isEnabled).apply();
		mediaDetectionEnabled = isEnabled;
	}

	/**
	 * Stores the preference and updates the cached value at once.
	 * @param textSize
	 */
	public static void setTextSize(int textSize)
	{
		prefs.edit().putInt("SP_TEXT_SIZE", textSize).apply();
		AppSettings.textSize = textSize;
	}

	/**
	 * Stored as a string, for example 2 becomes "2", so the constructor and loadDownloadManager
	 * can parse it back with Integer.valueOf.
	 */
	public static void setDownloadManager(int downloadManager)
	{
		final Context _context = BrowserApp.getInstance().getApplicationContext();
		prefs.edit().putString(_context.getString(R.string.sp_download_manager),
				String.valueOf(downloadManager)).apply();
		AppSettings.downloadManager = downloadManager;
	}

	/**
	 * Each load method re-reads one value under the caller's key, replaces the cached field and
	 * returns it; the matching getter then returns that value until the next load or setter call.
	 */
	public static int loadSearchEngine(String key)
	{
		AppSettings.searchEngine = Integer.valueOf(prefs.getString(
				key,
				"0"));
		return AppSettings.searchEngine;
	}

	public static int loadTheme(String key)
	{
		AppSettings.theme = Integer.valueOf(prefs.getString(
				key,
				"0"));
		return theme;
	}

	public static int loadStartPageView(String key)
	{
		AppSettings.startPageView = Integer.valueOf(prefs.getString(
				key,
				"0"));
		return AppSettings.startPageView;
	}

	public static int loadNotificationPriority(String key)
	{
		AppSettings.notificationPriority = Integer.valueOf(prefs.getString(
				key,
				"0"));
		return AppSettings.notificationPriority;
	}

	public static int loadUserAgent(String key)
	{
		AppSettings.userAgent = Integer.valueOf(prefs.getString(
				key,
				"0"));
		return AppSettings.userAgent;
	}

	public static int loadRendering(String key)
	{
		AppSettings.rendering = Integer.valueOf(prefs.getString(
				key,
				"0"));
		return AppSettings.rendering;
	}

	public static boolean loadCookies(String key)
	{
		AppSettings.cookiesEnabled = prefs.getBoolean(key, true);
		return AppSettings.cookiesEnabled;
	}

	public static int loadDownloadManager(String key)
	{
		AppSettings.downloadManager = Integer.valueOf(prefs.getString(
				key,
				"3"));
		return AppSettings.downloadManager;
	}

	public static int getSearchEngine()
	{
		return AppSettings.searchEngine;
	}

	public static int getTheme()
	{
		return AppSettings.theme;
	}

	public static int getBrowserActivityTheme()
	{
		// Theme 0 gives Light, 1 gives Dark, and any other index, such as 2 or -1, gives Mixed;
		// every theme getter below uses the same mapping.
		return theme == 0 ?
				R.style.LightTheme_BrowserActivity :
				theme == 1 ? R.style.DarkTheme_BrowserActivity : R.style.MixedTheme_BrowserActivity;
	}

	public static int getBubbleTheme()
	{
		return theme == 0 ?
				R.style.LightTheme_Bubble : theme == 1 ? R.style.DarkTheme_Bubble : R.style.MixedTheme_Bubble;
	}

	public static int getDownloadActivityTheme()
	{
		return theme == 0 ?
				R.style.LightTheme_DownloadActivity :
				theme == 1 ? R.style.DarkTheme_DownloadActivity : R.style.MixedTheme_DownloadActivity;
	}

	public static int getSettingActivityTheme()
	{
		return theme == 0 ?
				R.style.LightTheme_SettingActivity :
				theme == 1 ? R.style.DarkTheme_SettingActivity : R.style.MixedTheme_SettingActivity;
	}

	public static int getMediaActivityTheme()
	{
		return theme == 0 ?
				R.style.LightTheme_MediaActivity :
				theme == 1 ? R.style.DarkTheme_MediaActivity : R.style.MixedTheme_MediaActivity;
	}

	public static int getTabActivityTheme()
	{
		return theme == 0 ?
				R.style.LightTheme_TabActivity : theme == 1 ? R.style.DarkTheme_TabActivity : R.style.MixedTheme_TabActivity;
	}

	public static int getClearActivityTheme()
	{
		return theme == 0 ?
				R.style.LightTheme_ClearActivity :
				theme == 1 ? R.style.DarkTheme_ClearActivity : R.style.MixedTheme_ClearActivity;
	}

	public static int getWhiteListActivityTheme()
	{
		return theme == 0 ?
				R.style.LightTheme_WhiteListActivity : theme == 1 ? R.style.DarkTheme_WhiteListActivity :
						R.style.MixedTheme_WhiteListActivity;
	}

	public static int getBookmarkHistoryTheme()
	{
		return theme == 0 ?
				R.style.LightTheme_BHActivity :
				theme == 1 ? R.style.DarkTheme_BHActivity : R.style.MixedTheme_BHActivity;
	}

	public static int getDirectoryChooserActivityTheme()
	{
		return theme == 0 ? R.style.LightTheme_DirectoryChooserActivity : theme == 1 ? R.style
				.DarkTheme_DirectoryChooserActivity : R.style.MixedTheme_DirectoryChooserActivity;
	}

	public static int getNotificationPriority()
	{
		return notificationPriority;
	}

	public static int getUserAgent()
	{
		return userAgent;
	}

	public static int getRendering()
	{
		return rendering;
	}

	public static int getDownloadManager()
	{
		return downloadManager;
	}

	/**
	 * Read straight from preferences on each call, not cached, and true until markFirstRun26Done
	 * stores false.
	 */
	public static boolean isFirstRun26()
	{
		return prefs.getBoolean("SP_FIRST_26", true);
    }

    public static void markFirstRun26Done()
	{
		prefs.edit().putBoolean("SP_FIRST_26", false).apply();
	}

	public static boolean isFirst205()
	{
		Context _context = BrowserApp.getInstance().getApplicationContext();
		return prefs.getBoolean(_context.getString(R.string.sp_first_205), true);
	}

	public static void clearFirst205()
	{
		Context _context = BrowserApp.getInstance().getApplicationContext();
		prefs.edit().putBoolean(_context.getString(R.string.sp_first_205), false).apply();
	}

	/**
	 * Defaults to false, unlike the first-run flags, so the warning counts as unshown until
	 * setDownloadWarningShown stores true.
	 */
	public static boolean isDownloadWarningShown()
	{
		Context _context = BrowserApp.getInstance().getApplicationContext(); //needed for .getString()
		return prefs.getBoolean(_context.getString(R.string.sp_download_warning_dialog_shown), false);
	}

	public static void setDownloadWarningShown()
	{
		Context _context = BrowserApp.getInstance().getApplicationContext(); //needed for .getString()
		prefs.edit().putBoolean(_context.getString(R.string.sp_download_warning_dialog_shown), true).apply();
	}

	public static int getStartPageView()
	{
		return startPageView;
	}

	/**
	 * The redirect list methods change only the in-memory list. Nothing here writes the change to the
	 * database.
	 */
	public static void removeFromRedirectList(String uri)
	{
		// Going through getRedirectList loads the list from the database first if it is still
		// null, so the removal works on the full list.
		AppSettings.getRedirectList().remove(uri);
	}

	/**
     * NB: This list is transferred from the database to memory
	 * @return
	 */
	public static synchronized List<String> getRedirectList()
	{
		// Synchronized so two threads that both find the list null do not both build and fill it.
		if (redirectList == null)
		{
			Context _context = BrowserApp.getInstance().getApplicationContext();
			if (redirectList == null)
			{
				redirectList = new ArrayList<>();
			} else
			{
				redirectList.clear();
			}

			final BrowserDao dao = new BrowserDao(_context);
			dao.openDatabase(false);

			// copy the redirect list from the file/db into the array
			List<String> redirects = dao.getRedirects();

			for (String uri : redirects)
			{
				redirectList.add(uri);
			}

			// The helper is closed right after the copy, so later changes to the list stay in
			// memory.
			dao.dbHelper.close(); // close immediately
		}

		return AppSettings.redirectList;
	}

	/**
	 * Empties the list but leaves it non-null, so a later getRedirectList does not reload it from
	 * the database.
	 */
	public static void clearRedirectList()
	{
		AppSettings.getRedirectList().clear();
	}

	public static void addToRedirectList(String url)
	{
		AppSettings.getRedirectList().add(url);
	}

	public static boolean isIgnoreDefaultMediaPlayer()
	{
		return ignoreDefaultMediaPlayer;
	}

	public static boolean reloadIgnoreDefaultMediaPlayer()
	{
		Context _context = BrowserApp.getInstance().getApplicationContext(); //needed for .getString()
		// The assignment refreshes the cached flag and also yields the returned value, which is
		// true when the key is unset.
		return ignoreDefaultMediaPlayer = prefs.getBoolean(_context.getString(R.string.sp_ignore_default_media_player), true);
	}
}
