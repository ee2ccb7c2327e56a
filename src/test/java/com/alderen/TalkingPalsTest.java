package com.alderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The jobs of both apps, through the activity's static methods as the game calls them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TalkingPalsTest {
    @Parameters(name = "{0}")
    public static Iterable<App> apps() {
        return App.ALL;
    }

    private final App app;

    public TalkingPalsTest(App app) {
        this.app = app;
    }

    @Before
    public void launch() {
        Robolectric.buildActivity(app.activity).setup();
    }

    @After
    public void end() throws Exception {
        app.stopListening();
        app.task().get(5, TimeUnit.SECONDS);
    }

    @Test
    public void launchHoldsTheScreenDimLockAndListens() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(app.tag, shadowOf(lock).getTag());
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertEquals(AsyncTask.Status.RUNNING, app.task().getStatus());
    }
}
