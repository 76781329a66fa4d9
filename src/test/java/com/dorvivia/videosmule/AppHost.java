package com.dorvivia.videosmule;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.dorvivia.videosmule.activity.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dalvik.system.CloseGuard;

/**
 * The README's start command: runs the launcher activity Main under Robolectric against the API
 * stand-in and prints what the screen shows. Not part of the test run.
 */
public class AppHost extends AppTestBase {
    @Test
    public void start() throws Exception {
        // The app never closes its database helpers; keep the host's leak reports out of the output.
        CloseGuard.setEnabled(false);
        // a first run, as on a new device
        RuntimeEnvironment.getApplication().getSharedPreferences("configure", 0).edit().clear().commit();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.search) != null);
        System.out.println("== " + main.get().getSupportActionBar().getTitle() + " ==");
        System.out.print(screenText(main.get().getWindow().getDecorView()));
        Intent next = nextStarted();
        if (next != null) {
            System.out.println("== then opens " + next.getComponent().getShortClassName());
        }
    }
}
