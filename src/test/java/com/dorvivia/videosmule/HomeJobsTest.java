/*
 * Tests Main's home screen: the first-run tutorial, re-asking for storage permission, the
 * saved-user list with its banner, the empty and offline states, the search dialog, and the back
 * and exit dialogs that pause running downloads. Each test starts Main under Robolectric, acts
 * through views, the toolbar menu or dialogs, then checks started intents, toasts, preferences and
 * databases. startMain grants storage permission first so Main does not ask; the permission test
 * builds Main without it. AppTestBase marks the tutorial as seen, so the tutorial test clears the
 * preferences to get a first run.
 */
package com.dorvivia.videosmule;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvivia.videosmule.activity.Main;
import com.dorvivia.videosmule.activity.Tutorial;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.db.UserListDB;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeJobsTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Granting before setup keeps Main from issuing its own permission request.
     */
    private Main startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Runs the toolbar menu item as a tap on it would. */
    private static void menu(Main main, int id) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(id) != null);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void firstRunTutorialPagesToDoneThenStoresFlagAndOpensMain() throws Exception {
        // Clearing removes the seen-tutorial flag, so Main opens Tutorial instead of its home
        // list.
        app.getSharedPreferences("configure", 0).edit().clear().commit();
        startMain();
        Intent toTutorial = nextStarted();
        assertEquals(Tutorial.class.getName(), toTutorial.getComponent().getClassName());

        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, toTutorial).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorialPager);
        int pages = app.getResources().getStringArray(R.array.tutorial).length;
        assertEquals(pages, pager.getAdapter().getCount());
        Bitmap first = ((BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.imageTutorial)).getDrawable()).getBitmap();
        Bitmap second = ((BitmapDrawable) ((ImageView) pager.getChildAt(1).findViewById(R.id.imageTutorial)).getDrawable()).getBitmap();
        assertFalse(first.sameAs(second)); // the first two pages show different pictures
        Button done = tutorial.findViewById(R.id.done);
        // The button reads Next before each of the first pages minus one taps: with four pages,
        // three taps move to items 1, 2 and 3, and the button then reads Done.
        for (int i = 1; i < pages; i++) {
            assertEquals("Next", done.getText().toString());
            done.performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals("Done", done.getText().toString());
        // The flag is written only by the final tap, not while paging.
        assertFalse(app.getSharedPreferences("configure", 0).contains("firstTutorial"));
        done.performClick();
        assertFalse(app.getSharedPreferences("configure", 0).getBoolean("firstTutorial", true));
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(tutorial.isFinishing()); // not left behind Main with its first-run back lock
    }

    /**
     * Main is built without the permission, so it asks on start. A denial followed by allowing the
     * rationale brings a new request; once the rationale is refused (never ask again) no new
     * request is made. Both denials show the error toast.
     */
    @Test
    public void deniedStoragePermissionIsAskedAgainUntilNeverAskAgainIsChosen() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        for (boolean askAgain : new boolean[] {true, false}) {
            shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, askAgain);
            ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false); // as the system does on answering
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
            // A new request object shows the app asked again; the same object means it did not.
            assertEquals(askAgain, asked != shadowOf(main).getLastRequestedPermission());
            assertEquals(main.getString(R.string.m_permition_error), ShadowToast.getTextOfLatestToast());
            asked = shadowOf(main).getLastRequestedPermission();
        }
    }

    /**
     * Users are added before Main starts, so the list loads both. Tapping a row opens that user's
     * performances; tapping Remove deletes the user from the database and the list and names them
     * in a toast.
     */
    @Test
    public void homeListsSavedUsersWithAdsOpensAndRemovesThem() throws Exception {
        UserListDB db = new UserListDB(app);
        db.add("1001", "http://img.example/pic/melodymaker.png", "MelodyMaker");
        db.add("1002", "http://img.example/pic/melodyqueen.png", "MelodyQueen");
        Main main = startMain();
        RecyclerView list = main.findViewById(R.id.recview_user_list);
        waitFor(() -> list.getChildCount() == 2);
        // screenText reads visible non-empty texts depth first, so each row contributes its name
        // and then Remove.
        assertEquals("MelodyMaker\nRemove\nMelodyQueen\nRemove\n", screenText(list));
        // job 23: banner stand-in placed
        assertTrue(((LinearLayout) main.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);

        list.getChildAt(1).findViewById(R.id.rippleview).performClick();
        // started() polls for the intent rather than reading the queue once.
        Intent open = started();
        assertEquals("com.dorvivia.videosmule.activity.UserPerformList", open.getComponent().getClassName());
        assertEquals("1002", open.getStringExtra("accountId"));
        assertEquals("MelodyQueen", open.getStringExtra("accountName"));

        list.getChildAt(0).findViewById(R.id.rippleview_removeuser).performClick();
        waitFor(() -> db.count() == 1 && list.getChildCount() == 1);
        assertEquals("1002", db.list().get(0).get("accountId"));
        assertEquals("MelodyQueen\nRemove\n", screenText(list));
        assertEquals("MelodyMaker was removed from your user list.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no saved users the hint panel shows and the offline panel stays hidden; with no active
     * network and one saved user the offline panel replaces the list and no banner is placed.
     */
    @Test
    public void emptyListShowsHintAndOfflineShowsNoInternetPanel() throws Exception {
        Main empty = startMain();
        assertEquals(app.getString(R.string.userlistempty), text(empty, R.id.textinfo));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.info).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.noinet).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes Main treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        new UserListDB(app).add("1001", "", "MelodyMaker");
        Main offline = startMain();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.noinet).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.recview_user_list).getVisibility());
        assertEquals(0, ((LinearLayout) offline.findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void searchDialogNeedsFourCharsThenSongsOrUsers() throws Exception {
        Main main = startMain();
        // Drains the screen Main opens for an empty list, so started() below sees only the search
        // screen.
        nextStarted(); // AddUsers, opened for the empty list
        // The positive button opens song search and the negative one user search; each pass of the
        // loop takes one.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        String[] screens = {"SearchSong", "SearchUsers"};
        for (int b = 0; b < 2; b++) {
            menu(main, R.id.search);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Found by type, as the dialog's text field is the only EditText in it.
            EditText input = find(dialog.getWindow().getDecorView(), EditText.class, null);
            input.setText("abc");
            // Both buttons stay disabled below four characters: three fail, four enable them.
            assertFalse(dialog.getButton(buttons[0]).isEnabled() || dialog.getButton(buttons[1]).isEnabled());
            input.setText("abcd");
            assertTrue(dialog.getButton(buttons[0]).isEnabled() && dialog.getButton(buttons[1]).isEnabled());
            dialog.getButton(buttons[b]).performClick();
            Intent search = started();
            assertEquals("com.dorvivia.videosmule.activity." + screens[b], search.getComponent().getClassName());
            assertEquals("abcd", search.getStringExtra("query"));
            assertFalse(dialog.isShowing());
        }
    }

    /**
     * One download is running and one has not started. Back shows a dialog with a house ad whose
     * Install button opens the store; menu item 9 opens a separate exit dialog whose Exit button
     * ends in System.exit. Only the running download is paused, through one ACTION_PAUSE intent,
     * and the home screen is started.
     */
    @Test
    public void exitDialogShowsHouseAdInstallOpensStoreExitPausesDownloads() throws Exception {
        Main main = startMain();
        // Drains the screen Main opens for the empty list, so started() finds the store intent.
        nextStarted();
        DownloadDB downloads = new DownloadDB(app);
        downloads.addDownload("f1", "http://media.example/a.mp4", "a.mp4", "", "0", "/tmp", "video");
        downloads.addDownload("f2", "http://media.example/b.mp4", "b.mp4", "", "0", "/tmp", "video");
        downloads.updateState("DOWNLOADING", "f1");

        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // The ad's text arrives after the dialog shows, so the button is looked up only once it is
        // there.
        waitFor(() -> screenText(root).contains("Smart 4shared"));
        find(root, Button.class, "Install").performClick();
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dorvivia.smartshared", store.getDataString());

        menu(main, 9);
        Dialog exitDialog = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, exitDialog);
        View exitRoot = exitDialog.getWindow().getDecorView();
        waitFor(() -> screenText(exitRoot).contains("Smart 4shared"));
        // Allows every other permission check but turns System.exit into an exception, so the JVM
        // keeps running and the exit status can be checked.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            find(exitRoot, Button.class, "Exit").performClick();
            fail("exitApp should end in System.exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed in finally so later tests run without the trap even if the click fails
            // differently.
            System.setSecurityManager(null);
        }
        // The running row becomes PAUSE; the not-started row is left as INITIALIZE.
        assertEquals("PAUSE", downloads.get_status("f1"));
        assertEquals("INITIALIZE", downloads.get_status("f2"));
        Intent pause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("ACTION_PAUSE", pause.getAction());
        assertEquals("f1", pause.getStringExtra("fileid"));
        // Exactly one service intent was sent, for the running download only.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());
    }
}
