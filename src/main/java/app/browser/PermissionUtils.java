/*
 * Checks and requests the storage write permission and the permission to draw over other apps.
 * Below Android M, requestStoragePermission and canDrawOverlays treat both as already granted,
 * while hasStoragePermission always asks ContextCompat. Request codes 100 and 101 come back to the
 * host activity's permission and activity result callbacks.
 */
package app.browser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sibimobilelab.amazebrowses.R;

import i.gh.mt.am.browser.UrlIntentActivity;

public final class PermissionUtils {


    public static void requestStoragePermission(Activity activity) {
        boolean hasStoragePermission;
        // Before M the permission is granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasStoragePermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            hasStoragePermission = true;
        }

        if (!hasStoragePermission) {
            // The answer arrives in the activity's onRequestPermissionsResult with request code
            // 100.
            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

        }
    }

    /**
     * TargetApi only silences lint; the check runs on every version.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The dialog cannot be cancelled, so the positive button is the only way out. On M and later
     * it opens the system overlay setting for this package and returns there with code 101.
     */
    public static void showOverlayPermissionDialog(final Activity hostActivity) {
        new AlertDialog.Builder(hostActivity)
                .setTitle(R.string.dialog_overlay_title)
                .setMessage(R.string.dialog_overlay_request_message)
                .setPositiveButton(R.string.dialog_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            final String hostPackageName = hostActivity.getPackageName();
                            final Intent overlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + hostPackageName));
                            hostActivity.startActivityForResult(overlayPermissionIntent, 101);
                        }
                        // A UrlIntentActivity host finishes right after the settings screen is
                        // launched, and on older versions with nothing launched.
                        if (hostActivity instanceof UrlIntentActivity) {
                            hostActivity.finish();
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        // Always true below M, where the permission is granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

}
