/*
 * Robolectric tests tie CastWakeService's wake lock and isRunning flag to the Cast session's
 * lifetime. With a session started, creating the service takes the lock and sets the flag. Ending
 * or suspending the session, a failed start sent to its listener, or destruction releases the lock
 * and clears the flag; the session events also make the service stop itself. tearDown nulls
 * CastContext's static instance so each test gets a new shared context and session manager.
 */
package amaze.services;

import android.app.Application;
import android.os.PowerManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastWakeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The shared CastContext lives in a static field, so it is cleared by reflection.
        ReflectionHelpers.setStaticField(CastContext.class, "instance", null);
    }

    @Test
    public void holdsWakeLockWhileSessionLivesAndKeepsProcess() {
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        // The session is started before the service is created, and the lock is held as soon as
        // creation returns.
        sessions.startSession();
        CastWakeService service = Robolectric.buildService(CastWakeService.class).create().get();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(CastWakeService.isRunning());
        // Both would end the JVM here if they ignored the running cast service.
        Robolectric.buildService(ClearDataService.class).create().destroy();
        Robolectric.buildService(BubbleService.class).create().destroy();

        // Ending the session releases the lock, clears the flag and makes the service stop itself.
        sessions.endCurrentSession(true);
        assertFalse(lock.isHeld());
        assertFalse(CastWakeService.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void suspendedSessionReleasesWakeLock() {
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        sessions.startSession();
        CastWakeService service = Robolectric.buildService(CastWakeService.class).create().get();
        // A suspended session is handled like an ended one.
        sessions.suspendCurrentSession(0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(CastWakeService.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedStartOrStopFromOutsideEndsTheService() {
        CastWakeService service = Robolectric.buildService(CastWakeService.class).create().get();
        // The stand-in route never fails to connect: the manager's failure is sent straight to the listener.
        SessionManagerListener<?> listener = ReflectionHelpers.getField(service, "sessionListener");
        listener.onSessionStartFailed(null, 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(CastWakeService.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Stopped by the system while the lock is held.
        Robolectric.buildService(CastWakeService.class).create().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(CastWakeService.isRunning());
    }
}
