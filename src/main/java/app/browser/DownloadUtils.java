/*
 * Helpers for downloads. They find or create the download folder and keep the chosen folder in
 * default shared preferences. They also map status codes to text, format free storage and clean
 * file names. Work is handed to DownloadService through intent actions. enqueueDownload sets up
 * the DownloadManager singleton on first use, then asks the service to go foreground. Finished
 * files are opened through view intents.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sibimobilelab.amazebrowses.R;

import com.downloader.core.DownloadManager;

import app.browser2.TabManager;
import amaze.services.DownloadService;
import amaze.view.ToastHelper;

import i.gh.mt.am.extractor.DownloadInfo;

import java.io.File;
import java.util.regex.Pattern;

public class DownloadUtils {
    private static final String TAG = DownloadUtils.class.getSimpleName();

    /**
     * The result of mkdirs is not checked, so the returned File may name a folder that could not
     * be created.
     */
    public static File getDownloadDirectory() {
        File result = new File(Environment.getExternalStorageDirectory(), "AmazeDownloads");
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    /**
     * Codes outside 0 to 5 give null.
     */
    public static String getStatusText(int status) {
        String statusText = null;

        switch (status) {
            case 0:
                statusText = "Not started";
                break;
            case 1:
                statusText = "Ready";
                break;
            case 2:
                statusText = "Downloading";
                break;
            case 3:
                statusText = "Paused";
                break;
            case 4:
                statusText = "Merging chunks";
                break;
            case 5:
                statusText = "Completed";
                break;
        }

        return statusText;
    }

    /**
     * Divides by 1024 at most twice, truncating, and adds commas. For example 2,000,000,000 gives
     * 1,953,125 KB, then 1907 MB, printed as "1,907MB". Values under 1024 get no suffix.
     */
    private static String formatSize(long size) {

        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas are inserted from the right every three digits: "1234567" gets a comma at 4 and
        // then at 1, giving "1,234,567".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    public static String getDownloadFolder(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return resolveDownloadFolder(context, prefs, true);
    }

    /**
     * Only createDefaultFolder creates the default folder on disk. A stored path is used only if it is
     * non-empty and exists; otherwise the default is written back over it.
     */
    public static String resolveDownloadFolder(Context context, SharedPreferences prefs, boolean createDefaultFolder) {
        File defaultFolder;
        String defaultPath;

        if (createDefaultFolder) {
            defaultFolder = getDownloadDirectory();
        } else {
            defaultFolder = new File(Environment.getExternalStorageDirectory(), "AmazeDownloads");
        }

        defaultPath = defaultFolder.getAbsolutePath();
        // The preference key comes from a string resource, and the default path is used when
        // nothing is stored.
        String path = prefs.getString(context.getString(R.string.sp_default_download_folder), defaultPath);
        // A stored folder that was deleted fails the exists check, so the default replaces it in
        // preferences.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            defaultPath = path;
        } else {
            prefs.edit().putString(context.getString(R.string.sp_default_download_folder), defaultPath).apply();
        }
        return defaultPath;
    }

    /**
     * Removes | ? * < " : > + [ ] / and the apostrophe, so "a:b?.txt" becomes "ab.txt". Null or
     * empty input gives "". The character class is the same one hasInvalidFileNameChars tests.
     */
    public static String sanitizeFileName(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            return fileName.replaceAll("[\\|\\?*<\\\":>+\\[\\]/']", "");
        }
        return "";
    }

    public static void startDownloadTask(Context context, int id) {
        Intent downloadIntent = new Intent(context, DownloadService.class);
        downloadIntent.setAction("action_start_download_id");
        downloadIntent.putExtra("extra_task_id", id);
        context.startService(downloadIntent);
    }

    /**
     * The manager is initialized once, with the first folder seen; later calls only enqueue into
     * the given folder. The service is then asked to go foreground unless enqueue refused it (-1 or
     * -2).
     */
    public static void enqueueDownload(Context context, DownloadInfo info, String folder) {
        DownloadManager manager = DownloadManager.getInstance();
        // Initialised with the application context so the manager does not hold an activity.
        if (!manager.initialized) {
            manager.init(context.getApplicationContext(), folder);
        }
        int result = manager.enqueue(info, folder);
        if (result != -1 && result != -2) requestForeground(context);
    }

    public static void openFile(Context context, String filePath, String mimeType) {
        try {
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(Uri.parse("file://" + filePath), mimeType);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewIntent);
            TabManager.refreshBubbleTab();
        } catch (Exception e) {
            ToastHelper.showToast(context, R.string.toast_cannot_open_file);
        }
    }

    /**
     * Returns null when external storage is not mounted. The multiply is done in long, so large
     * volumes do not overflow int.
     */
    public static String getAvailableStorageSize() {
        String size = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            size = DownloadUtils.formatSize(availableBlocks * blockSize);
        }

        return size;
    }

    public static void requestForeground(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("action_request_foreground");
        context.startService(intent);
    }

    public static void openWithChooser(Context context, String filePath, String mime) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Unlike openFile, the argument is parsed as a URI as-is, so callers pass a full URI
            // here.
            intent.setDataAndType(Uri.parse(filePath), mime);
            intent = Intent.createChooser(intent, context.getString(R.string.download_manager_chooser_title));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ToastHelper.showToast(context, R.string.toast_cannot_open_file);
        }
    }

    /**
     * True when any of the characters removed by sanitizeFileName is present; null or empty text
     * gives false.
     */
    static public boolean hasInvalidFileNameChars(String text) {
        Pattern FILENAME_INVALID_CHARACTERS_PATTERN = Pattern.compile("[\\|\\?*<\\\":>+\\[\\]/']");
        if (!TextUtils.isEmpty(text)) {
            return FILENAME_INVALID_CHARACTERS_PATTERN.matcher(text).find();
        } else {
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // A connection still being set up counts as connected.
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        return isConnected;
    }


}
