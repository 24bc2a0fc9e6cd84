/*
 * Builds the settings page in code and rebuilds it each time the activity resumes, so every label
 * shows the values currently saved in Prefs. Buttons either write a preference and re-render, or
 * open a system screen. The folder picker and the widget flow return through onActivityResult,
 * keyed by the request codes. Adding a widget runs as a small state machine: pending holds an
 * allocated id from bind until keepWidget saves it into the Widgets list or dropWidget releases
 * it. The id is carried across activity recreation in the saved bundle, and keepWidget closes the
 * screen once the widget is stored.
 */
package com.ixtavan.alauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A plain settings screen: wallpaper folder, widgets, screen locker, default launcher. */
public class SettingsActivity extends Activity {

    /**
     * Request codes that route each returning result to its own branch in onActivityResult.
     */
    private static final int PICK_FOLDER = 1;
    private static final int BIND_WIDGET = 2;
    private static final int CONFIGURE_WIDGET = 3;
    /**
     * Bundle key under which the pending widget id survives recreation of the activity.
     */
    private static final String PENDING = "pending_widget";

    private AppWidgetManager manager;
    private Widgets.Host host;
    private LinearLayout page;
    /**
     * Id allocated from host but not yet saved to the widget list; INVALID_APPWIDGET_ID means no
     * add is in progress.
     */
    private int pending = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Provider of the pending widget; configure reads it to decide whether a configuration screen
     * has to be shown.
     */
    private AppWidgetProviderInfo pendingInfo;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        manager = AppWidgetManager.getInstance(this);
        host = new Widgets.Host(getApplicationContext());
        // After recreation, the bind or configure result may still arrive, so the id is restored.
        // The provider info is not in the bundle and is looked up again from the manager by id.
        if (saved != null) {
            pending = saved.getInt(PENDING, AppWidgetManager.INVALID_APPWIDGET_ID);
            pendingInfo = manager.getAppWidgetInfo(pending);
        }
        ScrollView scroller = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels, e.g. density 2.75 gives 55 px.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        scroller.addView(page);
        setContentView(scroller);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(PENDING, pending);
    }

    /**
     * Rendering on every resume picks up changes made while another screen was open, such as a
     * newly chosen folder.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        // The page is cleared first so that repeated renders replace the rows instead of stacking
        // duplicates.
        page.removeAllViews();

        heading("Wallpaper rotator");
        String folder = Prefs.get(this).getString(Prefs.FOLDER, "");
        // An empty string means no folder is saved; otherwise the tree document id of the saved
        // URI is shown, not the whole URI.
        note(folder.isEmpty() ? "No folder selected (system wallpaper is shown)."
                : "Folder: " + DocumentsContract.getTreeDocumentId(Uri.parse(folder)));
        button("Choose wallpaper folder", new Runnable() {
            @Override public void run() {
                start(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
            }
        });
        // Offered only when a folder is set. It clears the remembered current image along with the
        // folder, so a later folder starts from its first image.
        if (!folder.isEmpty()) button("Use system wallpaper instead", new Runnable() {
            @Override public void run() {
                Prefs.get(SettingsActivity.this).edit()
                        .remove(Prefs.FOLDER).remove(Prefs.CURRENT).apply();
                render();
            }
        });

        toggle("Show wallpaper button", Prefs.SHOW_BUTTON);

        heading("Widgets");
        note("Long press a widget on the home screen to resize, move or remove it.");
        button("Add widget", new Runnable() {
            @Override public void run() { pickWidget(); }
        });

        heading("Screen");
        toggle("Double tap to lock", Prefs.DOUBLE_TAP);
        button("Enable the lock service (Accessibility)",
                open(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        note("If Android says the setting is restricted: open App info below, tap the \u22ee "
                + "menu, choose \"Allow restricted settings\", then try again.");
        button("App info", open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))));
        note("Double tap to wake is handled by the phone itself; apps receive no touches "
                + "while the screen is off. Look for \"Tap to wake\" or \"Tap to check phone\".");
        button("Open display settings", open(Settings.ACTION_DISPLAY_SETTINGS));

        heading("Layout");
        // Read once per render and captured by the click handler, which saves the next value and
        // re-renders to update the label.
        final int columns = Prefs.get(this).getInt(Prefs.COLUMNS, 4);
        button("App columns: " + columns, new Runnable() {
            @Override public void run() {
                Prefs.get(SettingsActivity.this).edit()
                        .putInt(Prefs.COLUMNS, columns >= 6 ? 3 : columns + 1).apply();
                render();
            }
        });
        button("Set as default launcher", open(Settings.ACTION_HOME_SETTINGS));

        heading("About");
        note("aLauncher " + version() + "\nalauncher.example");
        button("Check for updates", new Runnable() {
            @Override public void run() {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://alauncher.example")));
                } catch (ActivityNotFoundException e) {
                    // Shown when no installed app can handle a web link.
                    toast("No browser found");
                }
            }
        });
    }

    private void pickWidget() {
        // Copied into a new list so it can be sorted in place.
        final List<AppWidgetProviderInfo> providers = new ArrayList<AppWidgetProviderInfo>(
                manager.getInstalledProviders());
        // Collator orders names by the current locale's rules rather than by raw character codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(providers, new Comparator<AppWidgetProviderInfo>() {
            @Override public int compare(AppWidgetProviderInfo a, AppWidgetProviderInfo b) {
                return collator.compare(name(a), name(b));
            }
        });
        // names is built from the sorted list, so the dialog's position `which` indexes providers
        // directly.
        String[] names = new String[providers.size()];
        for (int i = 0; i < names.length; i++) names[i] = name(providers.get(i));
        new AlertDialog.Builder(this).setTitle("Add widget")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        bind(providers.get(which));
                    }
                }).show();
    }

    /** "App – Widget", falling back to the package name when the app label is unavailable. */
    private String name(AppWidgetProviderInfo p) {
        // Starts as the package name and is replaced by the app label only if the lookup succeeds;
        // any exception keeps the package name.
        String app = p.provider.getPackageName();
        try { app = getPackageManager().getApplicationLabel(
                getPackageManager().getApplicationInfo(app, 0)).toString(); }
        catch (Exception ignored) {}
        return app + " \u2013 " + p.loadLabel(getPackageManager());
    }

    /** Two steps: bind gets permission, configure shows the widget's own settings. */
    private void bind(AppWidgetProviderInfo info) {
        // The host allocates the id before binding; from here until keep or drop, pending owns it.
        pending = host.allocateAppWidgetId();
        pendingInfo = info;
        // Returns true when this app may already bind the provider, skipping the system permission
        // screen. Otherwise the bind screen asks the user, and its answer returns as BIND_WIDGET.
        if (manager.bindAppWidgetIdIfAllowed(pending, info.getProfile(), info.provider, null)) {
            configure();
        } else {
            start(new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pending)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.getProfile()),
                    BIND_WIDGET);
        }
    }

    private void configure() {
        // Only providers that declare a configure activity get one launched. If launching throws,
        // control falls through and the widget is kept without configuration.
        if (pendingInfo != null && pendingInfo.configure != null) {
            try {
                // This activity receives the result, which comes back as CONFIGURE_WIDGET.
                host.startAppWidgetConfigureActivityForResult(this, pending, 0, CONFIGURE_WIDGET, null);
                return;
            } catch (Exception ignored) {}
        }
        keepWidget();
    }

    private void keepWidget() {
        // Reads the saved list, appends the new id at the end and writes it back. pending is then
        // reset so a later dropWidget cannot delete the widget just kept.
        List<Integer> ids = Widgets.ids(this);
        ids.add(pending);
        Widgets.save(this, ids);
        pending = AppWidgetManager.INVALID_APPWIDGET_ID;
        toast("Widget added");
        finish();
    }

    private void dropWidget() {
        // The guard skips deleting the invalid id, and the reset makes a second call a no-op.
        if (pending != AppWidgetManager.INVALID_APPWIDGET_ID) host.deleteAppWidgetId(pending);
        pending = AppWidgetManager.INVALID_APPWIDGET_ID;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == PICK_FOLDER) {
            // The persistable read grant keeps access to the folder after restarts, which the
            // rotator relies on. Removing wallpaper_current makes rotation start at the new
            // folder's first image.
            if (result == RESULT_OK && data != null && data.getData() != null) {
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Prefs.get(this).edit()
                        .putString(Prefs.FOLDER, data.getData().toString())
                        .remove(Prefs.CURRENT).apply();
            }
        } else if (request == BIND_WIDGET) {
            // If the user denies or cancels the bind, the allocated id is released; if approved,
            // the flow continues to configuration.
            if (result == RESULT_OK) configure(); else dropWidget();
        } else if (request == CONFIGURE_WIDGET) {
            // A cancelled configuration releases the id, so no unconfigured widget is saved.
            if (result == RESULT_OK) keepWidget(); else dropWidget();
        }
    }

    private void heading(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(20);
        t.setTextColor(0xFF34D399);
        // Padding is in raw pixels, not dp.
        t.setPadding(0, 40, 0, 12);
        page.addView(t);
    }

    private void note(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setPadding(0, 8, 0, 8);
        page.addView(t);
    }

    private void button(String text, final Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        page.addView(b, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void toggle(String text, final String key) {
        Switch s = new Switch(this);
        s.setText(text);
        // A key that has never been written shows as on.
        s.setChecked(Prefs.get(this).getBoolean(key, true));
        s.setPadding(0, 20, 0, 20);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                // Saved on every change. No re-render is needed because the Switch already shows
                // its own state.
                Prefs.get(SettingsActivity.this).edit().putBoolean(key, checked).apply();
            }
        });
        page.addView(s, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Wrapped as a Runnable so button() can take it. If the device has no screen for the action,
     * the general settings screen opens instead.
     */
    private Runnable open(String action) { return open(new Intent(action)); }

    private Runnable open(final Intent intent) {
        return new Runnable() {
            @Override public void run() {
                try { startActivity(intent); }
                catch (ActivityNotFoundException e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            }
        };
    }

    /**
     * Used for the folder picker and the bind screen. When no activity can handle the intent, any
     * pending widget id is released; during folder picking pending is normally invalid, so nothing
     * is deleted.
     */
    private void start(Intent intent, int request) {
        try { startActivityForResult(intent, request); }
        catch (ActivityNotFoundException e) {
            dropWidget();
            toast("This phone has no screen for that action");
        }
    }

    private String version() {
        // Any failure to read the package info shows "?" as the version.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
}
