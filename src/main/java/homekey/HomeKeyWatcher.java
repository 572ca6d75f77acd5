/*
 * Watches for the system broadcast sent when system dialogs close and forwards it to a listener as
 * a home-key or recent-apps event, based on the broadcast's reason extra. The constructor prepares
 * a filter for that one action. An InnerRecevier instance does the dispatch, reading the enclosing
 * watcher's listener field each time a broadcast arrives.
 */
package homekey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns ACTION_CLOSE_SYSTEM_DIALOGS broadcasts into home and recent-apps callbacks. This class
 * only builds the filter, and the caller registers receiver with it.
 */
public final class HomeKeyWatcher {

    public Context context;
    public HomeKeyListener listener;
    public IntentFilter filter;
    public InnerRecevier receiver;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }


    public interface HomeKeyListener {
        void onHomeKey();

        void onRecentApps();
    }

    public final class InnerRecevier extends BroadcastReceiver {
        final String reasonKey = "reason";
        final String globalActionsValue = "globalactions";
        final String recentAppsValue = "recentapps";
        final String homeKeyValue = "homekey";

        public InnerRecevier() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);

                // Broadcasts without a reason, or with a reason other than the home-key and
                // recent-apps values, are ignored, and a null listener also drops the event.
                if (reason != null) {
                    if (listener != null) {
                        if (reason.equals(homeKeyValue)) {
                            listener.onHomeKey();
                        } else if (reason.equals(recentAppsValue)) {
                            listener.onRecentApps();
                        }
                    }
                }
            }

        }
    }
}
