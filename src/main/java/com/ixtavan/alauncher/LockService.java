/*
 * The accessibility service behind double tap to lock. Android binds it once the user turns it on
 * in the Accessibility settings; while it is connected, lock asks it to perform the lock-screen
 * global action. It listens to no events.
 */
package com.ixtavan.alauncher;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/** Locks the screen for HomeActivity's double tap. */
public class LockService extends AccessibilityService {
    /**
     * The connected service: set in onServiceConnected and cleared in onUnbind, so lock can tell
     * whether the user has turned the service on.
     */
    private static LockService connected;

    /** True when a connected service performed the lock; false while none is connected. */
    static boolean lock() {
        return connected != null && connected.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        connected = this;
    }

    @Override public boolean onUnbind(Intent intent) {
        connected = null;
        return super.onUnbind(intent);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}
}
