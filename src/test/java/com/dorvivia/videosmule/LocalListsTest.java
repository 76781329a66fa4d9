/*
 * Exercises the favorites, history and settings screens and the contact dialog under Robolectric.
 * Each test first writes rows directly through FavoriteDB, HistoryDB or ConfigDB, then builds the
 * activity so it reads them. Assertions check the rendered row text, the Intent a tap yields, and
 * what the databases hold afterward. The CardContext shadow is enabled per test with @Config and
 * replaces the second external files directory, so the setting screen sees a removable card, or no
 * card when its static field is null. showFragment taps a button and waits until the named dialog
 * fragment is attached before returning its view.
 */
package com.dorvivia.videosmule;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorvivia.videosmule.activity.Favorite;
import com.dorvivia.videosmule.activity.History;
import com.dorvivia.videosmule.activity.Setting;
import com.dorvivia.videosmule.activity.ViewPerform;
import com.dorvivia.videosmule.db.ConfigDB;
import com.dorvivia.videosmule.db.FavoriteDB;
import com.dorvivia.videosmule.db.HistoryDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-20: favorites, history, settings, contact. */
public class LocalListsTest extends AppTestBase {
    /**
     * Gives each test fresh directories, deleted afterward, for the download folder and the card
     * root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void favoritesListOpenAndRemove() throws Exception {
        // Built before any row exists, so the screen must show its empty-list message.
        Favorite empty = Robolectric.buildActivity(Favorite.class).setup().get();
        assertEquals(empty.getString(R.string.favorite_zero), text(empty, R.id.textinfo));

        FavoriteDB db = new FavoriteDB(RuntimeEnvironment.getApplication());
        // p101 is added before p105, yet p105 is expected at position 0, so the list must show the
        // newest favorite first.
        db.addFavorite("p101", "Endless Love", "The Velvet Hours", "MelodyMaker", "");
        db.addFavorite("p105", "Love Me Slowly", "Harbor Lights", "MelodyQueen", "");
        Favorite fav = Robolectric.buildActivity(Favorite.class).setup().get();
        RecyclerView rv = fav.findViewById(R.id.recview_favorite_list);
        View row = row(rv, 0);
        // Each row's text joins the title, "artist - by handle" and the remove button label, each
        // followed by a newline.
        assertEquals("Love Me Slowly\nHarbor Lights - by MelodyQueen\nRemove\n", screenText(row));
        Intent open = tap(row.findViewById(R.id.rippleview));
        assertEquals(ViewPerform.class.getName(), open.getComponent().getClassName());
        assertEquals("p105", open.getStringExtra("performanceKey"));
        // The removal goes through the adapter. waitFor polls until the count drops from 2 to 1,
        // so the database is checked only after the removal has been applied.
        row.findViewById(R.id.rippleview_removefavorite).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // check_favorite gives 0 for a key no longer stored, and count must reflect the one
        // remaining favorite, p101.
        assertEquals(0, db.check_favorite("p105"));
        assertEquals(1, db.count());
    }

    @Test
    public void historyNewestFirstAndOpen() throws Exception {
        // The insertion order matches the favorites test, p101 then p107, so p107 must come first.
        HistoryDB db = new HistoryDB(RuntimeEnvironment.getApplication());
        db.addHistory("p101", "Endless Love", "The Velvet Hours", "MelodyMaker", "");
        db.addHistory("p107", "Summer Glow", "Lovelace Band", "MelodyMaker", "");
        History history = Robolectric.buildActivity(History.class).setup().get();
        RecyclerView rv = history.findViewById(R.id.recview_history_list);
        assertEquals("Summer Glow\nLovelace Band - by MelodyMaker\n", screenText(row(rv, 0)));
        assertEquals("Endless Love\nThe Velvet Hours - by MelodyMaker\n", screenText(row(rv, 1)));
        // Here the whole row view is tapped, not an inner ripple view.
        Intent open = tap(row(rv, 0));
        assertEquals(ViewPerform.class.getName(), open.getComponent().getClassName());
        assertEquals("p107", open.getStringExtra("performanceKey"));
    }

    @Test
    public void rowWithoutCoverShowsTheDefaultInAHolderThatShowedACover() throws Exception {
        // Only p105 gets a cover URL. p101 has an empty cover, so its row must fall back to the
        // default song image.
        String cover = "http://img.example/pic/song-s101.png";
        FavoriteDB favorites = new FavoriteDB(RuntimeEnvironment.getApplication());
        favorites.addFavorite("p101", "Endless Love", "The Velvet Hours", "MelodyMaker", "");
        favorites.addFavorite("p105", "Love Me Slowly", "Harbor Lights", "MelodyQueen", cover);
        HistoryDB history = new HistoryDB(RuntimeEnvironment.getApplication());
        history.addHistory("p101", "Endless Love", "The Velvet Hours", "MelodyMaker", "");
        history.addHistory("p105", "Love Me Slowly", "Harbor Lights", "MelodyQueen", cover);
        // Both screens are built after both databases hold the rows, so the loop applies the same
        // check to each adapter.
        RecyclerView[] lists = {Robolectric.buildActivity(Favorite.class).setup().get().findViewById(R.id.recview_favorite_list),
                Robolectric.buildActivity(History.class).setup().get().findViewById(R.id.recview_history_list)};
        for (RecyclerView rv : lists) {
            ImageView thumb = row(rv, 0).findViewById(R.id.thumb); // newest first: the row with a cover
            // Waits until loading has replaced the initial drawable, so the holder is known to
            // have shown a cover before it is reused.
            waitFor(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.ic_default_profile);
            // Binds position 1 (p101, no cover) into the holder that showed position 0. The
            // thumbnail must then be reset to ic_default_song instead of keeping the old cover.
            rebind(rv, 0, 1);
            assertEquals(R.drawable.ic_default_song, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void settingChangesFolderAndShowsVersion() throws Exception {
        // The chooser lists subfolders of the current path, so base is given exactly one
        // subfolder, songs.
        File base = tmp.newFolder("downloads");
        File songs = new File(base, "songs");
        assertTrue(songs.mkdir());
        ConfigDB config = new ConfigDB(RuntimeEnvironment.getApplication());
        // The config row is created first, and update_path then points it at base.
        config.insert(); // as Main does on its first start
        config.update_path(base.getAbsolutePath());

        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals(base.getAbsolutePath(), text(setting, R.id.pathsave));
        assertTrue(text(setting, R.id.aboutinfo).contains("Version 1.0"));

        // The chooser fragment is looked up by a tag equal to the change button's label string.
        View chooser = showFragment(setting, R.id.ripple_buttonChange, setting.getString(R.string.setting_button_change));
        ListView list = find(chooser, ListView.class, null);
        int pos = 1; // entry 0 is "Up"
        assertEquals("songs", list.getAdapter().getItem(pos));
        // Passes the child view, its position, and the same number again as the item id.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        find(chooser, Button.class, setting.getString(android.R.string.ok)).performClick();
        // Pressing OK must leave the test file in the chosen folder, store that folder in
        // ConfigDB, and show it on the screen.
        assertTrue(new File(songs, "VideoSmule_Test.txt").isFile());
        assertEquals(songs.getAbsolutePath(), config.get_path());
        assertEquals(songs.getAbsolutePath(), text(setting, R.id.pathsave));
    }

    /** A device with a removable card: its app folder is the second external files dir (null when removed). */
    @Implements(className = "android.app.ContextImpl")
    public static class CardContext extends ShadowContextImpl {
        /**
         * Static, so a test can set it before the activity is built. Each test that enables this
         * shadow assigns it first, because the value outlives a single test.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Index 0 keeps the default primary directory. Index 1 is the app folder under the
            // card root, or null to model a removed card.
            return new File[]{super.getExternalFilesDirs(type)[0],
                    card == null ? null : new File(card, "Android/data/com.dorvivia.videosmule/files")};
        }
    }

    @Test
    @Config(shadows = CardContext.class)
    public void settingOffersStorageFrameworkForReadOnlyCard() throws Exception {
        CardContext.card = tmp.newFolder("card");
        // the card root takes no test file (as a card without write access on KitKat+)
        assertTrue(new File(CardContext.card, "VideoSmule_Test.txt").mkdir());
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();

        // With the card unwritable, the change button opens the dialog tagged "Storage Framework"
        // instead of the folder chooser.
        View dialog = showFragment(setting, R.id.ripple_buttonChange, "Storage Framework");
        dialog.findViewById(R.id.buttonContinue).performClick();
        // Continue must launch the document-tree picker for a result.
        Intent pick = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
    }

    @Test
    @Config(shadows = CardContext.class)
    public void settingWithTheCardRemovedOffersTheChooserAndTakesAPrimaryTree() throws Exception {
        // Reset explicitly, since the static may still hold a folder from an earlier test.
        CardContext.card = null;
        ConfigDB config = new ConfigDB(RuntimeEnvironment.getApplication());
        config.insert();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // With no card, the usual chooser opens. The picker result below is then delivered by
        // calling onActivityResult directly with request code 42.
        showFragment(setting, R.id.ripple_buttonChange, setting.getString(R.string.setting_button_change));

        // The tree URI names the primary volume and its Music folder, with the colon encoded as
        // %3A. The screen must turn this into a file path ending in /Music.
        setting.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        assertTrue(config.get_path().endsWith("/Music")); // in the primary storage
        assertEquals(config.get_path(), text(setting, R.id.pathsave));
    }

    @Test
    public void contactFansPageAndMessenger() throws Exception {
        // Any screen with the options menu would do; History is used here.
        History screen = Robolectric.buildActivity(History.class).setup().get();
        // Menu item id 8 opens the contact dialog. Idling the main looper runs the fragment
        // transaction so the dialog is attached under "CONTACT US".
        shadowOf(screen).clickMenuItem(8);
        shadowOf(Looper.getMainLooper()).idle();
        View contact = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("CONTACT US")).getView();

        contact.findViewById(R.id.buttonFansPage).performClick();
        // The fans-page button must start a VIEW intent on the page address.
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.facebook.com/example.page", page.getDataString());

        contact.findViewById(R.id.buttonContinue).performClick();
        // Without the messenger package installed, no activity starts, and a dialog says the app
        // is missing.
        assertNull(nextStarted());
        View install = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(screenText(install).contains("Facebook Messenger is not installed"));

        PackageInfo orca = new PackageInfo();
        orca.packageName = "com.facebook.orca";
        // Registering a package with the messenger's package name makes the same button start an
        // intent aimed at that package.
        shadowOf(screen.getPackageManager()).installPackage(orca);
        contact.findViewById(R.id.buttonContinue).performClick();
        Intent messenger = nextStarted();
        assertEquals("com.facebook.orca", messenger.getComponent().getPackageName());
        assertEquals("http://m.me/example.page", messenger.getDataString());
    }

    /** Taps the ripple button and returns the view of the dialog fragment it shows. */
    private static View showFragment(Activity a, int button, String tag) throws Exception {
        a.findViewById(button).performClick();
        // The fragment is added only after the click is processed, so this polls until the tag
        // resolves.
        waitFor(() -> a.getFragmentManager().findFragmentByTag(tag) != null);
        // Runs pending main-thread work so the fragment's view is built before getView reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getView();
    }
}
