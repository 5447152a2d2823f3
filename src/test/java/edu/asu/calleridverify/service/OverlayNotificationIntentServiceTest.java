package edu.asu.calleridverify.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import edu.asu.calleridverify.receiver.IncomingCallBroadcastReceiver;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The call overlay window, and the boot receiver that clears it. */
@RunWith(RobolectricTestRunner.class)
public class OverlayNotificationIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /** Runs the service intents the app started, as the platform would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertNotNull(app.getPackageManager().resolveService(intent, 0));
            Robolectric.buildIntentService(OverlayNotificationIntentService.class, intent).create().handleIntent();
        }
    }

    private int windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().size();
    }

    private void show() {
        OverlayNotificationIntentService.startOverlayNotification(app, 2, "(555) 555-0103", "Caution", System.currentTimeMillis());
        runStartedServices();
    }

    @Test
    public void startShowsTheItemFromOneToFifteenSeconds() {
        show();
        looper.idleFor(Duration.ofMillis(900));
        assertEquals(0, windows());
        looper.idleFor(Duration.ofMillis(200));
        assertEquals(1, windows());
        looper.idleFor(Duration.ofSeconds(13));
        assertEquals(1, windows());
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(0, windows());
    }

    @Test
    public void aNewerAlertReplacesTheOneShownOrWaiting() {
        show();
        looper.idleFor(Duration.ofMillis(500));
        show();
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(1, windows());
        show();
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(1, windows());
        looper.idleFor(Duration.ofSeconds(14));
        assertEquals(0, windows());
    }

    @Test
    public void stopRemovesTheItemAtOnce() {
        show();
        looper.idleFor(Duration.ofSeconds(2));
        OverlayNotificationIntentService.stopOverlayNotification(app);
        runStartedServices();
        looper.idle();
        assertEquals(0, windows());
    }

    @Test
    public void bootStopsTheOverlayAndReadiesTheCallReceiver() {
        show();
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(1, windows());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        looper.idle();
        runStartedServices();
        looper.idle();
        assertEquals(0, windows());
        assertTrue(ShadowLog.getLogsForTag(IncomingCallBroadcastReceiver.class.getCanonicalName()).stream()
                .anyMatch(log -> "GET READY".equals(log.msg)));
    }
}
