/*
 * Runs a home screen: a wallpaper layer under a scrolling column that holds a clock, a date,
 * hosted widgets and an alphabetized app grid, with a floating wallpaper button on top. Launchable
 * apps are queried on one background thread and handed to the UI thread, which rebuilds the grid.
 * Package add, remove and change broadcasts repeat that load. Widget ids, their order and
 * per-widget heights are kept in Prefs and reread whenever the widget column is rebuilt: on
 * resume, on configuration change and after each widget menu action.
 */
package com.ixtavan.alauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** A home screen with a rotating wallpaper, widgets and an app grid. */
public class HomeActivity extends Activity {
    /**
     * Holds what one grid cell needs. It is filled on the worker thread and read on the UI thread
     * only after it is handed over.
     */
    private static final class App {
        String label;
        Drawable icon;
        ComponentName component;
    }

    /**
     * A single thread, so loads queued by overlapping package broadcasts run one after another,
     * never in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Touched only on the UI thread: it is cleared and refilled inside runOnUiThread, then read by
     * showApps.
     */
    private final List<App> apps = new ArrayList<>();

    private ScrollView scroll;
    private LinearLayout widgetBox;
    private LinearLayout appBox;
    private View wallpaperButton;
    private AppWidgetManager manager;
    private Widgets.Host host;
    private WallpaperRotator rotator;
    /**
     * The column count the grid was last built with. onResume compares it with the stored setting
     * so the grid is rebuilt only when the setting changed.
     */
    private int columns;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        manager = AppWidgetManager.getInstance(this);
        host = new Widgets.Host(getApplicationContext());
        buildLayout();

        IntentFilter changes = new IntentFilter();
        changes.addAction(Intent.ACTION_PACKAGE_ADDED);
        changes.addAction(Intent.ACTION_PACKAGE_REMOVED);
        changes.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        changes.addDataScheme("package");
        registerReceiver(packages, changes);
        // The grid stays empty until this background load posts its result back.
        loadApps();
    }

    /**
     * Stacks three layers in one FrameLayout: the wallpaper frame at the back, the full-size
     * scroll view, and the button on top.
     */
    private void buildLayout() {
        FrameLayout root = new FrameLayout(this);
        FrameLayout wallpaper = new FrameLayout(this);
        root.addView(wallpaper, MATCH_PARENT, MATCH_PARENT);
        rotator = new WallpaperRotator(this, wallpaper);

        scroll = new ScrollView(this);
        // Stretches the content to at least the screen height, so long press and double tap also
        // work on the empty space below a short app list.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, MATCH_PARENT, MATCH_PARENT);
        LinearLayout content = column();
        // The 96 dp bottom padding is more than the 52 dp button plus its 20 dp margin, so the
        // last app row can scroll above the button.
        content.setPadding(dp(12), dp(24), dp(12), dp(96));
        scroll.addView(content, MATCH_PARENT, WRAP_CONTENT);
        gestures(content);

        TextClock clock = new TextClock(this);
        clock.setFormat12Hour("h:mm");
        clock.setFormat24Hour("HH:mm");
        style(clock, 56);
        content.addView(clock, MATCH_PARENT, WRAP_CONTENT);

        TextClock date = new TextClock(this);
        date.setFormat12Hour("EEEE, d MMMM");
        date.setFormat24Hour("EEEE, d MMMM");
        style(date, 16);
        date.setPadding(0, 0, 0, dp(20));
        content.addView(date, MATCH_PARENT, WRAP_CONTENT);

        widgetBox = column();
        content.addView(widgetBox, MATCH_PARENT, WRAP_CONTENT);
        appBox = column();
        content.addView(appBox, MATCH_PARENT, WRAP_CONTENT);

        TextView next = new TextView(this);
        next.setText("\u21BB");
        next.setContentDescription("Next wallpaper");
        style(next, 26);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        // A semi-transparent black circle keeps the white glyph visible on any wallpaper.
        shape.setColor(0x99000000);
        next.setBackground(shape);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rotator.next();
            }
        });
        wallpaperButton = next;
        // Kept final so the insets listener can enlarge these same params later.
        final FrameLayout.LayoutParams nextPosition = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.BOTTOM | Gravity.RIGHT);
        nextPosition.setMargins(0, 0, dp(20), dp(20));
        root.addView(next, nextPosition);

        // Applies the system bar insets as padding on the scroll view and adds them to the button
        // margins, so neither sits under the status or navigation bar. Setting the params again
        // makes the button lay out with its new margins.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                scroll.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                nextPosition.setMargins(0, 0, dp(20) + insets.getSystemWindowInsetRight(),
                        dp(20) + insets.getSystemWindowInsetBottom());
                wallpaperButton.setLayoutParams(nextPosition);
                return insets;
            }
        });
        setContentView(root);
    }

    /**
     * Sends every touch on the surface through one detector. Long press opens settings and double
     * tap tries to lock the screen.
     */
    private void gestures(final View surface) {
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent event) {
                return true;
            }

            public void onLongPress(MotionEvent event) {
                surface.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            }

            public boolean onDoubleTap(MotionEvent event) {
                lockScreen();
                return true;
            }
        });
        surface.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                detector.onTouchEvent(event);
                // Always consumes the event, so the detector receives the whole touch sequence it
                // needs to recognize long presses and double taps.
                return true;
            }
        });
    }

    /**
     * Does nothing when the double-tap setting is off (it defaults to on). When LockService.lock()
     * returns false, shows a hint and opens the accessibility settings list.
     */
    private void lockScreen() {
        if (!Prefs.get(this).getBoolean(Prefs.DOUBLE_TAP, true) || LockService.lock()) return;
        Toast.makeText(this, "Turn on \"aLauncher double-tap lock\" in Accessibility", Toast.LENGTH_LONG).show();
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Widget updates are listened for only between onStart and onStop. A RuntimeException from
        // startListening is swallowed so the activity still starts.
        try {
            host.startListening();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    protected void onStop() {
        host.stopListening();
        super.onStop();
    }

    /**
     * Reapplies stored settings that may have changed while the user was away. The app grid is
     * rebuilt only when the column count differs, so returning home does not recreate every icon
     * view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = Prefs.get(this);
        wallpaperButton.setVisibility(prefs.getBoolean(Prefs.SHOW_BUTTON, true) ? View.VISIBLE : View.GONE);
        rotator.refresh();
        showWidgets();
        if (columns != prefs.getInt(Prefs.COLUMNS, 4)) showApps();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first, so no new broadcast queues a load. shutdownNow
        // interrupts a load that is still running.
        unregisterReceiver(packages);
        worker.shutdownNow();
        rotator.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity scrolls the column back to the top.
        scroll.smoothScrollTo(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The home screen ignores back.
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Both sections are rebuilt because the widget width and the grid span depend on the
        // screen width and orientation.
        super.onConfigurationChanged(config);
        showWidgets();
        showApps();
    }

    /**
     * Rebuilds the widget column from the saved order of ids. Ids whose provider is gone are
     * deleted from the host and dropped, and the list is saved back only when something was
     * dropped.
     */
    private void showWidgets() {
        widgetBox.removeAllViews();
        List<Integer> installed = Widgets.ids(this);
        List<Integer> restored = new ArrayList<>();
        for (final int id : installed) {
            final AppWidgetProviderInfo provider = manager.getAppWidgetInfo(id);
            if (provider == null) {
                host.deleteAppWidgetId(id); // the widget is no longer available
                continue;
            }
            restored.add(id);
            Widgets.HostView view = (Widgets.HostView) host.createView(getApplicationContext(), id, provider);
            // Captures the id rather than a position, so the menu still targets the right widget
            // after reordering.
            view.onLongPressWidget = new Runnable() {
                public void run() {
                    widgetMenu(id);
                }
            };
            // minHeight is in pixels, so dividing by density gives dp, with a floor of 80. For
            // example, 220 px at density 2.0 gives 110 dp, while 100 px gives 50 and is raised to
            // 80.
            int nativeHeight = Math.max(80, Math.round(provider.minHeight / density()));
            int dpHeight = Prefs.get(this).getInt(Prefs.HEIGHT + id, nativeHeight);
            // The screen width in dp minus the content's 12 dp side padding on each side. For
            // example, 1080 px at density 2.75 gives round(392.7) - 24 = 369 dp.
            int dpWidth = Math.round(getResources().getDisplayMetrics().widthPixels / density()) - 24;
            // Passes the same values as minimum and maximum, so the provider is told one fixed
            // size.
            view.updateAppWidgetSize(null, dpWidth, dpHeight, dpWidth, dpHeight);
            LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(MATCH_PARENT, dp(dpHeight));
            place.setMargins(0, 0, 0, dp(12));
            widgetBox.addView(view, place);
        }
        if (restored.size() != installed.size()) Widgets.save(this, restored);
    }

    /**
     * Rereads the stored order on every click so the action applies to the id's current position,
     * and does nothing if the id is gone. Each branch changes either a stored height or the order.
     * The order is then saved and the column redrawn, even when moving the first widget up or the
     * last one down changed nothing.
     */
    private void widgetMenu(final int id) {
        String[] choices = {"Taller", "Shorter", "Move up", "Move down", "Remove"};
        new AlertDialog.Builder(this).setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                List<Integer> order = Widgets.ids(HomeActivity.this);
                int index = order.indexOf(id);
                if (index < 0) return;
                if (choice < 2) {
                    // Relies on the widget column's children being in the same order as the stored
                    // ids.
                    View view = widgetBox.getChildAt(index);
                    int change = choice == 0 ? 40 : -40;
                    // Steps the widget's current on-screen height by 40 dp, with a 60 dp floor.
                    // For example, 270 px at density 3 is 90 dp: Taller stores 130, and Shorter
                    // stores max(60, 50) = 60.
                    int height = Math.max(60, Math.round(view.getHeight() / density()) + change);
                    Prefs.get(HomeActivity.this).edit().putInt(Prefs.HEIGHT + id, height).apply();
                } else if (choice == 2 && index > 0) {
                    Collections.swap(order, index, index - 1);
                } else if (choice == 3 && index < order.size() - 1) {
                    Collections.swap(order, index, index + 1);
                } else if (choice == 4) {
                    order.remove(index);
                    host.deleteAppWidgetId(id);
                    // Also drops the stored height, so no per-widget key is left behind for the
                    // removed id.
                    Prefs.get(HomeActivity.this).edit().remove(Prefs.HEIGHT + id).apply();
                }
                Widgets.save(HomeActivity.this, order);
                showWidgets();
            }
        }).show();
    }

    /**
     * Queries launcher activities off the UI thread and skips this app's own entries. Labels are
     * sorted with the default locale's Collator, so accented and mixed-case names follow locale
     * order instead of raw character codes. The isShutdown check stops a late call from handing
     * work to a stopped executor, which would throw RejectedExecutionException.
     */
    private void loadApps() {
        if (worker.isShutdown()) return;
        worker.execute(new Runnable() {
            public void run() {
                Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                List<App> loaded = new ArrayList<>();
                for (ResolveInfo entry : getPackageManager().queryIntentActivities(query, 0)) {
                    if (entry.activityInfo.packageName.equals(getPackageName())) continue;
                    App app = new App();
                    app.label = entry.loadLabel(getPackageManager()).toString();
                    app.icon = entry.loadIcon(getPackageManager());
                    app.component = new ComponentName(entry.activityInfo.packageName, entry.activityInfo.name);
                    loaded.add(app);
                }
                final Collator collator = Collator.getInstance();
                Collections.sort(loaded, new Comparator<App>() {
                    public int compare(App first, App second) {
                        return collator.compare(first.label, second.label);
                    }
                });
                // The finished list is swapped in on the UI thread, so apps is never changed while
                // showApps reads it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        apps.clear();
                        apps.addAll(loaded);
                        showApps();
                    }
                });
            }
        });
    }

    /**
     * Lays apps out in rows of span cells. Each cell has weight 1 in a row whose weight sum is
     * span, so a short last row keeps the normal cell width instead of stretching. Landscape adds
     * two columns: with the default of 4, ten apps fill portrait rows of 4, 4 and 2, and landscape
     * rows of 6 and 4.
     */
    private void showApps() {
        columns = Prefs.get(this).getInt(Prefs.COLUMNS, 4);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int span = landscape ? columns + 2 : columns;
        appBox.removeAllViews();
        LinearLayout row = null;
        for (int index = 0; index < apps.size(); index++) {
            if (index % span == 0) {
                row = new LinearLayout(this);
                row.setWeightSum(span);
                appBox.addView(row, MATCH_PARENT, WRAP_CONTENT);
            }
            row.addView(cell(apps.get(index)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
    }

    /**
     * Builds one icon-and-label cell. A tap starts the component as a new task, resetting that
     * task if needed. A long press opens the app menu.
     */
    private View cell(final App app) {
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(dp(4), dp(10), dp(4), dp(10));
        ImageView image = new ImageView(this);
        image.setImageDrawable(app.icon);
        item.addView(image, dp(52), dp(52));
        TextView name = new TextView(this);
        name.setText(app.label);
        style(name, 12);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, dp(6), 0, 0);
        item.addView(name, MATCH_PARENT, WRAP_CONTENT);
        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent launch = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(app.component)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    startActivity(launch);
                } catch (Exception ignored) {
                    Toast.makeText(HomeActivity.this, "Cannot open " + app.label, Toast.LENGTH_SHORT).show();
                }
            }
        });
        item.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                appMenu(app);
                return true;
            }
        });
        return item;
    }

    /**
     * Both choices act on the package, not the activity: item 0 opens its system details page and
     * item 1 starts the system uninstall flow.
     */
    private void appMenu(final App app) {
        String[] choices = {"App info", "Uninstall"};
        new AlertDialog.Builder(this).setTitle(app.label).setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                Uri uri = Uri.parse("package:" + app.component.getPackageName());
                Intent intent = new Intent(choice == 0 ? Settings.ACTION_APPLICATION_DETAILS_SETTINGS : Intent.ACTION_DELETE, uri);
                startActivity(intent);
            }
        }).show();
    }

    private LinearLayout column() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    /**
     * The one-argument setTextSize reads the number as sp, so the size follows the user's font
     * scale. The dark shadow keeps white text readable on light wallpapers.
     */
    private void style(TextView view, int sp) {
        view.setTextSize(sp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setShadowLayer(6f, 0f, 1f, 0xCC000000);
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Converts dp to pixels with rounding. For example, 52 dp at density 2.75 is 143 px.
     */
    private int dp(int value) {
        return Math.round(value * density());
    }

    /**
     * Any package add, remove or change reloads the whole app list rather than patching it.
     */
    private final BroadcastReceiver packages = new BroadcastReceiver() {
        public void onReceive(Context context, Intent event) {
            loadApps();
        }
    };
}
