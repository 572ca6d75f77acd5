/*
 * Ties a partial wake lock and the app-wide activity count to the state of Cast sessions. It also
 * exposes a static running flag, which ClearDataService checks before it exits the process.
 * onCreate registers a session listener with the shared CastContext and takes the lock at once.
 * Listener callbacks release the lock and stop the service on end, suspension or failure, and take
 * it again on start or resume. onDestroy unregisters the listener and releases any lock still
 * held, lowering the activity count for it.
 */
package amaze.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import app.prefs.BrowserApp;

/**
 * Holds a partial wake lock for as long as a Cast session is live, so the CPU stays awake while
 * casting. The lock is taken at creation. It is released, and the service stopped, when the
 * session ends, is suspended, or fails to start or resume.
 */
public class CastWakeService extends Service {
    private static final String TAG = CastWakeService.class.getSimpleName();

    /**
     * Static so isRunning can report it without an instance; it is set true whenever a lock is
     * taken here and false when that lock is released or the service is destroyed.
     */
    private static boolean running = false;

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private CastContext castContext;
    private SessionManager sessionManager;
    /**
     * Registered in onCreate and removed in onDestroy with the same CastSession class filter;
     * removal needs this same instance.
     */
    private SessionManagerListener<CastSession> sessionListener = new CastSessionListener();

    private final class CastSessionListener implements SessionManagerListener {
        private void acquireWakeLock() {
            // A non-null field means a lock is already held, so a start or resume right after
            // onCreate neither takes a second lock nor raises the activity count twice.
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
                wakeLock.acquire();
                running = true;
                BrowserApp.getInstance().incrementActivityCount();
            }
        }

        private void releaseWakeLock() {
            // Checking isHeld keeps the activity count from being lowered for a lock that is not
            // held.
            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                    wakeLock = null;
                    BrowserApp.getInstance().decrementActivityCount();
                    running = false;
                } catch (Exception e) {
                }
            }
            // Runs even when no lock was held, so any end, suspension or failure stops the
            // service; onDestroy then finds the field null and only unregisters.
            stopSelf();
        }

        @Override
        public final void onSessionEnded(Session session, int error) {
            releaseWakeLock();
        }


        @Override
        public final void onSessionEnding(Session session) {
        }

        @Override
        public final void onSessionResumeFailed(Session session, int error) {
            releaseWakeLock();
        }

        @Override
        public final void onSessionResumed(Session session, boolean wasSuspended) {
            acquireWakeLock();
        }

        @Override
        public final void onSessionResuming(Session session, String sessionId) {
        }

        @Override
        public final void onSessionStartFailed(Session session, int error) {
            releaseWakeLock();
        }

        @Override
        public final void onSessionStarted(Session session, String sessionId) {
            acquireWakeLock();
        }

        @Override
        public final void onSessionStarting(Session session) {
        }

        @Override
        public final void onSessionSuspended(Session session, int reason) {
            releaseWakeLock();
        }
    }

    /**
     * Read under the class lock; ClearDataService calls it from its onDestroy to decide whether
     * the process may exit.
     */
    public static synchronized boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so this service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        castContext = CastContext.getSharedInstance(this);
        sessionManager = castContext.getSessionManager();
        // The listener is registered before the lock is taken and only receives callbacks for
        // CastSession sessions.
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            wakeLock.acquire();

            running = true;
            BrowserApp.getInstance().incrementActivityCount();
        }
    }

    @Override
    public void onDestroy() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                wakeLock = null;
                BrowserApp.getInstance().decrementActivityCount();
            } catch (Exception e) {
            }
        }
        // Cleared whether or not a lock was held, so isRunning reports false once the service is
        // gone.
        running = false;
        super.onDestroy();
    }
}
