/*
 * Stores the home-screen widget ids as one comma-separated string under "widgets" in Prefs, and
 * supplies an AppWidgetHost whose views report long presses. ids and save handle the whole list at
 * once, so callers read it, change it and save it back. A HostView watches a touch without taking
 * it until a long-press timer fires. From then on it intercepts the rest of the stroke, so the
 * widget's content stops receiving it.
 */
package com.ixtavan.alauncher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Home-screen widgets: the saved widget ids and the widget host. */
final class Widgets {

    /**
     * Every Host built here passes this same id to AppWidgetHost.
     */
    static final int HOST_ID = 1024;

    static List<Integer> ids(Context context) {
        List<Integer> ids = new ArrayList<Integer>();
        // An empty string splits to a single empty part, and empty parts are skipped, so "12,15,"
        // gives [12, 15]. A non-numeric part makes parseInt throw.
        for (String part : Prefs.get(context).getString(Prefs.WIDGETS, "").split(",")) {
            if (part.length() > 0) ids.add(Integer.parseInt(part));
        }
        return ids;
    }

    static void save(Context context, List<Integer> ids) {
        StringBuilder joined = new StringBuilder();
        // Each id is followed by a comma: [12, 15] becomes "12,15,", and an empty list becomes "".
        for (Integer id : ids) joined.append(id).append(',');
        Prefs.get(context).edit().putString(Prefs.WIDGETS, joined.toString()).apply();
    }

    /** Creates HostViews so widgets can report long presses. */
    static class Host extends AppWidgetHost {
        Host(Context context) { super(context, HOST_ID); }
        @Override protected AppWidgetHostView onCreateView(Context context, int id,
                AppWidgetProviderInfo info) {
            // Every widget this host creates gets a HostView, so all of them can report long
            // presses.
            return new HostView(context);
        }
    }

    /**
     * Widget view that runs onLongPressWidget after a long press that stays within
     * the touch slop, and then takes over the rest of the stroke.
     */
    static class HostView extends AppWidgetHostView {

        /**
         * Set by the owner; while null, a long press does nothing.
         */
        Runnable onLongPressWidget;
        private final Handler handler = new Handler();
        private final int slop;
        private float downX, downY;
        private boolean longPressed;

        private final Runnable check = new Runnable() {
            @Override public void run() {
                // Fires only while the view still has a parent, and sets longPressed so
                // interception begins.
                if (onLongPressWidget != null && getParent() != null) {
                    longPressed = true;
                    onLongPressWidget.run();
                }
            }
        };

        HostView(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Reset on each new stroke, so the previous long press does not carry over.
                longPressed = false;
                downX = event.getX();
                downY = event.getY();
                // A widget with its own scrolling content keeps its strokes from the parent.
                if (hasScrollable(this)) getParent().requestDisallowInterceptTouchEvent(true);
                // The timer is cancelled by track on up, cancel, or a move beyond the slop.
                handler.postDelayed(check, ViewConfiguration.getLongPressTimeout());
            } else {
                track(event);
            }
            // false until the timer fires, so the widget gets the events. After that, true sends
            // the rest of the stroke to onTouchEvent and a cancel to the children.
            return longPressed;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            track(event);
            // The stroke is consumed here and only tracked, so the timer can still be cancelled.
            return true;
        }

        private void track(MotionEvent event) {
            int action = event.getActionMasked();
            // Distance is measured from the down position, using the scaled touch slop in pixels.
            boolean moved = Math.abs(event.getX() - downX) > slop
                    || Math.abs(event.getY() - downY) > slop;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_MOVE && moved)) {
                handler.removeCallbacks(check);
            }
        }

        @Override protected void onDetachedFromWindow() {
            // Removing the pending check stops the callback from firing after the view leaves the
            // window.
            handler.removeCallbacks(check);
            super.onDetachedFromWindow();
        }

        /** True if the view or any of its descendants can scroll vertically. */
        private static boolean hasScrollable(View view) {
            // 1 checks scrolling down and -1 scrolling up; the search then recurses through every
            // descendant.
            if (view.canScrollVertically(1) || view.canScrollVertically(-1)) return true;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (hasScrollable(group.getChildAt(i))) return true;
                }
            }
            return false;
        }
    }

    private Widgets() {}
}
