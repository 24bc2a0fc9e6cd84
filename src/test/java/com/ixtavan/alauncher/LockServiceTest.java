/*
 * Checks that LockService.lock succeeds only between onServiceConnected and unbind. Binding alone
 * leaves lock false, so the test calls onServiceConnected itself, as the system would once the
 * user turns the service on. Unbinding through the controller reaches onUnbind, which clears the
 * static reference, and lock returns false again.
 */
package com.ixtavan.alauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    @Test public void locksOnlyWhileConnected() {
        assertFalse(LockService.lock());
        ServiceController<LockService> controller = Robolectric.buildService(LockService.class,
                new Intent(AccessibilityService.SERVICE_INTERFACE)).create().bind();
        assertFalse(LockService.lock());
        controller.get().onServiceConnected();
        assertTrue(LockService.lock());
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(controller.get()).getGlobalActionsPerformed());
        controller.unbind();
        assertFalse(LockService.lock());
    }
}
