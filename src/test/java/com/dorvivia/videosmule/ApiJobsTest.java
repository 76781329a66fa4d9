/*
 * Robolectric tests that open each list or form screen with Intent extras and wait for its
 * background load. They then act as a user would, by typing, tapping ripple views, swiping or
 * scrolling, and confirming dialogs. Results are checked through the activity started next, the
 * latest toast, the rows on screen, and whether the account landed in UserListDB. The helpers here
 * build on waitFor, started and the layout helpers of AppTestBase.
 */
package com.dorvivia.videosmule;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dorvivia.videosmule.activity.AddUrl;
import com.dorvivia.videosmule.activity.AddUsers;
import com.dorvivia.videosmule.activity.Main;
import com.dorvivia.videosmule.activity.SearchSong;
import com.dorvivia.videosmule.activity.SearchUsers;
import com.dorvivia.videosmule.activity.UserPerformList;
import com.dorvivia.videosmule.activity.UsersFollow;
import com.dorvivia.videosmule.activity.VideoList;
import com.dorvivia.videosmule.activity.ViewPerform;
import com.dorvivia.videosmule.db.UserListDB;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 6, 7, 8, 9: screens driven through their AsyncTasks against the API stand-in. */
public class ApiJobsTest extends AppTestBase {

    /**
     * Extras come as key, value pairs, e.g. start(SearchSong.class, "query", "love"); setup()
     * drives the activity through create, start and resume.
     */
    private static <T extends Activity> T start(Class<T> c, String... extras) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int i = 0; i < extras.length; i += 2) in.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(c, in).setup().get();
    }

    /**
     * Fails unless the next started intent targets the given activity class.
     */
    private static Intent started(Class<?> c) throws Exception {
        Intent in = started();
        assertEquals(c.getName(), in.getComponent().getClassName());
        return in;
    }

    private static String toast() throws Exception {
        // Waits for a toast, then resets so the next call waits for a new one instead of reading
        // the same text again.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String t = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return t;
    }

    /** Waits until the list holds n rows, lays it out and returns it. */
    private static RecyclerView list(Activity a, int id, int n) throws Exception {
        RecyclerView rv = a.findViewById(id);
        // Waits for an exact count, so a list that has more than n rows does not satisfy it.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n);
        // Laying out at 1920 px gives the first rows view holders, which tap and row rely on.
        layout(rv, 1920);
        return rv;
    }

    /** Ripple views report the tap after their animation, which waitFor lets run. */
    private static void tap(RecyclerView rv, int pos, int viewId) {
        // Only rows inside the laid-out area have a holder; a position off screen gives null here.
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(viewId).performClick();
    }

    /** A finger drag upwards over the list: the way a user asks for more rows. */
    private static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        // The finger moves from y 800 to 200 within 200 ms, scrolling the list toward its end.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 800, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 200, 0));
    }

    /** Presses Yes on the confirm dialog once it shows. */
    private static void confirm() throws Exception {
        // Clicks the positive button of the newest dialog, which has to be a support AlertDialog
        // for the cast to work.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int saved(String accountId) {
        // Opened for each check and closed by try-with-resources; a count above 0 means the
        // account row exists.
        try (UserListDB db = new UserListDB(RuntimeEnvironment.getApplication())) {
            return db.check(accountId);
        }
    }

    @Test
    public void addUserByIdStoresOneMatchAndOpensMain() throws Exception {
        AddUsers a = start(AddUsers.class);
        EditText edit = a.findViewById(R.id.editTextAddUsers);
        // Neither "Ten" nor "Ten Tom" may enable the add button, while "TenorTom" does.
        for (String s : new String[] {"Ten", "Ten Tom"}) {
            edit.setText(s);
            assertFalse(s, a.findViewById(R.id.buttonAddUsers).isEnabled());
        }
        edit.setText("TenorTom");
        assertTrue(a.findViewById(R.id.buttonAddUsers).isEnabled());
        // A single match opens Main and saves account 1006.
        a.findViewById(R.id.ripple_buttonAddUsers).performClick();
        started(Main.class);
        assertTrue(saved("1006") > 0);
    }

    @Test
    public void addUserByIdSeveralOpenSearchUsersNoneToastsNotFound() throws Exception {
        AddUsers a = start(AddUsers.class);
        EditText edit = a.findViewById(R.id.editTextAddUsers);
        // A name matching several accounts hands over to SearchUsers with the same query; a name
        // with no match only toasts and starts nothing.
        edit.setText("Melody");
        a.findViewById(R.id.ripple_buttonAddUsers).performClick();
        assertEquals("Melody", started(SearchUsers.class).getStringExtra("query"));
        edit.setText("nobody");
        a.findViewById(R.id.ripple_buttonAddUsers).performClick();
        assertEquals(a.getString(R.string.user_id_not_found), toast());
        assertNull(nextStarted());
    }

    @Test
    public void addUrlFromClipboardOpensPerformanceOrToastsServerMsg() throws Exception {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is set before AddUrl opens, because the screen is expected to prefill its box
        // from the clipboard.
        cm.setPrimaryClip(ClipData.newPlainText("link", "https://www.smule.com/p/p101"));
        AddUrl a = start(AddUrl.class);
        assertEquals("https://www.smule.com/p/p101", text(a, R.id.editTextAddUrl));
        a.findViewById(R.id.ripple_buttonAddUrl).performClick();
        Intent in = started(ViewPerform.class);
        assertEquals("p101", in.getStringExtra("performanceKey"));
        assertEquals("Endless Love", in.getStringExtra("title"));

        ((EditText) a.findViewById(R.id.editTextAddUrl)).setText("https://www.smule.com/p/p999");
        // An unknown performance shows the server's message, including the URL, as a toast.
        a.findViewById(R.id.ripple_buttonAddUrl).performClick();
        assertEquals("Performance not found: https://www.smule.com/p/p999", toast());
    }

    @Test
    public void searchSongPagesAndOpensVideoList() throws Exception {
        SearchSong a = start(SearchSong.class, "query", "love");
        RecyclerView rv = list(a, R.id.recview_search_song, 10);
        assertTrue(screenText(row(rv, 0)).contains("Endless Love"));
        // The first page holds 10 rows; the swipe asks for the next one.
        swipeUp(rv);
        rv = list(a, R.id.recview_search_song, 11); // s100-s104 and s108-s113 match "love"
        assertTrue(screenText(row(rv, 10)).contains("Beloved"));
        // Opening a song passes its key and title on to VideoList.
        tap(rv, 0, R.id.rippleview);
        Intent in = started(VideoList.class);
        assertEquals("s100", in.getStringExtra("arrKey"));
        assertEquals("Endless Love", in.getStringExtra("title"));
    }

    @Test
    public void videoListPagesAndOpensPerformance() throws Exception {
        // Picasso logging stays on only long enough to see which thumbnail URL the first rows
        // requested.
        Picasso.with(RuntimeEnvironment.getApplication()).setLoggingEnabled(true); // logs each load
        VideoList a = start(VideoList.class, "arrKey", "s100", "title", "Endless Love");
        RecyclerView rv = list(a, R.id.recview_video_list, 10);
        assertTrue(screenText(row(rv, 0)).contains("by MelodyMaker"));
        assertTrue(ShadowLog.getLogsForTag("Picasso").stream().anyMatch(l -> l.msg.contains("/pic/perf-p101.png")));
        Picasso.with(a).setLoggingEnabled(false);
        assertNull(tapped(rebind(rv, 0, 1).findViewById(R.id.rippleview_duet))); // p101 has joins, p102 none
        swipeUp(rv);
        // The second page brings the list to 15 rows; row 3 is a group performance and opens with
        // that title.
        rv = list(a, R.id.recview_video_list, 15);
        tap(rv, 3, R.id.rippleview);
        assertEquals("Endless Love (group)", started(ViewPerform.class).getStringExtra("title"));
    }

    @Test
    public void searchUsersPagesAddsAndOpensUser() throws Exception {
        SearchUsers a = start(SearchUsers.class, "query", "melody");
        RecyclerView rv = list(a, R.id.recview_search_user, 10);
        swipeUp(rv);
        rv = list(a, R.id.recview_search_user, 11);
        assertTrue(screenText(row(rv, 10)).contains("MelodyGrace"));
        assertTrue(screenText(row(rv, 3)).contains("MelodyStar"));
        // The first add asks for confirmation, then saves account 1004 and toasts success.
        tap(rv, 3, R.id.rippleview_adduser);
        confirm();
        assertEquals(a.getString(R.string.dialog_add_user_success, "MelodyStar"), toast());
        assertTrue(saved("1004") > 0);
        // Adding the same account again gives the already-added toast instead of a dialog.
        tap(rv, 3, R.id.rippleview_adduser);
        assertEquals(a.getString(R.string.user_ready_added, "MelodyStar"), toast());
        tap(rv, 0, R.id.rippleview);
        // Tapping the row itself opens that user's performance list under the account name.
        assertEquals("MelodyMaker", started(UserPerformList.class).getStringExtra("accountName"));
    }

    @Test
    public void userProfileShowsPagedPerformancesAddsAndOpensFollows() throws Exception {
        UserPerformList a = start(UserPerformList.class, "accountId", "1001", "accountName", "MelodyMaker");
        RecyclerView rv = a.findViewById(R.id.recview_performList);
        // Waits for the first page of 10 performances; the header fields are checked once it is
        // there.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        assertEquals("MelodyMaker", text(a, R.id.userName));
        assertEquals("Duets every weekend", text(a, R.id.userBlurb));
        assertEquals("5 followers", text(a, R.id.userFollow));
        assertEquals("2 following", text(a, R.id.userFollowing));
        NestedScrollView scroll = a.findViewById(R.id.nestedScroll);
        scroll.scrollTo(0, 100000); // to the end of the first page, on the default screen
        // Reaching the bottom of the outer scroll view loads 5 more performances.
        waitFor(() -> rv.getAdapter().getItemCount() == 15);

        // The profile's add button saves the account at once; no confirm dialog is pressed.
        a.findViewById(R.id.addusersbutton).performClick();
        assertTrue(saved("1001") > 0);
        // The follower and following counts open UsersFollow with action "followers" or
        // "following".
        a.findViewById(R.id.userFollow).performClick();
        assertEquals("followers", started(UsersFollow.class).getStringExtra("action"));
        a.findViewById(R.id.userFollowing).performClick();
        assertEquals("following", started(UsersFollow.class).getStringExtra("action"));
    }

    @Test
    public void listsFetchEachPageOnceWhenAnotherListOpens() throws Exception {
        // Each screen type loads its first list, gets a second instance on top, and must then hold
        // exactly one more page: 11 rows for songs and users, 15 for performances.
        pagesOnce(SearchSong.class, R.id.recview_search_song, "query", "love", "Midnight", 11);
        pagesOnce(SearchUsers.class, R.id.recview_search_user, "query", "melody", "Tenor", 11);
        pagesOnce(VideoList.class, R.id.recview_video_list, "arrKey", "s100", "s101", 15);
        UserPerformList a = start(UserPerformList.class, "accountId", "1001", "accountName", "MelodyMaker");
        RecyclerView rv = a.findViewById(R.id.recview_performList);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        // A second profile opens above the first while the first keeps its own paging.
        start(UserPerformList.class, "accountId", "1007", "accountName", "AltoAnna");
        NestedScrollView scroll = a.findViewById(R.id.nestedScroll);
        scroll.scrollTo(0, 100000); // to the end twice before the page comes back
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        // settle lets pending work finish before the exact count is checked; a second fetch of the
        // same page would push the count past 15.
        settle();
        assertEquals(15, rv.getAdapter().getItemCount());
    }

    /** A second list of the screen opens over the first, which then ends twice before its page returns. */
    private static void pagesOnce(Class<? extends Activity> c, int id, String key, String first, String second,
            int all) throws Exception {
        RecyclerView rv = list(start(c, key, first), id, 10);
        // A second instance of the same screen, with another query or key, opens above the first.
        start(c, key, second);
        endTwice(rv);
        settle();
        // The class name labels the failing screen when the count is off.
        assertEquals(c.getSimpleName(), all, rv.getAdapter().getItemCount());
    }

    @Test
    public void followersListAddsAndOpensUser() throws Exception {
        UsersFollow a = start(UsersFollow.class, "action", "following", "accountId", "1001", "accountName", "MelodyMaker");
        // Account 1001 follows 2 users, with MelodyQueen listed first.
        RecyclerView rv = list(a, R.id.recview_user_followers, 2);
        assertTrue(screenText(row(rv, 0)).contains("MelodyQueen"));
        // Row 1 is AltoAnna, account 1007; adding asks for confirmation first.
        tap(rv, 1, R.id.rippleview_adduser);
        confirm();
        assertEquals(a.getString(R.string.usersfollow_add_user_success, "AltoAnna"), toast());
        assertTrue(saved("1007") > 0);
        // Opening a follow row passes its account id on to UserPerformList.
        tap(rv, 1, R.id.rippleview);
        assertEquals("1007", started(UserPerformList.class).getStringExtra("accountId"));
    }
}
