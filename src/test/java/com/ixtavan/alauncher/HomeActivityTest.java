/*
 * Drives HomeActivity under Robolectric through what a user sees: the sorted app grid and its
 * column count, launching and the app menu, package broadcasts, long press and double tap on the
 * surface, the wallpaper button cycling images that FolderProvider serves from a temporary folder,
 * and the widget column answered by HostWidgetService. Each test seeds apps, widgets or prefs,
 * then start builds the activity and settle pumps the main looper until background results land.
 * The view helpers at the end find views purely by child position, so they break if HomeActivity
 * reorders its layout.
 */
package com.ixtavan.alauncher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {
    /**
     * A fresh directory per test, which serveFolder hands to FolderProvider as the wallpaper
     * folder, so image files written here become the folder's documents.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager packages = app.getPackageManager();
    /**
     * Tests write here before start, or before a pause and resume, to set what the activity shows,
     * and read it back to check what it stored.
     */
    private final SharedPreferences prefs = Prefs.get(app);
    private ActivityController<HomeActivity> controller;

    /**
     * FolderProvider.directory is static, so it is reset to this test's folder before any activity
     * is built and queries the provider.
     */
    @Before public void serveFolder() {
        FolderProvider.directory = folder.getRoot();
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
    }

    /**
     * Pause, stop and destroy run in that order so the activity is torn down before the next test;
     * skipped if a test failed before start built it.
     */
    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Plain String order would give Zeta, alpha, Éclair, since 'Z' (0x5A) sorts before 'a' (0x61)
     * and 'É' (0xC9). The expected alpha, Éclair, Zeta shows that case and the accent are ignored.
     */
    @Test public void opensWithClockDateAndSortedAppsButItsOwn() {
        addApp("z", "Zeta");
        addApp("a", "alpha");
        addApp("e", "\u00c9clair");
        start(3);
        assertTrue(content().getChildAt(0) instanceof TextClock);
        assertTrue(content().getChildAt(1) instanceof TextClock);
        assertEquals(View.VISIBLE, button().getVisibility());
        assertEquals(Arrays.asList(Arrays.asList("alpha", "\u00c9clair", "Zeta")), rows());
    }

    /**
     * Ten apps at the default of four columns give rows 4, 4, 2. Landscape adds two columns,
     * giving 6 and 4. With five columns saved and landscape still on, the width is 7, giving 7 and
     * 3.
     */
    @Test public void gridRowsFollowColumnsSettingWithTwoMoreInLandscape() {
        for (int i = 0; i < 10; i++) addApp("n" + i, "App " + i);
        start(10);
        assertEquals(Arrays.asList(4, 4, 2), rowSizes());
        // The new qualifier takes effect only for the running activity once configurationChange
        // delivers it.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(Arrays.asList(6, 4), rowSizes());
        prefs.edit().putInt(Prefs.COLUMNS, 5).apply();
        // A pause and resume is how the test makes the activity pick up the changed column
        // setting.
        controller.pause().resume();
        assertEquals(Arrays.asList(7, 3), rowSizes());
    }

    @Test public void tapStartsAppAsNewTaskOrSaysItCannot() {
        addApp("a", "Alpha");
        start(1);
        cell("Alpha").performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.a", "com.example.a.Main"), launch.getComponent());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With the activity removed and checkActivities on, Robolectric fails to start any intent
        // that resolves to nothing, so the second tap reaches the activity's failure path and its
        // toast.
        shadowOf(packages).removeActivity(launch.getComponent());
        shadowOf(app).checkActivities(true);
        cell("Alpha").performClick();
        assertEquals("Cannot open Alpha", ShadowToast.getTextOfLatestToast());
    }

    @Test public void appMenuOpensAppInfoOrUninstall() {
        addApp("a", "Alpha");
        start(1);
        // Each pass reopens the menu by long press, because choosing an item closes it; item 0 is
        // App info and item 1 is Uninstall, and both must carry the package URI.
        for (String action : new String[] {Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Intent.ACTION_DELETE}) {
            cell("Alpha").performLongClick();
            ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(Arrays.asList("App info", "Uninstall"), Arrays.asList(menu.getItems()));
            menu.clickOnItem(action.equals(Intent.ACTION_DELETE) ? 1 : 0);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(action, started.getAction());
            assertEquals(Uri.parse("package:com.example.a"), started.getData());
        }
    }

    /**
     * Beta is added after the grid loads, so it appears only through the broadcast; settle waits
     * because the reload lands later on the main looper.
     */
    @Test public void packageBroadcastReloadsGrid() {
        addApp("a", "Alpha");
        start(1);
        addApp("b", "Beta");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.b")));
        settle(() -> rows().get(0).size() == 2);
        assertEquals(Arrays.asList(Arrays.asList("Alpha", "Beta")), rows());
    }

    @Test public void longPressOnSurfaceOpensSettings() {
        start(0);
        long now = SystemClock.uptimeMillis();
        // Only a DOWN is sent, at a point on the surface away from any cell (start(0) leaves the
        // grid empty); idling one second passes the long-press timeout with the finger still down.
        content().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 400, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new ComponentName(app, SettingsActivity.class),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    /**
     * Three phases: with no connected LockService, a double tap toasts and opens Accessibility
     * settings; once connected, it performs the lock; with DOUBLE_TAP off, it does nothing. The
     * final toast count of 1 and the empty started-activity queue show that the later phases toast
     * and start nothing.
     */
    @Test public void doubleTapLocksOrPointsToAccessibilityUnlessTurnedOff() {
        start(0);
        doubleTap();
        assertEquals("Turn on \"aLauncher double-tap lock\" in Accessibility",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        LockService service = Robolectric.setupService(LockService.class);
        // setupService alone does not connect the service (LockServiceTest shows lock stays false
        // after bind), so the system's callback is invoked by hand to set the static reference.
        service.onServiceConnected();
        try {
            doubleTap();
            assertEquals(Collections.singletonList(LockService.GLOBAL_ACTION_LOCK_SCREEN),
                    shadowOf(service).getGlobalActionsPerformed());
            prefs.edit().putBoolean(Prefs.DOUBLE_TAP, false).apply();
            doubleTap();
            assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
        } finally {
            // Runs even on failure so the static reference in LockService is cleared and no later
            // test in the process finds a connected service.
            service.onUnbind(null);
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The provider lists d.jpg, c.png, b.txt, a.png (reverse name order), yet the button shows
     * a.png, then d.jpg, then a.png again. So the order comes from the activity, the text file is
     * skipped, the undecodable c.png is passed over, and the cycle wraps.
     */
    @Test public void wallpaperButtonCyclesDecodableImagesInOrder() throws IOException {
        image("a.png", 40, 30, Bitmap.CompressFormat.PNG);
        Files.write(new File(folder.getRoot(), "b.txt").toPath(), "notes".getBytes());
        Files.write(new File(folder.getRoot(), "c.png").toPath(), "not an image".getBytes());
        File rotated = image("d.jpg", 1000, 600, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(rotated.getPath());
        // Changes only the orientation tag, so the expected size after decoding shows that the
        // activity applies it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        prefs.edit().putString(Prefs.FOLDER, FolderProvider.TREE.toString()).apply();

        start(0);
        assertShown("a.png", 40, 30);
        button().performClick();
        // c.png cannot be decoded; d.jpg is sampled by 2 to cover the 470 px screen, then turned.
        assertShown("d.jpg", 300, 500);
        button().performClick();
        assertShown("a.png", 40, 30);
    }

    /**
     * The first click finds no folder saved. Then the folder holds only an undecodable file and
     * the button is turned off; after a resume the scan's toast arrives later, hence waiting for
     * the second toast, and the button is GONE.
     */
    @Test public void wallpaperButtonToastsWithoutFolderOrImagesAndHidesWhenOff() throws IOException {
        start(0);
        button().performClick();
        assertEquals("Long press the screen and choose a wallpaper folder first",
                ShadowToast.getTextOfLatestToast());

        Files.write(new File(folder.getRoot(), "c.png").toPath(), "not an image".getBytes());
        prefs.edit().putString(Prefs.FOLDER, FolderProvider.TREE.toString())
                .putBoolean(Prefs.SHOW_BUTTON, false).apply();
        controller.pause().resume();
        settle(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No readable images in the wallpaper folder", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, button().getVisibility());
    }

    /**
     * The folder is saved together with CURRENT pointing at b.png, so the resume must show the
     * remembered image rather than the first one, a.png. Removing the folder must then empty both
     * image layers.
     */
    @Test public void resumeShowsRememberedImageOfNewFolderAndClearsWithoutOne() throws IOException {
        image("a.png", 40, 30, Bitmap.CompressFormat.PNG);
        image("b.png", 20, 10, Bitmap.CompressFormat.PNG);
        start(0);
        prefs.edit().putString(Prefs.FOLDER, FolderProvider.TREE.toString())
                .putString(Prefs.CURRENT, document("b.png")).apply();
        controller.pause().resume();
        assertShown("b.png", 20, 10);
        // Runs out main-looper work still pending from showing b.png before the folder is removed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        prefs.edit().remove(Prefs.FOLDER).apply();
        controller.pause().resume();
        // Child 0 of the first root child is the back image layer and child 1 the front one, as in
        // assertShown.
        ViewGroup layers = (ViewGroup) root().getChildAt(0);
        assertNull(((ImageView) layers.getChildAt(0)).getDrawable());
        assertNull(((ImageView) layers.getChildAt(1)).getDrawable());
    }

    /**
     * Id 6 is saved but has no bound provider, so it must be dropped from the saved list and
     * deleted through the service. Id 7 has no saved height and takes its provider's minHeight of
     * 200, while id 5's saved 150 overrides its minHeight of 100.
     */
    @Test public void widgetColumnKeepsSavedOrderAndHeightsAndDropsGoneProviders() {
        HostWidgetService service = HostWidgetService.install();
        bindWidget(5, "Clock", 100);
        bindWidget(7, "Notes", 200);
        prefs.edit().putString(Prefs.WIDGETS, "7,6,5,").putInt(Prefs.HEIGHT + 5, 150).apply();
        start(0);
        assertEquals(Arrays.asList(7, 5), widgetIds());
        assertEquals(200, widgets().getChildAt(0).getLayoutParams().height);
        assertEquals(150, widgets().getChildAt(1).getLayoutParams().height);
        assertEquals("7,5,", prefs.getString(Prefs.WIDGETS, ""));
        assertEquals(Collections.singletonList(6), service.deleted);
    }

    /**
     * The heights show the step: 80 goes to 60 on Shorter, and then 60 goes to 100 on Taller. The
     * view's laid-out height follows the saved value. Remove drops the id from the list and its
     * height key, and deletes the id through the service.
     */
    @Test public void widgetMenuResizesMovesAndRemoves() {
        HostWidgetService service = HostWidgetService.install();
        bindWidget(5, "Clock", 100);
        bindWidget(7, "Notes", 100);
        prefs.edit().putString(Prefs.WIDGETS, "5,7,").putInt(Prefs.HEIGHT + 5, 80)
                .putInt(Prefs.HEIGHT + 7, 120).apply();
        start(0);
        widgetMenu(5, "Shorter");
        assertEquals(60, prefs.getInt(Prefs.HEIGHT + 5, 0));
        widgetMenu(5, "Taller");
        assertEquals(100, prefs.getInt(Prefs.HEIGHT + 5, 0));
        assertEquals(100, widgets().getChildAt(0).getHeight());
        widgetMenu(5, "Move down");
        assertEquals(Arrays.asList(7, 5), widgetIds());
        widgetMenu(5, "Move up");
        assertEquals(Arrays.asList(5, 7), widgetIds());
        widgetMenu(7, "Remove");
        assertEquals(Collections.singletonList(5), widgetIds());
        assertEquals("5,", prefs.getString(Prefs.WIDGETS, ""));
        assertFalse(prefs.contains(Prefs.HEIGHT + 7));
        assertEquals(Collections.singletonList(7), service.deleted);
    }

    @Test public void homePressedScrollsToTopAndBackStaysHome() {
        HostWidgetService.install();
        // A 2000 px widget makes the content tall enough for a scroll to 500 to hold.
        bindWidget(5, "Tall", 2000);
        prefs.edit().putString(Prefs.WIDGETS, "5,").apply();
        start(0);
        scroll().scrollTo(0, 500);
        assertEquals(500, scroll().getScrollY());
        // A HOME intent delivered while the activity is on top is how a home press arrives; two
        // seconds of idling let the scroll back to the top finish.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, scroll().getScrollY());
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
    }

    private void addApp(String name, String label) {
        String pkg = "com.example." + name;
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Each app lives in its own package, com.example.<name>, with a .Main activity; the
        // MAIN/LAUNCHER filter is what lets the activity's launcher query find it.
        shadowOf(packages).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packages).addIntentFilterForActivity(main, filter);
    }

    private void bindWidget(int id, String name, int minHeight) {
        // The provider's minHeight serves as the default row height in the widget tests.
        shadowOf(AppWidgetManager.getInstance(app))
                .addBoundWidget(id, HostWidgetService.provider(name, minHeight));
    }

    /** Starts the home screen as the host does and waits for its grid to hold the given apps. */
    private void start(int apps) {
        // setup runs create, start, resume and the first layout, as the system would for a
        // launched activity.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Done once the grid's rows hold the given number of labels in total; for 0 this is true
        // as soon as the grid is empty.
        settle(() -> rows().stream().mapToInt(List::size).sum() == apps);
    }

    /** Lets the activity's worker threads finish and their results reach the main thread. */
    private static void settle(BooleanSupplier done) {
        // At most 500 rounds of a 10 ms sleep, which gives worker threads real time, and 10 ms of
        // looper idling, which runs what they posted: about five seconds at worst. Running out of
        // rounds does not fail here; the caller's next assertion reports it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void assertShown(String name, int width, int height) {
        // The front layer, the second child of the root's first child, holds the image on display.
        ImageView front = (ImageView) ((ViewGroup) root().getChildAt(0)).getChildAt(1);
        // Waits for a drawable on the front layer and for CURRENT to name this document.
        settle(() -> front.getDrawable() != null
                && document(name).equals(prefs.getString(Prefs.CURRENT, "")));
        // Repeated after settle because settle ends quietly on timeout.
        assertEquals(document(name), prefs.getString(Prefs.CURRENT, ""));
        Bitmap shown = ((BitmapDrawable) front.getDrawable()).getBitmap();
        assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
    }

    private File image(String name, int width, int height, Bitmap.CompressFormat format)
            throws IOException {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap in the given format; only its size and whether it decodes matter to
            // the tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    private static String document(String name) {
        // The document URI under FolderProvider.TREE, the form the tests put in and expect from
        // Prefs.CURRENT.
        return DocumentsContract.buildDocumentUriUsingTree(FolderProvider.TREE, name).toString();
    }

    private void doubleTap() {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events fall at now, now+50, now+100 and now+150. The second pair's down time is
            // now+100, so its DOWN starts a new gesture 100 ms after the first tap began, close
            // enough to count as a double tap.
            long down = i < 2 ? now : now + 100;
            content().dispatchTouchEvent(
                    MotionEvent.obtain(down, now + 50 * i, actions[i], 50, 400, 0));
        }
        // Idling one second runs any delayed gesture messages before the test checks the result.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void widgetMenu(int id, String choice) {
        View widget = widgets().getChildAt(widgetIds().indexOf(id));
        long now = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding the DOWN 100 ms past the system long-press timeout fires the long click before
        // the UP arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        widget.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Items are found by label, so the test does not depend on the menu's order.
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(choice));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ViewGroup root() {
        // The activity's own root view, the first child of the content frame.
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private ScrollView scroll() { return (ScrollView) root().getChildAt(1); }

    private ViewGroup content() { return (ViewGroup) scroll().getChildAt(0); }

    private ViewGroup widgets() { return (ViewGroup) content().getChildAt(2); }

    private ViewGroup grid() { return (ViewGroup) content().getChildAt(3); }

    private View button() { return root().getChildAt(2); }

    private List<Integer> widgetIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < widgets().getChildCount(); i++) {
            // Every child of the widget column must be an AppWidgetHostView, or this cast fails.
            ids.add(((AppWidgetHostView) widgets().getChildAt(i)).getAppWidgetId());
        }
        return ids;
    }

    /** The grid's labels, row by row. */
    private List<List<String>> rows() {
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < grid().getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid().getChildAt(r);
            List<String> labels = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++) {
                // Each cell is a view group whose second child is the label TextView.
                labels.add(((TextView) ((ViewGroup) row.getChildAt(c)).getChildAt(1)).getText().toString());
            }
            rows.add(labels);
        }
        return rows;
    }

    private List<Integer> rowSizes() {
        List<Integer> sizes = new ArrayList<>();
        for (List<String> row : rows()) sizes.add(row.size());
        return sizes;
    }

    private View cell(String label) {
        List<List<String>> rows = rows();
        for (int r = 0; r < rows.size(); r++) {
            int c = rows.get(r).indexOf(label);
            if (c >= 0) return ((ViewGroup) grid().getChildAt(r)).getChildAt(c);
        }
        // Fails the test at once if the label is in no row.
        throw new AssertionError("no cell " + label);
    }
}
