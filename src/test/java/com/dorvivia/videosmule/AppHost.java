package com.dorvivia.videosmule;

import android.content.Intent;

import com.dorvivia.videosmule.activity.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: runs the launcher activity Main under Robolectric against the API
 * stand-in and prints what the screen shows. Not part of the test run.
 */
public class AppHost extends AppTestBase {
    @Test
    public void start() throws Exception {
        // a first run, as on a new device
        RuntimeEnvironment.getApplication().getSharedPreferences("configure", 0).edit().clear().commit();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitFor(() -> true);
        System.out.println("== " + main.get().getSupportActionBar().getTitle() + " ==");
        System.out.print(screenText(main.get().getWindow().getDecorView()));
        Intent next = nextStarted();
        if (next != null) {
            System.out.println("== then opens " + next.getComponent().getShortClassName());
        }
    }
}
