/*
 * Tests the music and movie player activities against Robolectric's shadow MediaPlayer. Each URL
 * or file is declared with a MediaInfo (duration and preparation delay in ms) before the activity
 * is built. A create listener stores the newest MediaPlayer in the player field and turns on
 * invalid-state emulation, so the assertions act on the player the activity made last. Idling the
 * main looper for set spans drives preparation, progress updates, completion and scheduled errors.
 * Playlist tests seed DownloadDB with finished rows and files on disk, and movie tests must
 * deliver surfaceCreated by hand before playback starts.
 */
package com.dorvivia.videosmule;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.SeekBar;

import com.dorvivia.videosmule.activity.MoviePlayer;
import com.dorvivia.videosmule.activity.MusicPlayer;
import com.dorvivia.videosmule.db.DownloadDB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 (music player) and 16 (movie player). */
@Config(shadows = PlayerJobsTest.DeviceMediaPlayer.class)
public class PlayerJobsTest extends AppTestBase {
    /**
     * Overwritten by the create listener each time a MediaPlayer is made, so it always holds the
     * latest one.
     */
    private MediaPlayer player;

    @Before
    public void trackPlayers() {
        // Set before each test so it sees every player the activities create during that test.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            // EMULATE makes calls in an invalid state fail as on a device, instead of being
            // accepted silently.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            player = mp;
        });
    }

    @Test
    public void musicPlayerPlaysStreamShowsTimesAndTogglesPause() throws Exception {
        String url = "http://media.example/audio/p101.mp3";
        // 200000 ms of audio, ready after a 100 ms preparation delay.
        media(url, new MediaInfo(200000, 100));
        Activity a = Robolectric.buildActivity(MusicPlayer.class, new Intent()
                .putExtra("audiourl", url).putExtra("thumb", "http://img.example/pic/song-s100.png")
                .putExtra("name", "Endless Love").putExtra("info", "Type : Audio/Mp3")).setup().get();
        assertEquals("Endless Love", text(a, R.id.trackName));
        assertEquals("Type : Audio/Mp3", text(a, R.id.performInfo));
        waitFor(() -> player != null && player.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals("00:00", text(a, R.id.currentDuration));
        // 200000 ms is 200 s, shown as 03:20.
        assertEquals("03:20", text(a, R.id.finalDuration));

        // A minute in, time and bar show it (refreshed about once a second, so maybe a tick behind).
        idle(60000);
        assertTrue(text(a, R.id.currentDuration).matches("01:00|00:59"));
        // 60 s of 200 s is 30 percent; the bound of 29 allows for the display being one refresh
        // behind.
        assertTrue(((SeekBar) a.findViewById(R.id.seekBar)).getProgress() >= 29);

        View button = a.findViewById(R.id.playPauseButton);
        // Each click toggles between pause and play.
        button.performClick();
        assertFalse(player.isPlaying());
        button.performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void musicPlaylistPlaysFinishedFilesInTurnAndErrorsAreToasted() throws Exception {
        // p103 is added after p101, so it is the newest and plays first.
        String dir = finishedFiles("mp3", "p101.mp3", "p103.mp3");
        Activity a = Robolectric.buildActivity(MusicPlayer.class,
                new Intent().putExtra("audiourl", "playlist")).setup().get();
        // Newest row first; the row whose file is gone is left out.
        assertEquals("p103.mp3", text(a, R.id.trackName));
        waitFor(() -> player != null && player.isPlaying());
        assertEquals(DataSource.toDataSource(dir + "/p103.mp3"), shadowOf(player).getDataSource());

        // Each file's MediaInfo lasts 10000 ms, so idling 10 s finishes p103 and playback moves on
        // to p101.
        idle(10000);
        assertEquals("p101.mp3", text(a, R.id.trackName));
        waitFor(() -> player.isPlaying());
        assertEquals(DataSource.toDataSource(dir + "/p101.mp3"), shadowOf(player).getDataSource());
        // Once the last file completes, the screen finishes.
        idle(10000);
        assertTrue(a.isFinishing());

        // A decoder error during playback is toasted and closes the screen.
        String url = "http://media.example/audio/p103.mp3";
        // 52 s long with no preparation delay. At 1000 ms it raises MEDIA_ERROR_UNKNOWN with extra
        // MEDIA_ERROR_IO, and the toast must show the message for that extra.
        MediaInfo broken = new MediaInfo(52000, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        media(url, broken);
        Activity b = Robolectric.buildActivity(MusicPlayer.class,
                new Intent().putExtra("audiourl", url)).setup().get();
        waitFor(b::isFinishing);
        assertEquals(a.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moviePlayerPlaysOnSurfaceAndShowsController() throws Exception {
        String url = "http://media.example/video/p101.mp4";
        media(url, new MediaInfo(150000, 100));
        Activity a = Robolectric.buildActivity(MoviePlayer.class, new Intent()
                .putExtra("videourl", url).putExtra("thumb", "http://img.example/pic/song-s100.png")
                .putExtra("name", "Endless Love").putExtra("info", "Type : Video/Mp4")).setup().get();
        assertEquals("Endless Love", text(a, R.id.trackName));
        assertEquals("Type : Video/Mp4", text(a, R.id.performInfo));

        // No player starts until the surface exists, so the callback is fired by hand.
        surfaceCreated(a);
        // The controller must be found among the shown windows and be showing while the player
        // runs.
        waitFor(() -> player.isPlaying() && controller() != null && controller().isShowing());
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals(View.VISIBLE, a.findViewById(R.id.surfView).getVisibility());
    }

    @Test
    public void moviePlaylistPlaysFinishedFilesInTurnAndErrorsAreToasted() throws Exception {
        // p104 is the newer file and must play first.
        String dir = finishedFiles("video", "p101.mp4", "p104.mp4");
        Activity a = Robolectric.buildActivity(MoviePlayer.class,
                new Intent().putExtra("videourl", "playlist")).setup().get();
        assertEquals("p104.mp4", text(a, R.id.trackName));
        surfaceCreated(a);
        waitFor(() -> player.isPlaying());
        assertEquals(DataSource.toDataSource(dir + "/p104.mp4"), shadowOf(player).getDataSource());

        idle(10000);
        assertEquals("p101.mp4", text(a, R.id.trackName));
        waitFor(() -> player.isPlaying());
        assertEquals(DataSource.toDataSource(dir + "/p101.mp4"), shadowOf(player).getDataSource());
        idle(10000);
        assertTrue(a.isFinishing());

        String url = "http://media.example/video/p102.mp4";
        MediaInfo broken = new MediaInfo(120000, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        media(url, broken);
        Activity b = Robolectric.buildActivity(MoviePlayer.class,
                new Intent().putExtra("videourl", url)).setup().get();
        // The error path also needs the surface before the player is prepared.
        surfaceCreated(b);
        waitFor(b::isFinishing);
        assertEquals(a.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void musicPlayerClosedBeforeItsDelayedStartNeverPlays() throws Exception {
        String url = "http://media.example/audio/p101.mp3";
        media(url, new MediaInfo(200000, 100));
        // The screen is destroyed right after setup. Idling 5 s then passes the delayed start, and
        // the player must end up released (END) instead of playing.
        Robolectric.buildActivity(MusicPlayer.class, new Intent().putExtra("audiourl", url))
                .setup().pause().stop().destroy();
        idle(5000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void moviePlayerComesBackAfterControllerPauseAndIsReleasedOnBack() throws Exception {
        String url = "http://media.example/video/p101.mp4";
        media(url, new MediaInfo(150000, 100));
        ActivityController<MoviePlayer> c = Robolectric.buildActivity(MoviePlayer.class,
                new Intent().putExtra("videourl", url)).setup();
        surfaceCreated(c.get());
        waitFor(() -> player.isPlaying());
        // Called on the activity itself, as the controller's pause button does.
        c.get().pause(); // the controller's pause button
        // Takes the activity fully off screen and back. A new surfaceCreated then has to restart
        // playback.
        c.pause().stop().restart().start().resume();
        surfaceCreated(c.get());
        waitFor(() -> player.isPlaying());
        c.get().pause();
        // Back followed by destroy must leave the player released.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void playersReportMissingOrUnopenableSourcesAndWhatCodes() throws Exception {
        // With no video extra, the screen finishes at once and toasts the general error followed
        // by "1".
        Activity none = Robolectric.buildActivity(MoviePlayer.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.general_error) + "1", ShadowToast.getTextOfLatestToast());

        String video = "http://media.example/video/gone.mp4";
        // Makes setDataSource throw an IOException for this source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video), new IOException("not found"));
        Activity movie = Robolectric.buildActivity(MoviePlayer.class, new Intent().putExtra("videourl", video)).setup().get();
        surfaceCreated(movie);
        // For the movie player the failure happens inside surfaceCreated, so the screen is already
        // finishing.
        assertTrue(movie.isFinishing());
        assertEquals(none.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());

        String audio = "http://media.example/audio/gone.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("not found"));
        Activity music = Robolectric.buildActivity(MusicPlayer.class, new Intent().putExtra("audiourl", audio)).setup().get();
        // Clears earlier toasts so the check sees only the music player's. The music player opens
        // its source after a delay, hence the 3000 ms idle.
        ShadowToast.reset();
        idle(3000);
        assertTrue(music.isFinishing());
        assertEquals(none.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());

        // A what code with no detail in extra still closes the screen with its message.
        String url = "http://media.example/video/p102.mp4";
        MediaInfo died = new MediaInfo(120000, 0);
        // An extra of 0 carries no detail, so the what code, SERVER_DIED, decides the message.
        died.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        media(url, died);
        Activity b = Robolectric.buildActivity(MoviePlayer.class, new Intent().putExtra("videourl", url)).setup().get();
        surfaceCreated(b);
        waitFor(() -> player.isPlaying());
        // 2000 ms passes the error scheduled at 1000 ms.
        idle(2000);
        assertTrue(b.isFinishing());
        assertEquals(none.getString(R.string.media_error_server_died), ShadowToast.getTextOfLatestToast());
    }

    /** Declares a source as a device's decoder would know it. */
    private static void media(String source, MediaInfo info) {
        // Keyed by DataSource, so a later setDataSource with the same string finds this info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
    }

    /** Two finished downloads with files on disk (10 s each) plus a finished row whose file is gone. */
    private static String finishedFiles(String type, String older, String newer) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        DownloadDB db = new DownloadDB(RuntimeEnvironment.getApplication());
        // The gone- row is added last, making it the newest, but no file is written for it. The
        // player must skip it and start with the newer file.
        for (String name : new String[] {older, newer, "gone-" + newer}) {
            if (!name.startsWith("gone-")) {
                Files.write(new File(dir, name).toPath(), new byte[] {1, 2, 3});
                // The path string must match what the player passes to setDataSource, dir plus "/"
                // plus the name, or no MediaInfo is found.
                media(dir + "/" + name, new MediaInfo(10000, 0));
            }
            db.addDownload(name, "http://media.example/x/" + name, name, "", "3", dir.getPath(), type);
            // Every row, including the gone- row, is marked FINISHED.
            db.updateState("FINISHED", name);
        }
        return dir.getPath();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Delivers surfaceCreated to the callbacks registered on the SurfaceView's holder. */
    private static void surfaceCreated(Activity a) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(a.findViewById(R.id.surfView))).getFakeSurfaceHolder();
        // Guards against a screen that never registered a callback, which would make the loop
        // below do nothing without failing.
        assertFalse(holder.getCallbacks().isEmpty());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The MediaController in the shown windows, or null. */
    private static MediaController controller() {
        // The window manager shadow lists every added root view, and each is searched for a
        // MediaController.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService("window"))).getViews()) {
            MediaController found = find(window, MediaController.class, null);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Players act as on a device: EMULATE makes setDataSource on a player in use throw
     * IllegalStateException (the default SILENT accepts it), and, as in the native
     * MediaPlayer::setAudioStreamType, asking again for the type already set is a no-op, not an error.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        @Override
        @Implementation
        protected void setAudioStreamType(int type) {
            // Only a different type reaches the shadow. Repeating the current type returns before
            // any state check, so it cannot fail under EMULATE.
            if (type != getTheAudioStreamType()) {
                super.setAudioStreamType(type);
            }
        }
    }
}
