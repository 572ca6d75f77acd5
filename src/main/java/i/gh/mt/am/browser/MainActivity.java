/*
 * Shows the list of stored media records in a RecyclerView and lets the user play, cast, download,
 * copy, open the source page of, or delete each entry. Tapping a row opens a menu dialog while a
 * background check of the media URL may flag the link as outdated or broken. Download choices go
 * through startDownload, an optional storage permission request and the download editor dialog,
 * which saves the chosen name to the database before handing off to a downloader. Casting either
 * loads the media on a connected session at once, or opens the route chooser and waits for
 * CastSessionListener.onSessionStarted. A selection mode, toggled from the options menu, changes
 * which menu items are visible and allows bulk removal.
 */
package i.gh.mt.am.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sibimobilelab.amazebrowses.R;

import app.browser.AnalyticsTracker;
import app.browser.DownloadUtils;
import app.browser.PermissionUtils;
import app.browser.ShortcutUtils;
import app.browser.ViewUtils;
import app.browser2.TabManager;
import app.prefs.AppSettings;
import i.gh.mt.am.db.BrowserDao;
import i.gh.mt.am.dc.FolderPickerActivity;
import i.gh.mt.am.dc.FolderPickerIntent;
import i.gh.mt.am.extractor.DownloadInfo;
import i.gh.mt.am.extractor.MediaAdapter;
import i.gh.mt.am.extractor.UrlStatusChecker;
import amaze.services.BubbleService;
import amaze.services.CastWakeService;
import amaze.view.TabTouchCallback;
import amaze.view.TextItemAdapter;
import amaze.view.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Also acts as the MediaAdapter listener, but only while resumed: onPause detaches it and onResume
 * attaches it again.
 */
public class MainActivity extends AppCompatActivity implements MediaAdapter.Listener {

	private static final String LOG_TAG = MainActivity.class.getSimpleName();

	/**
	 * Anchor for the Snackbars shown on deletion and on a missing cast context.
	 */
	CoordinatorLayout coordinatorLayout;
	private RecyclerView mediaList;
	private View emptyView;
	private MediaAdapter mediaAdapter;
	private ItemTouchHelper touchHelper;

	CastContext castContext;
	private SessionManager sessionManager;

	/**
	 * Item waiting for a cast session to start; set when Cast is picked with no connected session,
	 * and cleared by a timer after 10 seconds.
	 */
	DownloadInfo pendingCast;
	/**
	 * Item waiting for the storage permission result; onRequestPermissionsResult resumes its
	 * download or drops it.
	 */
	DownloadInfo pendingDownload;
	/**
	 * Assigned only when castContext is non-null, so the Cast branch of onItemClick can click it
	 * only after that null check.
	 */
	MediaRouteButton castButton;

	private Toolbar toolbar;
	private Menu optionsMenu;
	private MenuItem castMenuItem;

	/**
	 * Switches the options menu between normal and selection mode by item position, so indices 2
	 * to 5 must match the order in the inflated media_menu resource. Before onCreateOptionsMenu
	 * has run, optionsMenu is null and nothing changes.
	 */
	private void updateMenuForSelectionMode(boolean selectionMode) {
		if (optionsMenu != null) {
			// In selection mode the cast button moves to the overflow menu, item 2 is hidden and
			// items 3 to 5 are shown; normal mode reverses this and restores the activity title.
			if (selectionMode) {
				if (castMenuItem != null) {
					castMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				optionsMenu.getItem(2).setVisible(false);
				optionsMenu.getItem(3).setVisible(true);
				optionsMenu.getItem(4).setVisible(true);
				optionsMenu.getItem(5).setVisible(true);

				if (toolbar != null) {
					toolbar.setTitle("");
				}

			} else {
				if (castMenuItem != null) {
					castMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				optionsMenu.getItem(2).setVisible(true);
				optionsMenu.getItem(3).setVisible(false);
				optionsMenu.getItem(4).setVisible(false);
				optionsMenu.getItem(5).setVisible(false);
				if (toolbar != null) {
					toolbar.setTitle(getString(R.string.title_activity_media));
				}
			}
		}
	}

	/**
	 * Held in fields rather than locals so onActivityResult can write the folder picked in
	 * FolderPickerActivity into the open editor dialog; both are set to null again when a dialog
	 * button is pressed.
	 */
	private EditText downloadLocationEdit;
	private CheckBox setAsDefaultCheck;

	/**
	 * Builds and shows the dialog where the user edits the file name and target folder before
	 * downloading. downloadManager 0 uses the system download manager and 1 the built-in queue;
	 * any other value leaves the manager label unset and starts nothing on confirm.
	 */
	private void showDownloadEditor(final DownloadInfo info, final int downloadManager) {
		View root = getLayoutInflater().inflate(R.layout.dialog_dl_editor, null);

		final EditText saveNameEdit = root.findViewById(R.id.edt_save_name);
		TextView downloadManagerText = root.findViewById(R.id.download_manager);
		TextView downloadSize = root.findViewById(R.id.download_size);

		// Divides the size by 1024 twice and keeps two decimals, so a size of 5242880 shows as
		// "5.00 Mb".
		downloadSize.setText(String.format("%.2f", info.size / 1024d / 1024d) + " Mb");

		if (downloadManager == 0) {
			downloadManagerText.setText(R.string.download_with_system_default);
		} else if (downloadManager == 1){
			downloadManagerText.setText(R.string.download_with_amaze);
		}

		downloadLocationEdit = root.findViewById(R.id.edt_download_location);
		ImageView changeLocationButton = root.findViewById(R.id.iv_change_download_location);
		setAsDefaultCheck = root.findViewById(R.id.cb_set_as_default);
		saveNameEdit.setText(DownloadUtils.sanitizeFileName(info.fileName));

		final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The folder field starts from the resolved default download folder, read from the default
		// shared preferences.
		String downloadLocation = DownloadUtils.resolveDownloadFolder(this, defaultPreferences, true);
		downloadLocationEdit.setText(downloadLocation);

		changeLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent folderPickerIntent = new Intent(MainActivity.this, FolderPickerActivity.class);
				folderPickerIntent.putExtra("config",
					FolderPickerIntent.builder().setNewFolderName("New Folder")
						.setAllowCreate(true)
						.setSelectFolders(true)
						.setStartPath(downloadLocationEdit.getText().toString()).build());
				folderPickerIntent.putExtra("from_browser", false);
				// Request code 0x111 is the one onActivityResult checks to route the picked folder
				// back into this dialog.
				startActivityForResult(folderPickerIntent, 0x111);
			}
		});

		AlertDialog dialog = new AlertDialog.Builder(this)
			.setView(root)
			.setPositiveButton(R.string.dialog_start_download, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String saveName = saveNameEdit.getText().toString();
					// A name with invalid characters only shows a toast and returns, so no
					// database update or download happens.
					if (DownloadUtils.hasInvalidFileNameChars(saveName)) {
						ToastHelper.showToast(MainActivity.this, R.string.toast_invalid_save_name);
						return;
					}

					String downloadLocation = downloadLocationEdit.getText().toString();

					// An empty name or empty folder skips the download silently, but the fields
					// below are still cleared.
					if (!saveName.isEmpty() && !downloadLocation.isEmpty()) {
						info.fileName = saveName;

						// The new file name is written to the media record before the download
						// starts, so the stored row matches the saved file.
						BrowserDao dao = new BrowserDao(MainActivity.this);
						dao.openDatabase(true);
						dao.updateMedia(info);
						dao.dbHelper.close();

						//start download
						if (downloadManager == 0) {
							ShortcutUtils.downloadWithSystemManager(MainActivity.this, info, downloadLocation);
						} else if (downloadManager == 1) {
							DownloadUtils.enqueueDownload(MainActivity.this, info, downloadLocation);
						}

						// The chosen folder becomes the new default only when the box is checked;
						// onActivityResult makes that box visible.
						if (setAsDefaultCheck.isChecked()) {
							defaultPreferences.edit().putString(getString(R.string.sp_default_download_folder), downloadLocation).apply();
						}

						//register download event
						AnalyticsTracker.trackEvent("Download", info.source);
					}
					downloadLocationEdit = null;
					setAsDefaultCheck = null;
				}
			})
			.setNeutralButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadLocationEdit = null;
					setAsDefaultCheck = null;
				}
			}).create();
		dialog.show();
		saveNameEdit.requestFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.downloads_item:
				startActivity(new Intent(MainActivity.this, DownloadRefreshable.class));
				break;
			case R.id.clear_item:
				// Clears all stored media after confirmation, then reloads the adapter from
				// storage so the list shows the empty result.
				new AlertDialog.Builder(MainActivity.this)
					.setMessage(R.string.dialog_clear_media_message)
					.setPositiveButton(R.string.dialog_button_clear, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ShortcutUtils.clearMedia(MainActivity.this);
							if (mediaAdapter != null) {
								mediaAdapter.reloadItems();
								mediaAdapter.notifyDataSetChanged();
							}
						}
					})
					.setNegativeButton(R.string.dialog_button_cancel, null)
					.create().show();
				break;


			case R.id.select_item:
				// Entering selection mode here does the same menu switch that onSelectionStarted
				// does when selection starts from the list.
				mediaAdapter.setSelectionMode(true);
				mediaAdapter.notifyDataSetChanged();
				updateMenuForSelectionMode(true);
				break;

			case R.id.remove_selected_item:
				// With nothing selected, only a toast is shown and no confirmation dialog opens.
				if (mediaAdapter.selectedCount == 0) {
					ToastHelper.showToast(this, R.string.toast_no_item_selected);
					break;
				}

				new AlertDialog.Builder(MainActivity.this)
					.setTitle(getString(R.string.dialog_confirm_remove_media_title, mediaAdapter.selectedCount))
					.setMessage(R.string.dialog_remove_selected_media_warning)
					.setPositiveButton(R.string.dialog_button_remove, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes every selected item from the database in one open session,
							// then resets the count, leaves selection mode and reloads the list
							// from storage.
							BrowserDao dao = new BrowserDao(mediaAdapter.context);
							dao.openDatabase(true);
							for (DownloadInfo info : mediaAdapter.items) {
								if (info.selected) {
									dao.deleteMedia(info);
								}
							}
							// also purge media older than one day
							long expiry = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
							// The cutoff is one day before now. Rows at
							// or before it are removed together with the selected ones.
							dao.database.execSQL("DELETE FROM MEDIA WHERE TIME <= " + expiry);
							dao.dbHelper.close();
							mediaAdapter.selectedCount = 0;

							mediaAdapter.setSelectionMode(false);
							mediaAdapter.reloadItems();
							mediaAdapter.notifyDataSetChanged();

							updateMenuForSelectionMode(false);
						}
					})
					.setNegativeButton(R.string.dialog_button_cancel, null)
					.create()
					.show();

				break;

			// Marks every item selected and sets the count to the list size, so removal later sees
			// the full count.
			case R.id.select_all_item: {
				Iterator<DownloadInfo> iterator = mediaAdapter.items.iterator();
				while (iterator.hasNext()) {
					iterator.next().selected = true;
				}
				mediaAdapter.selectedCount = mediaAdapter.items.size();
				mediaAdapter.notifyDataSetChanged();
				break;
			}

			case R.id.deselect_all_item:
				mediaAdapter.clearSelection();
				mediaAdapter.notifyDataSetChanged();
				break;

			case R.id.select_reverse_item: {
				for (DownloadInfo info : mediaAdapter.items) {
					info.selected = !info.selected;
				}
				// After inverting each flag, the new count is the complement, for example 5 items
				// with 2 selected gives 3.
				mediaAdapter.selectedCount = mediaAdapter.items.size() - mediaAdapter.selectedCount;
				mediaAdapter.notifyDataSetChanged();
				break;
			}

			case R.id.cancel_item:
				mediaAdapter.setSelectionMode(false);
				mediaAdapter.notifyDataSetChanged();
				updateMenuForSelectionMode(false);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0x111 && resultCode == 1) {
			String defaultDownloadFolder = DownloadUtils.getDownloadFolder(this);
			String selectedDir = data.getStringExtra("selected_dir");
			if (downloadLocationEdit != null) {
				downloadLocationEdit.setText(selectedDir);
			}

			if (setAsDefaultCheck != null) {
				// The set-as-default box appears only when a default folder already exists and the
				// picked folder differs from it.
				if (!TextUtils.isEmpty(defaultDownloadFolder) && !defaultDownloadFolder.equals(selectedDir)) {
					setAsDefaultCheck.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Registered with the session manager in onResume and removed in onPause, so pending casts
	 * only resolve while the activity is in the foreground.
	 */
	private SessionManagerListener<CastSession> sessionListener = new CastSessionListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views inflated below.
		setTheme(AppSettings.getMediaActivityTheme());

		super.onCreate(savedInstanceState);

		// fall back to the no-cast layout when the cast context cannot be obtained
		try {
			castContext = CastContext.getSharedInstance(this);
		} catch (Exception e) {
			castContext = null;
		}

		// The layout choice follows castContext, and the cast button, session manager and cast
		// menu item are set up only in the cast layout case.
		setContentView(castContext != null ? R.layout.activity_media : R.layout.activity_media_no_cast);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		coordinatorLayout = findViewById(R.id.coordinate_layout);
		mediaList = findViewById(R.id.media_list_rv);
		emptyView = findViewById(R.id.empty_view);
		mediaAdapter = new MediaAdapter(this);

		// Empty-view visibility is computed once here from the initial item count.
		emptyView.setVisibility(mediaAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
		mediaList.setAdapter(mediaAdapter);
		mediaList.setLayoutManager(new LinearLayoutManager(this));
		mediaList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

		// Swipe and drag on rows are handled by TabTouchCallback through the ItemTouchHelper
		// attached to the list.
		mediaAdapter.listener = this;
		TabTouchCallback callback = new TabTouchCallback(mediaAdapter);
		touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(mediaList);

		if (castContext != null) {
			sessionManager = castContext.getSessionManager();
			castButton = findViewById(R.id.media_route_button);
			CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.media_menu, menu);
		optionsMenu = menu;
		if (castContext != null) {
			// The returned item is kept so selection mode can move the cast button into the
			// overflow menu.
			castMenuItem = CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// re-attach the listener cleared in onPause
		mediaAdapter.listener = this;

		if (castContext != null) {
			// sessionManager is non-null here because it is assigned in onCreate under the same
			// castContext check.
			sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mediaAdapter.listener = null;

		if (castContext != null) {
			sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves selection mode if it is active; only otherwise does it reach the
		// default handling, which may close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mediaAdapter.selectionMode) {
			mediaAdapter.setSelectionMode(false);
			mediaAdapter.notifyDataSetChanged();
			updateMenuForSelectionMode(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onSelectionStarted() {
		updateMenuForSelectionMode(true);
	}

	@Override
	public void onItemClick(final DownloadInfo info) {
		final AlertDialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);

		//do not attach to root as the view is used as the dialog's custom view.
		View root = getLayoutInflater().inflate(R.layout.dialog_list, null, false);
		builder.setView(root);

		final TextView dialogTitle = root.findViewById(R.id.dialog_title);
		final String[] menuItems = getResources().getStringArray(R.array.media_list_menu);
		final List<String> menu = new ArrayList<>();
		menu.addAll(Arrays.asList(menuItems));

		ListView listView = root.findViewById(R.id.dialog_list);
		TextItemAdapter itemAdapter = new TextItemAdapter(this, menu);
		listView.setAdapter(itemAdapter);
		itemAdapter.notifyDataSetChanged();


		dialog = builder.create();
		dialog.show();

		// Checks the media URL off the main thread. A 4xx status shows a red warning in the dialog
		// title: the link is called outdated when the item is more than 30 minutes old (1800000
		// ms), and corrupted otherwise.
		new UrlStatusChecker(new UrlStatusChecker.StatusListener() {
			@Override
			public void onStatus(int status) {
				if (status >= 400 && status < 500) {
					String message;
					if (System.currentTimeMillis() - info.time > 1800000L) {
						message = getString(R.string.link_outdated);
					} else {
						message = getString(R.string.link_corrupted);
					}

					if (dialogTitle != null) {
						dialogTitle.setText(message);
						dialogTitle.setTextColor(ContextCompat.getColor(MainActivity.this, android.R.color.holo_red_dark));
						dialogTitle.setVisibility(View.VISIBLE);
					}
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{info.url});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String itemText = menu.get(position);

				// Show webpage opens the page in the bubble service when that is the current tab
				// callback, otherwise in BrowserActivity, then closes this activity.
				if (itemText.equals(menuItems[4])) {//Show webpage

					if (TabManager.getCurrentCallback() instanceof BubbleService) {
						Intent intent = new Intent(MainActivity.this, BubbleService.class)
							.setAction("OPEN_URL")
							.putExtra("URL", info.pageUrl);
						startService(intent);
					} else {
						Intent intent = new Intent(MainActivity.this, BrowserActivity.class)
							.setAction("OPEN_URL")
							.putExtra("URL", info.pageUrl);
						startActivity(intent);
					}
					dialog.dismiss();
					finish();

				} else if (itemText.equals(menuItems[5])) {//Delete
					mediaAdapter.removeItem(info);
				} else if (dialogTitle.getVisibility() != View.VISIBLE) {

					if (itemText.equals(menuItems[0])) {//Play with...
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(info.url), info.mimeType);
							// When the default media player should be ignored, the chooser is
							// shown even if the system has a default handler.
							if (AppSettings.isIgnoreDefaultMediaPlayer()) {
								startActivity(Intent.createChooser(intent, "Open with"));
							} else {
								startActivity(intent);
							}
						} catch (Exception e) {
							ToastHelper.showToast(MainActivity.this, R.string.toast_cannot_open_file);
						}

						if (!info.isYoutube) {
							AnalyticsTracker.trackEvent("Play with", info.source);
						}

					} else if (itemText.equals(menuItems[1])) {//Cast

						if (castContext == null) {
							Snackbar.make(coordinatorLayout, R.string.chromecast_session_not_initilized, Snackbar.LENGTH_SHORT).show();
						} else {
							final RemoteMediaClient client = getCastRemoteClient();

							if (client != null) {
								showCastTitleDialog(client, info);
								AnalyticsTracker.trackEvent("Cast", info.source);
							} else {
								// With no connected session, the route chooser is opened and the
								// item waits in pendingCast for onSessionStarted.
								castButton.performClick();
								pendingCast = info;// shown once a cast session starts

								// clear the pending item if no session starts within 10s
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										pendingCast = null;
									}
								}, 10000L);
							}
						}

					} else if (itemText.equals(menuItems[2])) {//Download

						// downloading YouTube media is not supported
						if(info.isYoutube){
							ToastHelper.showToast(MainActivity.this, getString(R.string.toast_download_yt_not_supported));
						}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& !PermissionUtils.hasStoragePermission(MainActivity.this)) {
							// continued in onRequestPermissionsResult
							pendingDownload = info;
							TabManager.hideBubbleViews();
							PermissionUtils.requestStoragePermission(MainActivity.this);
						}else{
							startDownload(info);
						}
					} else if (itemText.equals(menuItems[3])) {//Copy link
						// copying YouTube links is not supported
						if(info.isYoutube){
							ToastHelper.showToast(MainActivity.this, getString(R.string.toast_cannot_copy_yt_link));
						}else {
							ShortcutUtils.copyLink(MainActivity.this, info.url);
						}
					}
				}

				// The action dialog closes after any entry is chosen, including blocked ones.
				dialog.hide();
				dialog.dismiss();

			}
		});
	}

	/**
	 * Routes a download by the saved manager setting: 0 and 1 open the editor, 2 passes the URL to
	 * an external app chooser, and 3 asks each time. Any other value does nothing.
	 */
	void startDownload(DownloadInfo info) {
		int downloadManager = AppSettings.getDownloadManager();
		switch (downloadManager){
			case 0://system default downloader
			case 1://built-in downloader
				showDownloadEditor(info, downloadManager);
				break;
			case 2://third party downloaders

				DownloadUtils.openWithChooser(MainActivity.this, info.url, info.mimeType);
				break;
			case 3:
				View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_download_manager, null);

				final RadioGroup radioGroup = dialogView.findViewById(R.id.radio_group);

				final CheckBox checkBox = dialogView.findViewById(R.id.cb_set_as_default);

				new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_select_download_manager)
					.setView(dialogView)
					.setPositiveButton(R.string.dialog_button_select, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// chosenManager records the choice for the set-as-default box. If no radio button
							// is checked, chosenManager stays 3, so saving keeps the ask-every-time behaviour.
							int chosenManager = 0;
							switch (radioGroup.getCheckedRadioButtonId()) {
								case R.id.radio_btn_system_default:
									chosenManager = 0;
									showDownloadEditor(info, chosenManager);
									break;
								case R.id.radio_btn_amaze_built_in:
									chosenManager = 1;
									showDownloadEditor(info, chosenManager);
									break;
								case R.id.radio_btn_third_party:
									chosenManager = 2;
									DownloadUtils.openWithChooser(MainActivity.this, info.url, info.mimeType);
									break;
								default:
									chosenManager = 3;
									ToastHelper.showToast(MainActivity.this, R.string.toast_no_download_manager_selected);
							}
							// Saving the choice when the box is checked also stores 3 in the
							// default case, so the next download asks again.
							if (checkBox.isChecked()){
								AppSettings.setDownloadManager(chosenManager);
							}
						}
					})
					.setNegativeButton(R.string.dialog_button_cancel, null)
					.create().show();
				break;
		}
	}

	@Override
	public void onItemRemoved(final DownloadInfo info) {
		Snackbar.make(coordinatorLayout, R.string.snackbar_media_deleted, Snackbar.LENGTH_LONG)
			.setAction(getString(R.string.snackbar_btn_undo), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					info.selected = false;
					mediaAdapter.reloadItems();
					mediaAdapter.notifyDataSetChanged();
				}
			})
			.setCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					super.onDismissed(snackbar, event);
					if (info.selected) {
						BrowserDao dao = new BrowserDao(MainActivity.this);
						dao.openDatabase(true);
						dao.deleteMedia(info);
						dao.dbHelper.close();
					}
				}
			}).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 100:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					DownloadUtils.getDownloadDirectory();
					if (pendingDownload != null) {
						startDownload(pendingDownload);
					}
				} else {
					pendingDownload = null;
				}
				//show bubble windows.
				TabManager.showBubbleHeadOnly();
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the remote media client only for a connected cast session, and null otherwise.
	 */
	RemoteMediaClient getCastRemoteClient() {
		RemoteMediaClient client = null;

		CastSession castSession = CastContext.getSharedInstance(this)
			.getSessionManager()
			.getCurrentCastSession();

		if (castSession != null && castSession.isConnected()) {
			client = castSession.getRemoteMediaClient();
		}

		return client;
	}

	/**
	 * Lets the user edit the cast title and subtitle before loading. The title starts empty when
	 * the item has none, and the subtitle falls back to the file name.
	 */
	public void showCastTitleDialog(final RemoteMediaClient client, final DownloadInfo info) {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_cast_title, null);
		final EditText castTitleEdit = dialogView.findViewById(R.id.edt_cast_title);
		final EditText castSubtitleEdit = dialogView.findViewById(R.id.edt_cast_subtitle);
		castTitleEdit.setText(TextUtils.isEmpty(info.title) ? "" : info.title);
		castSubtitleEdit.setText(TextUtils.isEmpty(info.subtitle) ? info.fileName : info.subtitle);

		new AlertDialog.Builder(this)
			.setView(dialogView)
			.setTitle(R.string.dialog_cast_title)
			.setPositiveButton(R.string.dialog_cast, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String title, subtitle;
					title = castTitleEdit.getText().toString();
					subtitle = castSubtitleEdit.getText().toString();

					if (client != null) {

						MediaStatus mediaStatus = client.getMediaStatus();
						// The current queue repeat mode is kept when a media status exists;
						// otherwise repeat is off.
						int repeat = mediaStatus != null ? mediaStatus.getQueueRepeatMode() : MediaStatus.REPEAT_MODE_REPEAT_OFF;

						MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
						metadata.putString(MediaMetadata.KEY_TITLE, title);
						metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);

						// Replaces the receiver queue with this single item, starting at index 0
						// from position 0 with autoplay and a 20-second preload.
						client.queueLoad(new MediaQueueItem[]{
							new MediaQueueItem.Builder(new MediaInfo.Builder(info.url)
								.setContentType(info.mimeType)
								.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
								.setMetadata(metadata).build())
								.setAutoplay(true)
								.setPreloadTime(20).build()
						}, 0, repeat, 0L, null);

						// CastWakeService is started only after a load was issued on a non-null
						// client.
						startService(new Intent(MainActivity.this, CastWakeService.class));
					}

					ViewUtils.hideKeyboard(MainActivity.this, castSubtitleEdit);
				}
			})
			.setNeutralButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ViewUtils.hideKeyboard(MainActivity.this, castSubtitleEdit);
				}
			})
			.create().show();

		castTitleEdit.requestFocus();
		ViewUtils.showKeyboard(this, castTitleEdit);
	}

	/**
	 * Of the session callbacks, only onSessionStarted acts; the rest are empty.
	 */
	private final class CastSessionListener implements SessionManagerListener {

		@Override
		public void onSessionEnded(Session session, int error) {

		}

		@Override
		public void onSessionResumed(Session session, boolean wasSuspended) {

		}

		@Override
		public void onSessionResumeFailed(Session session, int error) {

		}

		@Override
		public void onSessionStarted(Session session, String sessionId) {
			// Opens the cast title dialog for the item queued by the Cast action, if it is still
			// pending within its 10-second window.
			if (pendingCast != null) {
				RemoteMediaClient client = getCastRemoteClient();
				showCastTitleDialog(client, pendingCast);
				AnalyticsTracker.trackEvent("Cast", pendingCast.source);
			}
		}

		@Override
		public void onSessionStartFailed(Session session, int error) {

		}

		@Override
		public void onSessionEnding(Session session) {

		}

		@Override
		public void onSessionResuming(Session session, String sessionId) {

		}

		@Override
		public void onSessionSuspended(Session session, int reason) {

		}
	}
}
