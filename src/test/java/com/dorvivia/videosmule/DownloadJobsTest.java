/*
 * Tests the download feature end to end under Robolectric: a performance screen's menu or the
 * download-list screen writes a row to DownloadDB and sends an intent to DownloadService, and each
 * test then runs that service itself with the captured intent, since Robolectric only records
 * startService calls. Tests poll the row's status string and the dialog or row labels until they
 * match, then check the bytes on disk. Setup order matters: Main runs first, then the download
 * folder is written to ConfigDB, then the started-activity queue is drained so later checks see
 * only intents the test caused.
 */
package com.dorvivia.videosmule;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import com.dorvivia.videosmule.activity.DownloadList;
import com.dorvivia.videosmule.activity.Main;
import com.dorvivia.videosmule.activity.ViewPerform;
import com.dorvivia.videosmule.db.ConfigDB;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.dm.DownloadService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import apistub.ApiServer;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadJobsTest extends AppTestBase {
    /**
     * Each test gets an empty directory that is deleted afterwards, so files left by one test
     * never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Opens the same database the service writes to, so status polls see the service's updates.
     */
    private DownloadDB db;
    private File dir;

    /**
     * JUnit runs AppTestBase.startServer before this, so the API server is up and the tutorial
     * flag is already set when Main starts.
     */
    @Before
    public void runMainWithDownloadFolder() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before Main starts, so neither Main nor the performance menu stops to ask for
        // storage permission.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(Main.class).setup(); // seeds ConfigDB, receives download broadcasts
        dir = tmp.newFolder("dl");
        // Written after Main's setup so this folder, not whatever Main seeded, is the one
        // downloads go to.
        new ConfigDB(app).update_path(dir.getPath());
        db = new DownloadDB(app);
        // Each call pops one queued intent, so the empty loop drains everything Main started and
        // nextStarted() later returns only what the test caused.
        while (nextStarted() != null) { }
    }

    /**
     * The resume half imitates a download left half done: the file is cut to 70000 of its 150000
     * bytes and the row marked PAUSE, and the resumed file must match the first full copy byte for
     * byte.
     */
    @Test
    public void videoDownloadFromPerformanceMenuFinishesAndResumesAfterPause() throws Exception {
        ViewPerform vp = openPerform("p101");
        Dialog progress = menuItem(vp, R.id.menu_download_video);
        // The menu writes the row synchronously with INITIALIZE before any service has run.
        assertEquals("INITIALIZE", db.get_status("p101"));
        Intent start = service();
        assertEquals("ACTION_START", start.getAction());
        // Robolectric only queues the intent; building the service with it and calling
        // startCommand is what actually downloads.
        runService(start); // the download runs as on a device
        waitFor(() -> "FINISHED".equals(db.get_status("p101")));
        // The database reaches FINISHED first and the dialog label catches up afterwards, so the
        // label gets its own wait.
        waitFor(() -> "FINISHED".equals(label(progress, R.id.statusProgress)));
        // The stored filename is used because the app, not the test, chooses the name.
        File video = new File(dir, db.getDataDownload("p101").get("filename"));
        assertEquals(150000, video.length());
        byte[] whole = Files.readAllBytes(video.toPath());

        // a download left paused half way (as exit leaves it) resumes from the dialog
        try (RandomAccessFile f = new RandomAccessFile(video, "rw")) { f.setLength(70000); }
        db.updateState("PAUSE", "p101");
        Dialog again = menuItem(vp, R.id.menu_download_video);
        // With the row in PAUSE the dialog's button reads Resume, and tapping it sends
        // ACTION_RESUME instead of ACTION_START.
        assertEquals(app.getString(R.string.resume), label(again, R.id.pauseResume));
        again.findViewById(R.id.pauseResume).performClick();
        Intent resume = service();
        assertEquals("ACTION_RESUME", resume.getAction());
        runService(resume);
        waitFor(() -> "FINISHED".equals(db.get_status("p101")));
        assertArrayEquals(whole, Files.readAllBytes(video.toPath()));

        // After finishing, the same button turns to Open, and tapping it starts a player with the
        // file path in "videourl" rather than sending a service intent.
        waitFor(() -> app.getString(R.string.open).equals(label(again, R.id.pauseResume)));
        again.findViewById(R.id.pauseResume).performClick();
        assertEquals(video.getPath(), nextStarted().getStringExtra("videourl"));
    }

    /**
     * With copyFile and a tree Uri set, the service downloads into the public Downloads directory
     * first and the copy into the tree fails here, so the row ends FAILED while the staged file is
     * complete. A complete file of the same name already in the download folder must not keep the
     * resumed staged file from being finished again.
     */
    @Test
    public void treeCopyThatFailsIsReportedAndItsStagedFileResumes() throws Exception {
        app.getSharedPreferences("configure", 0).edit().putBoolean("copyFile", true) // a card's tree
                .putString("treeUri", "content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A").commit();
        menuItem(openPerform("p101"), R.id.menu_download_video);
        runService(service());
        waitFor(() -> "FAILED".equals(db.get_status("p101"))); // no document can be made in the tree here
        File staged = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                db.getDataDownload("p101").get("filename"));
        byte[] whole = Files.readAllBytes(staged.toPath());
        assertEquals(150000, whole.length);

        Files.write(new File(dir, staged.getName()).toPath(), whole); // an earlier copy in the card's folder
        try (RandomAccessFile f = new RandomAccessFile(staged, "rw")) { f.setLength(70000); }
        db.updateState("PAUSE", "p101");
        // Built by hand in the same shape the list's row button sends: the action plus the
        // "fileid" extra.
        runService(new Intent(DownloadService.ACTION_RESUME).putExtra("fileid", "p101"));
        waitFor(() -> "FAILED".equals(db.get_status("p101")));
        assertArrayEquals(whole, Files.readAllBytes(staged.toPath()));
    }

    @Test
    public void failedDownloadIsRetriedFromTheDialogWithTheStoredUrl() throws Exception {
        ViewPerform vp = openPerform("p101");
        // Read before stopping, since the freed port is what the proxy then points to, making
        // every http connection fail.
        int deadPort = server.port();
        server.stop(); // media host unreachable: the connection is refused
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(deadPort));
        // The m4a row's key is the performance key with "_m4a" appended, as the checks below use.
        Dialog progress = menuItem(vp, R.id.menu_download_m4a);
        runService(service());
        waitFor(() -> "FAILED".equals(db.get_status("p101_m4a")));
        waitFor(() -> app.getString(R.string.retry).equals(label(progress, R.id.pauseResume)));

        // A fresh server is started before the retry; the retry must then complete with 40000
        // bytes.
        server = ApiServer.start();
        progress.findViewById(R.id.pauseResume).performClick();
        Intent retry = service();
        assertEquals("ACTION_RETRY", retry.getAction());
        // The retry intent carries the url saved in the row.
        assertEquals(db.getDataDownload("p101_m4a").get("url"), retry.getStringExtra("url"));
        runService(retry);
        waitFor(() -> "FINISHED".equals(db.get_status("p101_m4a")));
        assertEquals(40000, new File(dir, db.getDataDownload("p101_m4a").get("filename")).length());
    }

    /**
     * Once the permission is granted, an mp3 already on disk under the name the app would give it
     * makes the row FINISHED at once, and no service intent is sent.
     */
    @Test
    public void menuNeedsStoragePermissionAndAFileCompleteOnDiskIsFinishedWithoutDownloading() throws Exception {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        ViewPerform vp = openPerform("p101");
        vp.findViewById(R.id.menuOption).performClick(); // asks instead of opening the menu
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(vp).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The name is the shown title, an underscore, the key with "_mp3", then ".mp3".
        Files.write(new File(dir, text(vp, R.id.title) + "_p101_mp3.mp3").toPath(), new byte[48000]);
        Dialog progress = menuItem(vp, R.id.menu_download_mp3);
        assertEquals("FINISHED", db.get_status("p101_mp3"));
        assertNull(service());
        waitFor(() -> "FINISHED".equals(label(progress, R.id.statusProgress)));
    }

    /**
     * Four rows are added; the finished one has no button, so only the first three children are
     * clicked. Progress is bytes on disk over the stored size of 1000, so 250 bytes shows 25 and
     * 500 shows 50. Each state maps to one action: DOWNLOADING to ACTION_PAUSE, PAUSE to
     * ACTION_RESUME, FAILED to ACTION_RETRY.
     */
    @Test
    public void downloadListRowsShowStateAndProgressAndTheirButtonSendsTheServiceAction() throws Exception {
        addRow("p101", "video", "FINISHED", 1000);
        addRow("p103_m4a", "m4a", "FAILED", 0);
        addRow("p102audio", "audio", "PAUSE", 500);
        addRow("p104_mp3", "mp3", "DOWNLOADING", 250);
        RecyclerView list = openList();
        String[][] expect = {{"DOWNLOADING", "25", "ACTION_PAUSE"}, {"PAUSE", "50", "ACTION_RESUME"},
                {"FAILED", "0", "ACTION_RETRY"}};
        Intent sent = null;
        for (int i = 0; i < 3; i++) {
            // Children follow db.downloadList() order, which here puts the last added row first,
            // so child 0 is the DOWNLOADING row.
            View row = list.getChildAt(i);
            assertEquals(expect[i][0], label(row.findViewById(R.id.state_text)));
            assertEquals(expect[i][1], "" + ((ProgressBar) row.findViewById(R.id.processbar)).getProgress());
            row.findViewById(R.id.startPause).performClick();
            sent = service();
            assertEquals(expect[i][2], sent.getAction());
            assertEquals(db.downloadList().get(i).get("fileid"), sent.getStringExtra("fileid"));
        }
        // The last click was the FAILED row's, whose intent also carries the row's stored url.
        assertEquals("http://media.example/p103_m4a", sent.getStringExtra("url")); // the retry
        // the finished row's holder (no button) reused for the download keeps its button
        assertEquals(View.VISIBLE, rebind(list, 3, 0).findViewById(R.id.startPause).getVisibility());
    }

    @Test
    public void finishedRowMenuPlaysOpensViewsAndDiscardsAndPlaylistsPlay() throws Exception {
        addRow("p101_mp3", "mp3", "FINISHED", 1000);
        File video = addRow("p101", "video", "FINISHED", 1000);
        // The first screen opened is kept aside; every check below uses a second screen's list.
        openList().getChildAt(0).findViewById(R.id.layout_content).performClick(); // then back
        RecyclerView list = openList();
        View row = list.getChildAt(0);
        row.findViewById(R.id.layout_content).performClick();
        // Tapping the row's content shows its menu of play, open with, view and discard.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_menu).getVisibility());
        row.findViewById(R.id.play_text).performClick();
        assertEquals(video.getPath(), nextStarted().getStringExtra("videourl"));
        row.findViewById(R.id.open_with_text).performClick();
        assertEquals("file://" + video.getPath(), nextStarted().getDataString());
        row.findViewById(R.id.view_text).performClick();
        assertEquals("p101", nextStarted().getStringExtra("performanceKey"));

        // The playlist button belongs to the activity, reached through the list's context.
        View playlists = ((Activity) list.getContext()).findViewById(R.id.buttonPlaylist);
        playlists.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPlayVideo).performClick();
        // Both playlist buttons pass the literal "playlist" rather than a file path.
        assertEquals("playlist", nextStarted().getStringExtra("videourl"));
        playlists.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPlayAudio).performClick();
        assertEquals("playlist", nextStarted().getStringExtra("audiourl"));

        row.findViewById(R.id.discard_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets anything the confirmation posted to the main looper run before the file, row, toast
        // and adapter are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        assertEquals(0, db.check_download("p101"));
        assertEquals(app.getString(R.string.info_delete_file2, video.getName()), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * The performance menu's share item and the list row's upload button are each tapped twice:
     * with the target package missing, nothing starts and a dialog says it is not installed; after
     * the package is registered, the tap sends the video's file Uri to that package with
     * ACTION_SEND.
     */
    @Test
    public void finishedVideoIsSharedToTheNamedAppOrItsInstallIsOffered() throws Exception {
        File video = addRow("p101", "video", "FINISHED", 1000);
        ViewPerform vp = openPerform("p101");
        vp.findViewById(R.id.menuOption).performClick();
        // Kept now because getLatestDialog will return other dialogs once the list and the
        // not-installed dialogs appear.
        View menu = ShadowDialog.getLatestDialog().findViewById(R.id.menu_facebook);
        View row = openList().getChildAt(0);
        row.findViewById(R.id.layout_content).performClick();
        View[] shares = {menu, row.findViewById(R.id.upload_youtube)};
        String[] apps = {"com.facebook.katana", "com.google.android.youtube"};
        for (int i = 0; i < 2; i++) {
            shares[i].performClick();
            assertNull(nextStarted());
            assertTrue(label(ShadowDialog.getLatestDialog(), android.R.id.message).contains("not installed"));
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = apps[i];
            // Registering the package is enough for the app's lookup to treat it as installed.
            shadowOf(app.getPackageManager()).installPackage(pkg);
            shares[i].performClick();
            Intent send = nextStarted();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(apps[i], send.getComponent().getPackageName());
            assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    /**
     * Adds a row with size "1000" in the download folder, sets its state, and writes bytesOnDisk
     * zero bytes under the name the type gives: video takes .mp4, m4a .m4a, anything else .mp3.
     */
    private File addRow(String fileid, String type, String state, int bytesOnDisk) throws Exception {
        String name = fileid + (type.equals("video") ? ".mp4" : type.equals("m4a") ? ".m4a" : ".mp3");
        // The url is the media host plus the file id; the retry check relies on this form.
        db.addDownload(fileid, "http://media.example/" + fileid, name, "", "1000", dir.getPath(), type);
        db.updateState(state, fileid);
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[bytesOnDisk]);
        return file;
    }

    /**
     * The list fills after the activity starts, so it polls until there is one child per row in
     * DownloadDB.
     */
    private RecyclerView openList() throws Exception {
        DownloadList screen = Robolectric.buildActivity(DownloadList.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recview_filelist);
        waitFor(() -> list.getChildCount() == db.count());
        return list;
    }

    /**
     * The key is also passed as the title; it polls until the menu button shows before any test
     * taps it.
     */
    private ViewPerform openPerform(String key) throws Exception {
        ViewPerform vp = Robolectric.buildActivity(ViewPerform.class, new Intent()
                .putExtra("performanceKey", key).putExtra("title", key)).setup().get();
        waitFor(() -> vp.findViewById(R.id.menuOption).getVisibility() == View.VISIBLE);
        return vp;
    }

    /** Opens the performance's menu dialog, taps item, and returns the dialog shown then. */
    private static Dialog menuItem(ViewPerform vp, int item) {
        vp.findViewById(R.id.menuOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        // Fetched again after the click, so the dialog returned is the one the item opened, not
        // the menu.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Pops the next queued startService intent, or null when none is left; each call consumes one.
     */
    private Intent service() {
        return shadowOf(app).getNextStartedService();
    }

    /** What the device does with a startService intent. */
    private static void runService(Intent intent) {
        // Creates the service and delivers the intent with flags 0 and start id 1, as a first
        // start on a device would.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }
}
