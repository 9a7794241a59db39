/*
 * Checks UpdateCheck's decision against the Play Core FakeAppUpdateManager. The fake is stored in
 * the static UpdateCheck.manager before MainActivity starts, so check uses it instead of creating
 * a real manager. Idling the main looper then lets the update-info listener run.
 */
package com.dallanix.shcoloring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final FakeAppUpdateManager fake = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());

    @After
    public void reset() {
        // The manager is static and outlives each test, so it is cleared to keep the fake from
        // reaching later tests.
        UpdateCheck.manager = null;
    }

    private void start() {
        UpdateCheck.manager = fake;
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void availableUpdateStartsImmediateFlow() {
        // Offers version code 2 with IMMEDIATE allowed, the case in which check starts the
        // immediate flow.
        fake.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        start();
        assertTrue(fake.isImmediateFlowVisible());
    }

    @Test
    public void noUpdateStartsNothing() {
        // With no update available, check returns before starting any flow.
        fake.setUpdateNotAvailable();
        start();
        assertFalse(fake.isImmediateFlowVisible());
    }
}
