/*
 * Exercises SettingsActivity by finding its rows by their text in the page's scroll content,
 * clicking them, and checking prefs, started intents, toasts and dialogs. The helper result
 * replays answers from other screens wrapped in pause and resume. The helper allocate sets the id
 * that the activity's own AppWidgetHost, read from its private field named "host", hands out, so
 * the widget tests depend on that field name. HostWidgetService stands in for the system's widget
 * service, granting or refusing direct binds and recording deleted ids.
 */
package com.ixtavan.alauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Prefs.get(app);
    private ActivityController<SettingsActivity> controller;

    @Test public void folderPickerKeepsTreeWithReadGrantAndSystemWallpaperClearsIt() {
        // "old" need not be a real document; it only has to survive the cancelled pick and be
        // cleared by the accepted one.
        prefs.edit().putString(Prefs.CURRENT, "old").apply();
        start();
        click("Choose wallpaper folder");
        ShadowActivity.IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        result(pick.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains(Prefs.FOLDER));
        assertEquals("old", prefs.getString(Prefs.CURRENT, ""));

        Uri tree = DocumentsContract.buildTreeDocumentUri("com.example.files", "primary:Pictures");
        // The read and persistable flags are what allow the activity to persist the grant that is
        // checked below.
        result(pick.requestCode, Activity.RESULT_OK, new Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(tree.toString(), prefs.getString(Prefs.FOLDER, ""));
        assertFalse(prefs.contains(Prefs.CURRENT));
        UriPermission grant = controller.get().getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(tree, grant.getUri());
        assertTrue(grant.isReadPermission());
        // The label shows the tree's document id, primary:Pictures, rather than the whole URI.
        assertTrue(texts().contains("Folder: primary:Pictures"));

        click("Use system wallpaper instead");
        assertFalse(prefs.contains(Prefs.FOLDER));
        assertTrue(texts().contains("No folder selected (system wallpaper is shown)."));
    }

    /**
     * Both switches must start on, so one click each turns them off. The pause and resume check
     * that the switches are redrawn from the stored values.
     */
    @Test public void switchesSaveWhenFlippedAndShowStoredState() {
        start();
        click("Show wallpaper button");
        click("Double tap to lock");
        assertFalse(prefs.getBoolean(Prefs.SHOW_BUTTON, true));
        assertFalse(prefs.getBoolean(Prefs.DOUBLE_TAP, true));
        controller.pause().resume();
        assertFalse(((Switch) view("Show wallpaper button")).isChecked());
        assertFalse(((Switch) view("Double tap to lock")).isChecked());
    }

    /**
     * Weather and Clock belong to PACKAGE, which is installed and labelled "Tools". Notes belongs
     * to an uninstalled package, so its label falls back to the package name. Plain order would
     * put "Tools" ('T', 0x54) before "com..." ('c', 0x63), so the expected list shows a
     * case-insensitive sort. With allowBind set, picking Clock binds id 7 directly, saves it,
     * toasts and finishes.
     */
    @Test public void addWidgetListsProvidersSortedAndBindsDirectlyWhenAllowed() {
        HostWidgetService service = HostWidgetService.install();
        service.allowBind = true;
        PackageInfo tools = new PackageInfo();
        tools.packageName = HostWidgetService.PACKAGE;
        tools.applicationInfo = new ApplicationInfo();
        tools.applicationInfo.packageName = HostWidgetService.PACKAGE;
        tools.applicationInfo.nonLocalizedLabel = "Tools";
        shadowOf(app.getPackageManager()).installPackage(tools);
        AppWidgetProviderInfo notes = HostWidgetService.provider("Notes", 100);
        notes.provider = new ComponentName("com.example.other", "com.example.other.Notes");
        addProviders(HostWidgetService.provider("Weather", 100),
                HostWidgetService.provider("Clock", 100), notes);
        start();
        allocate(7);
        click("Add widget");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("com.example.other \u2013 Notes", "Tools \u2013 Clock",
                "Tools \u2013 Weather"), Arrays.asList(dialog.getItems()));
        dialog.clickOnItem(1);
        assertEquals("7,", prefs.getString(Prefs.WIDGETS, ""));
        assertEquals("Widget added", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    /**
     * With allowBind left false, a pick opens the system bind screen for id 7 and Clock's
     * provider; cancelling it deletes id 7. On the next two passes the bind is accepted and
     * Clock's configure screen opens. A cancelled configure deletes id 7 again, while an accepted
     * one saves it and finishes.
     */
    @Test public void addWidgetThroughBindAndConfigureScreensReleasesIdWhenRefused() {
        HostWidgetService service = HostWidgetService.install();
        AppWidgetProviderInfo clock = HostWidgetService.provider("Clock", 100);
        clock.configure = new ComponentName(HostWidgetService.PACKAGE, "com.example.widgets.Setup");
        service.configure = clock.configure;
        addProviders(clock);
        start();
        allocate(7);
        ShadowActivity shadow = shadowOf(controller.get());

        pickWidget();
        ShadowActivity.IntentForResult bind = shadow.getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        assertEquals(7, bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(clock.provider,
                bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        result(bind.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(7), service.deleted);

        for (int outcome : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            pickWidget();
            // The bind screen's answer is OK, so the flow goes on to the configure screen.
            result(shadow.getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);
            // The configure screen is started from the IntentSender that HostWidgetService builds,
            // so it shows up as a plain started activity.
            assertEquals(clock.configure, shadowOf(app).getNextStartedActivity().getComponent());
            // The configure screen's answer must go back under the request code used when the
            // IntentSender was started.
            result(shadow.getLastIntentSenderRequest().requestCode, outcome, null);
        }
        assertEquals(Arrays.asList(7, 7), service.deleted);
        assertEquals("7,", prefs.getString(Prefs.WIDGETS, ""));
        assertTrue(controller.get().isFinishing());
    }

    @Test public void appColumnsCycleFourFiveSixThree() {
        start();
        // The label shows the current count, which starts at 4; each click moves on 5, 6, 3, then
        // back to 4.
        int shown = 4;
        for (int next : new int[] {5, 6, 3, 4}) {
            click("App columns: " + shown);
            assertEquals(next, prefs.getInt(Prefs.COLUMNS, 0));
            shown = next;
        }
    }

    @Test public void systemScreensOpenOrFallBackToSettingsAndUpdatesNeedBrowser() {
        start();
        // Each button opens its own system screen while every intent resolves. In the second round
        // only ACTION_SETTINGS resolves, so each must fall back to the general settings screen.
        String[] buttons = {"Enable the lock service (Accessibility)", "App info",
                "Open display settings", "Set as default launcher"};
        List<String> actions = new ArrayList<>();
        for (String button : buttons) {
            click(button);
            Intent started = shadowOf(app).getNextStartedActivity();
            // Records the action, plus the data URI when there is one, so App info is checked
            // against its package URI.
            actions.add(started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
        }
        assertEquals(Arrays.asList(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.ixtavan.alauncher",
                Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_HOME_SETTINGS), actions);
        click("Check for updates");
        assertEquals(Uri.parse("https://alauncher.example"),
                shadowOf(app).getNextStartedActivity().getData());

        ComponentName settings = new ComponentName("com.example.settings", "com.example.settings.Main");
        PackageManager packages = app.getPackageManager();
        shadowOf(packages).addActivityIfNotPresent(settings);
        IntentFilter general = new IntentFilter(Settings.ACTION_SETTINGS);
        general.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages).addIntentFilterForActivity(settings, general);
        // From here on, an intent with no matching activity fails to start, which drives each
        // button to its fallback.
        shadowOf(app).checkActivities(true);
        for (String button : buttons) {
            click(button);
            assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        }
        click("Check for updates");
        // Nothing handles the web intent in this round, so the update button must toast instead of
        // falling back.
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aboutShowsManifestVersion() {
        start();
        // The about row joins the app name and the manifest's version on its first line with the
        // site on a second.
        assertTrue(texts().contains("aLauncher 1.0\nalauncher.example"));
    }

    private void start() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /** Hands a screen's answer back as Android does: paused, the result, then resumed. */
    private void result(int request, int code, Intent data) {
        controller.pause();
        controller.get().onActivityResult(request, code, data);
        controller.resume();
    }

    private void addProviders(AppWidgetProviderInfo... providers) {
        for (AppWidgetProviderInfo provider : providers) {
            shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(provider);
        }
    }

    /** The id that the settings page's widget host hands out next. */
    private void allocate(int id) {
        // Reads the private field named "host"; renaming it in SettingsActivity breaks this
        // helper.
        AppWidgetHost host = ReflectionHelpers.getField(controller.get(), "host");
        shadowOf(host).setAppWidgetIdToAllocate(id);
    }

    private void pickWidget() {
        click("Add widget");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private ViewGroup page() {
        // The content frame holds a scroll view, and its first child holds the page's rows.
        ViewGroup scroller = (ViewGroup) ((ViewGroup) controller.get()
                .findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) scroller.getChildAt(0);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < page().getChildCount(); i++) {
            // Every row must be a TextView or subclass, such as a button or switch, or this cast
            // fails.
            texts.add(((TextView) page().getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private View view(String text) {
        // An unknown text gives index -1 and so no view; click asserts that the text is present
        // before using this.
        return page().getChildAt(texts().indexOf(text));
    }

    private void click(String text) {
        assertTrue("no " + text, texts().contains(text));
        view(text).performClick();
    }
}
