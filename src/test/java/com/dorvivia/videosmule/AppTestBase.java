package com.dorvivia.videosmule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ResponseCache;
import java.time.Duration;
import java.util.concurrent.Callable;

import apistub.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh API stand-in, with the tutorial already seen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // As a phone does: apps that target 24 or above may not hand file:// URIs to other apps.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            StrictMode.enableDeathOnFileUriExposure();
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("configure", 0).edit()
                .putBoolean("firstTutorial", false).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        ResponseCache.setDefault(null);
    }

    /** Lets the main looper, AsyncTasks and the clock run until cond holds (10 s at most). */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next activity intent the app starts. */
    public static Intent started() throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** Clicks the view and returns the activity intent it then starts. */
    public static Intent tap(View v) throws Exception {
        while (nextStarted() != null) { }
        v.performClick();
        return started();
    }

    /** Clicks the view, lets its ripple end, and returns the activity intent then started, or null. */
    public static Intent tapped(View v) {
        while (nextStarted() != null) { }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return nextStarted();
    }

    /** Binds the holder of row pos to row other, as scrolling reuses a holder, and returns its view. */
    @SuppressWarnings("unchecked")
    public static View rebind(RecyclerView rv, int pos, int other) {
        layout(rv, 1920);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(pos);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter()).onBindViewHolder(holder, other);
        return holder.itemView;
    }

    /** Lays the view out as a 1080 px wide screen would. */
    public static void layout(View v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, height);
    }

    /** Lays the list out and returns the row at pos. */
    public static View row(RecyclerView rv, int pos) {
        layout(rv, 1920);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Stops the list at its end twice, as a user may while the next page is on its way. */
    public static void endTwice(RecyclerView rv) {
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        layout(rv, 1920);
        for (int i = 0; i < 2; i++) {
            rv.smoothScrollBy(0, 1);
            rv.stopScroll();
        }
    }

    /** Lets every AsyncTask started so far finish and deliver its result. */
    public static void settle() throws Exception {
        boolean[] done = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor(() -> done[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type, with the text when one is given, in a view tree. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String label(Dialog d, int id) {
        return label(d.findViewById(id));
    }

    public static String label(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Every shown text of a view tree, one per line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
