/*
 * Covers the performance detail screen, the list of joins for a performance, and the recent list.
 * Each activity is driven by a performance key in its Intent, and tests wait on the main looper
 * for content to load. A NotificationDB row is seeded before every test to hold the rate time that
 * ViewPerform reads; a test that wants the rate prompt moves that time back. Opening ViewPerform
 * also records the performance in HistoryDB, and the recent-list tests call open first so
 * RecentList has rows. The last test binds rows into reused holders, including a hand-built
 * adapter with an ad row, and checks that taps then start nothing.
 */
package com.dorvivia.videosmule;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvivia.videosmule.activity.JoinedList;
import com.dorvivia.videosmule.activity.RecentList;
import com.dorvivia.videosmule.activity.UserPerformList;
import com.dorvivia.videosmule.activity.ViewPerform;
import com.dorvivia.videosmule.adapter.AdapterJoinedList;
import com.dorvivia.videosmule.db.FavoriteDB;
import com.dorvivia.videosmule.db.HistoryDB;
import com.dorvivia.videosmule.db.NotificationDB;
import com.startapp.android.publish.nativead.NativeAdDetails;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-12: one performance, its joins, recent performances. */
public class PerformJobsTest extends AppTestBase {
    private NotificationDB notif;

    @Before
    public void seedRateRow() {
        // Main seeds the rate row on every start; ViewPerform reads it.
        notif = new NotificationDB(RuntimeEnvironment.getApplication());
        // Inserts the row with a current rate time. Tests that leave it unchanged treat it as
        // fresh, so no rate prompt appears.
        notif.insert();
    }

    @Test
    public void viewPerformShowsDetailsAndActs() throws Exception {
        // the rate time lies more than an hour back (NotificationDB has no setter for it)
        notif.getWritableDatabase().execSQL("UPDATE notification SET ratetime = '"
                + (System.currentTimeMillis() - 61 * 60 * 1000) + "'");
        // The rate time is now 61 minutes back, one minute past the hour, so opening must show the
        // rate dialog checked below.
        ViewPerform vp = open("p101", "Endless Love");
        assertEquals("Endless Love", text(vp, R.id.title));
        assertEquals("Artist: The Velvet Hours", text(vp, R.id.artist));
        assertEquals("120 loves", text(vp, R.id.totalLoves));
        assertEquals("3400 listens", text(vp, R.id.totalListens));
        assertEquals("MelodyMaker", text(vp, R.id.userid0));
        // For p101 the second user row stays hidden while the first shows MelodyMaker.
        assertEquals(View.GONE, vp.findViewById(R.id.rippleview1).getVisibility());
        assertEquals("11 joined", text(vp, R.id.joined));
        assertEquals(View.VISIBLE, vp.findViewById(R.id.adsview).getVisibility());
        assertEquals(vp.getString(R.string.viewerform_rate_info), label(ShadowDialog.getLatestDialog(), android.R.id.message));
        // Opening stores the performance in history; check_history gives nonzero once it is
        // stored.
        assertNotEquals(0, new HistoryDB(vp).check_history("p101"));

        Intent user = tap(vp.findViewById(R.id.rippleview0));
        assertEquals(UserPerformList.class.getName(), user.getComponent().getClassName());
        // The first user's row opens that user's performances, keyed by accountId 1001.
        assertEquals("1001", user.getStringExtra("accountId"));
        Intent joins = tap(vp.findViewById(R.id.joined));
        assertEquals(JoinedList.class.getName(), joins.getComponent().getClassName());
        assertEquals("p101", joins.getStringExtra("performanceKey"));

        // Grants storage write permission before the options menu is opened and used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        vp.findViewById(R.id.menuOption).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.menu_add_favorite).performClick();
        assertNotEquals(0, new FavoriteDB(vp).check_favorite("p101"));
    }

    @Test
    public void manySingersHistoryCapAndNoEarlyRatePrompt() throws Exception {
        HistoryDB history = new HistoryDB(RuntimeEnvironment.getApplication());
        // Fills history with 20 rows. Opening p104 makes 21, so the oldest, old1, must be dropped
        // and the count return to 20.
        for (int i = 1; i <= 20; i++) {
            history.addHistory("old" + i, "Old " + i, "A", "H", "");
        }
        ViewPerform vp = open("p104", "Endless Love (group)");
        assertEquals("Performed by 4 users", text(vp, R.id.performBy));
        // For a group performance the per-user layout is hidden and a user count is shown instead.
        assertEquals(View.GONE, vp.findViewById(R.id.layout_users).getVisibility());
        assertEquals(20, history.count());
        assertEquals(0, history.check_history("old1"));
        assertEquals("p104", history.historyList().get(0).get("performanceKey"));
        // The group performance is stored newest first, with "Various users" as its handle.
        assertEquals("Various users", history.historyList().get(0).get("handle"));
        assertNull(ShadowDialog.getLatestDialog()); // rate time is fresh: no prompt
    }

    @Test
    public void joinedListPagesAndOpens() throws Exception {
        JoinedList jl = Robolectric.buildActivity(JoinedList.class, new Intent()
                .putExtra("performanceKey", "p101").putExtra("title", "Endless Love")).setup().get();
        RecyclerView rv = jl.findViewById(R.id.recview_joinedList);
        waitFor(() -> rv.getAdapter() != null);
        // The first page yields 10 rows.
        assertEquals(10, rv.getAdapter().getItemCount());
        // Gives the RecyclerView a 1920-pixel height so rows are laid out and a scroll can reach
        // the end.
        layout(rv, 1920);
        rv.smoothScrollBy(0, 50); // the user scrolls to the end: the second page loads
        // The second page adds one row, so the count goes from 10 to 11.
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        // Laid out again so a holder exists for the newly added position 10.
        layout(rv, 1920);
        assertEquals("Endless Love\nCreated 2024-05-30 12:00\n", // p122, from the second page
                screenText(rv.findViewHolderForAdapterPosition(10).itemView));
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        Intent open = tap(row.findViewById(R.id.rippleview));
        assertEquals(ViewPerform.class.getName(), open.getComponent().getClassName());
        // Row 0 is p111. Its performer (1005) and the owner of the joined performance (1001) are
        // separate tap targets.
        assertEquals("p111", open.getStringExtra("performanceKey"));
        assertEquals("1005", tap(row.findViewById(R.id.rippleview_user)).getStringExtra("accountId"));
        assertEquals("1001", tap(row.findViewById(R.id.rippleview_joined)).getStringExtra("accountId"));
    }

    @Test
    public void joinedListFetchesEachPageOnceWhenAnotherOpens() throws Exception {
        JoinedList jl = Robolectric.buildActivity(JoinedList.class, new Intent()
                .putExtra("performanceKey", "p101")).setup().get();
        RecyclerView rv = jl.findViewById(R.id.recview_joinedList);
        waitFor(() -> rv.getAdapter() != null);
        // A second JoinedList for another key is built while the first is open. The first list's
        // paging must be unaffected by it.
        Robolectric.buildActivity(JoinedList.class, new Intent().putExtra("performanceKey", "p105")).setup();
        // Reaching the end twice must still fetch the second page only once, so the count stays at
        // 11 (10 plus 1).
        endTwice(rv);
        settle();
        assertEquals(11, rv.getAdapter().getItemCount());
    }

    @Test
    public void recentListShowsViewedPerformances() throws Exception {
        RecentList empty = Robolectric.buildActivity(RecentList.class).setup().get();
        // The empty message appears only after loading, so this polls for it.
        waitFor(() -> empty.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        assertEquals(empty.getString(R.string.recentlist_zero), text(empty, R.id.textinfo));

        // Viewing p101 is what puts it into the recent list.
        open("p101", "Endless Love");
        RecentList recent = Robolectric.buildActivity(RecentList.class).setup().get();
        RecyclerView rv = recent.findViewById(R.id.recview_recent_list);
        waitFor(() -> rv.getAdapter() != null);
        layout(rv, 1920);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Endless Love\nThe Velvet Hours - by MelodyMaker\n", screenText(row));
        Intent open = tap(row.findViewById(R.id.rippleview));
        assertEquals(ViewPerform.class.getName(), open.getComponent().getClassName());
        assertEquals("p101", open.getStringExtra("performanceKey"));
        // The duet ripple opens the joined list for the same performance key.
        Intent joins = tap(row.findViewById(R.id.rippleview_duet));
        assertEquals(JoinedList.class.getName(), joins.getComponent().getClassName());
        assertEquals("p101", joins.getStringExtra("performanceKey"));
    }

    @Test
    public void reusedHoldersOpenNothingFromTheRowTheyShowedBefore() throws Exception {
        open("p101", "Endless Love"); // 11 joins
        open("p107", "Summer Glow"); // none, so first in the recent list
        RecentList recent = Robolectric.buildActivity(RecentList.class).setup().get();
        RecyclerView rv = recent.findViewById(R.id.recview_recent_list);
        waitFor(() -> rv.getAdapter() != null);
        // Binds position 0 (p107, no joins) into the holder that showed position 1 (p101). Its
        // duet button must then start nothing.
        assertNull(tapped(rebind(rv, 1, 0).findViewById(R.id.rippleview_duet)));

        // an ad row (the ad SDK stand-in never gives one) after a performance row
        JoinedList jl = Robolectric.buildActivity(JoinedList.class).setup().get();
        // Data for the hand-built adapter: a performance row, then a row marked adcontent that
        // points at ad index 0.
        HashMap<String, String> perf = new HashMap<>(), ad = new HashMap<>();
        perf.put("accountId", "1005");
        ad.put("dataType", "adcontent");
        ad.put("adIndex", "0");
        // A dynamic proxy implements NativeAdDetails, with every method returning null, so the ad
        // list has one entry for adIndex 0.
        NativeAdDetails details = (NativeAdDetails) Proxy.newProxyInstance(NativeAdDetails.class.getClassLoader(),
                new Class<?>[] {NativeAdDetails.class}, (proxy, method, args) -> null);
        RecyclerView joined = jl.findViewById(R.id.recview_joinedList);
        joined.setAdapter(new AdapterJoinedList(jl, new ArrayList<>(Arrays.asList(perf, ad)),
                jl.getResources(), new ArrayList<>(Collections.singletonList(details))));
        // Binds the ad row into the holder that showed the performance. Its user button must no
        // longer open anything.
        assertNull(tapped(rebind(joined, 0, 1).findViewById(R.id.rippleview_user)));
    }

    /**
     * Builds ViewPerform with a key and title, and returns once performContent becomes visible,
     * which the tests take as the details having loaded.
     */
    private ViewPerform open(String key, String title) throws Exception {
        ViewPerform vp = Robolectric.buildActivity(ViewPerform.class, new Intent()
                .putExtra("performanceKey", key).putExtra("title", title)).setup().get();
        waitFor(() -> vp.findViewById(R.id.performContent).getVisibility() == View.VISIBLE);
        return vp;
    }
}
