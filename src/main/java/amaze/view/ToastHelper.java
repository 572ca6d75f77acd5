/*
 * Shows messages through one shared Toast that is reused for every call. A new message replaces
 * the text on screen instead of queuing another toast, and each call restarts a two-second timer
 * that cancels it.
 */
package amaze.view;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class ToastHelper {
    private static Toast toast;
    /**
     * Created when the class loads and bound to that thread's Looper, which is where the cancel
     * runs.
     */
    private static Handler handler = new Handler();
    private static Runnable cancelRunnable = new Runnable() {
        @Override
        public final void run() {
            toast.cancel();
        }
    };

    public static void showToast(Context context, int messageResId) {
        showToast(context, context.getString(messageResId));
    }

    public static void showToast(Context context, String message) {
        // Removing the pending cancel restarts the timer. For example, calls at 0 s and 1.5 s
        // cancel the toast at 3.5 s.
        handler.removeCallbacks(cancelRunnable);
        if (toast == null) {
            // The toast keeps the first caller's context for all later messages.
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        handler.postDelayed(cancelRunnable, 2000L);
        toast.show();
    }
}
