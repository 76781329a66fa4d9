/*
 * Plays either one video URL or a playlist of stored videos on a SurfaceView, using the platform
 * MediaPlayer and an on-screen MediaController. onCreate reads the "videourl" extra: the literal
 * "playlist" loads entries from DownloadDB and starts at index 0, and any other value is played
 * directly with the "thumb", "name" and "info" extras. Playback only starts once the surface
 * exists: surfaceCreated calls mediaPlayer(), which prepares asynchronously, and onPrepared sizes
 * the surface to the video and starts it. onCompletion either moves playNow to the next playlist
 * entry or closes the screen, and every fatal error goes through playerError, which shows a toast
 * and finishes. A thumbnail is fetched on a background AsyncTask, then setUI blurs it with
 * RenderScript for the background and tints the action bar and system bars with a Palette colour.
 */
package com.dorvivia.videosmule.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.utils.GoogleLib;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own surface and player listener, and implements MediaPlayerControl by forwarding to
 * the single mediaPlayer field, so the on-screen controller drives the same player that plays the
 * video.
 */
public class MoviePlayer extends AppCompatActivity implements SurfaceHolder.Callback,
                MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnCompletionListener,
                                                    MediaPlayer.OnErrorListener,MediaController.MediaPlayerControl{
        /**
         * Created once in onCreate and reused for every playlist entry through reset(). It is
         * released in onDestroy and, while playing, by the back handlers.
         */
        private MediaPlayer mediaPlayer;
        private MediaController controller;
        /**
         * Passed to setDataSource. It is replaced with the next entry's "filepath" before each
         * call to mediaPlayer() for a playlist.
         */
        private String videoSource;
        private SurfaceView vidSurface;
        private boolean isPlaylist=false;
        private ArrayList<HashMap<String, String>> playlist;
        /**
         * count is the playlist size, playNow the zero-based index of the entry now playing, and
         * screenWidth the display width in pixels used to size the surface.
         */
        private int count,playNow,screenWidth;
        private ProgressBar progressBar;
        private Context context;
        private TextView trackName;
        private ActionBar actionBar;
        private ImageView backgroundImage;
        private Resources res;
        /**
         * Set only by onPause when the player was actually playing. mediaPlayer() reads it and
         * clears it.
         */
        private boolean mediaPaused;
        /**
         * Shared with getThumb, which reads this field on its background thread instead of taking
         * a task parameter.
         */
        private String thumb;
        private SurfaceHolder vidHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_player);
        context= this;
        res = getResources();
        DownloadDB db = new DownloadDB(this);
        vidSurface = (SurfaceView) findViewById(R.id.surfView);
        if(vidSurface!=null)
            vidHolder = vidSurface.getHolder();
        vidHolder.addCallback(this);
        Intent intent=getIntent();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenWidth = displaymetrics.widthPixels;
        actionBar = getSupportActionBar();
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        trackName = (TextView) findViewById(R.id.trackName);
        TextView performInfo = (TextView) findViewById(R.id.performInfo);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The controller is not bound to this control or anchored here. That happens in
        // onPrepared, once the player can report duration and position.
        controller = new MediaController(this);
        //Lib
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        // A static library instance from Main. When it is null, the ads and analytics setup are
        // skipped.
        GoogleLib lib=Main.googleLib;
        if(lib!=null){
            //Admob
            if(adView!=null)
            lib.googleadmob(adView);
            //Analisticts
            lib.analistycs();
        }
        // The numeric suffixes 1, 2 and 3 on the general error tell apart a missing intent or video
        // URL, a null playlist and an empty playlist.
        if(intent!=null) {
            String stream=intent.getStringExtra("videourl");
            if(stream!=null&&!stream.isEmpty()){
            // The literal "playlist" is a sentinel. Every other non-empty value is treated as the
            // media source itself.
            if ("playlist".equals(stream)) {
                playlist = db.getPlayListVideo();
                if (playlist != null) {
                    // Kept for onCompletion, which compares it with playNow + 1 to find the last
                    // entry.
                    count = playlist.size();
                    if (count > 0) {
                        isPlaylist = true;
                        HashMap<String, String> listplay = playlist.get(0);
                        thumb = listplay.get("thumb");
                        if (thumb != null && !thumb.isEmpty()) {
                            // The background and bar colours are set when the task finishes.
                            // Without a thumbnail, the logo is used at once.
                            new getThumb().execute();
                        } else {
                            setUI(getBitmapLogo());
                        }
                        String filename = listplay.get("filename");
                        actionBar.setTitle(filename);
                        videoSource = listplay.get("filepath");
                        trackName.setText(filename);
                        playNow = 0;
                    } else {
                        //ExitlistEmpty
                        playerError(res.getString(R.string.general_error) + "2");
                    }
                } else {
                    //ExitNull
                    playerError(res.getString(R.string.general_error) + "3");
                }
            } else {
                // No DownloadDB lookup on this path. The intent extras alone describe the single
                // video.
                videoSource = stream;
                thumb = intent.getStringExtra("thumb");
                String name = intent.getStringExtra("name");
                String info = intent.getStringExtra("info");
                // Only null is checked here, so an empty string still starts the task, and the
                // failed fetch falls back to the logo in onPostExecute.
                if (thumb != null) {
                    new getThumb().execute();
                }else{
                    setUI(getBitmapLogo());
                }
                trackName.setText(name);
                if (info != null&&performInfo!=null) {
                    performInfo.setText(info);
                }
                if(actionBar!=null)
                actionBar.setTitle(name);
            }
            }else{
                playerError(res.getString(R.string.general_error) + "1");
            }
        }else{
            playerError(res.getString(R.string.general_error) + "1");
        }
    }

    /**
     * Decodes the app logo again on each call. It is the fallback image for setUI.
     */
    public Bitmap getBitmapLogo(){
        return BitmapFactory.decodeResource(res, R.drawable.ic_logo);
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Playback is started here rather than in onCreate because setDisplay needs a live
        // surface, and this also runs again when the surface is recreated after the activity
        // returns.
        mediaPlayer();
    }

    private void mediaPlayer(){
        try {
            // Rebinds the player to the holder each time, since a recreated surface must be
            // attached again.
            mediaPlayer.setDisplay(vidHolder);
            // surfaceCreated fires again when the activity comes back after onPause. A player
            // paused there already has its data source, so it is resumed with start(). Calling
            // setDataSource outside the idle state throws IllegalStateException, so a player that
            // was paused by its controller or is still preparing is reset to idle first.
            if(mediaPaused) {
                mediaPlayer.start();
                mediaPaused=false;
            } else{
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoSource);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once. The player then calls onPrepared or onError on this activity.
            mediaPlayer.prepareAsync();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException from setDataSource is caught here, and it closes the screen with
            // the IO error text.
            playerError(res.getString(R.string.media_error_io));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the activity shows the controller. Returning false leaves the event
        // unconsumed.
        controller.show();
        return false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    @Override
    public void onPause() {
        try {
            // The catch keeps an exception from a player in a bad state, such as one already
            // released by the back handlers, from stopping super.onPause from running.
            if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                mediaPaused=true;
            }
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void start() {
        // These forwarders are what the MediaController calls for its play, pause and seek buttons
        // and its progress bar.
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Returning true from all three lets the controller show pause and both seek buttons.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A single video just closes the screen when it ends.
        if(isPlaylist){
        // With 3 entries and playNow 2, count == 3 and the last entry is done, so the player is
        // released and the screen closes. With playNow 0, the code advances to entry 1.
        if(count==playNow+1){
            mp.release();
            finish();
        }else{
            // mp is the same player as the field. Resetting returns it to idle before
            // mediaPlayer() gives it the next source.
            mp.reset();
            playNow++;
            HashMap<String, String> listplay = playlist.get(playNow);
            thumb = listplay.get("thumb");
            if (thumb != null&&!thumb.isEmpty()) {
                new getThumb().execute();
            }else{
                setUI(getBitmapLogo());
            }
            String filename=listplay.get("filename");
            videoSource=listplay.get("filepath");
            trackName.setText(filename);
            actionBar.setTitle(filename);
            // The surface still exists, so preparation of the next entry starts straight away
            // instead of waiting for surfaceCreated.
            mediaPlayer();
        }
        }else{
            finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // msg stays null for any other combination, and then the screen stays open. Returning true
        // tells MediaPlayer the error was handled, so onCompletion is not also called for it.
        String msg = null;
        // Each known code gets its own message string: 200, 100 and 1 are what codes, the others
        // extra codes. The activity only closes through playerError for these codes.
        if(extra ==MediaPlayer.MEDIA_ERROR_IO){
            msg = res.getString(R.string.media_error_io );
        }else if(extra ==MediaPlayer.MEDIA_ERROR_MALFORMED){
            msg = res.getString(R.string.media_error_malformed );
        }else if(what ==MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK){
            msg = res.getString(R.string.media_error_not_valid_for_progressive_playback );
        }else if(what ==MediaPlayer.MEDIA_ERROR_SERVER_DIED){
            msg = res.getString(R.string.media_error_server_died );
        }else if(extra ==MediaPlayer.MEDIA_ERROR_TIMED_OUT){
            msg = res.getString(R.string.media_error_timed_out );
        }else if(extra ==MediaPlayer.MEDIA_ERROR_UNSUPPORTED){
            msg = res.getString(R.string.media_error_unsupported );
        }else if(what ==MediaPlayer.MEDIA_ERROR_UNKNOWN){
            msg = res.getString(R.string.media_error_unknown );
        }else if(extra ==MediaPlayer.MEDIA_ERROR_SYSTEM){
            msg = res.getString(R.string.media_error_2147483648);
        }
        if(msg!=null)
            playerError(msg);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the player on every way out, including back while paused or preparing.
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here. Every other key goes to the default handling and its
        // result is returned.
        boolean result = true;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (mediaPlayer.isPlaying()) {
                // stop() and release() only run while playing. Otherwise the activity finishes
                // and onDestroy releases the player.
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Same steps as the back-key branch of onKeyDown.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        finish();
    }

    public void playerError(String msg){
        // Uses the activity context. The toast stays visible after finish closes the screen.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The spinner shown during preparation is hidden and the surface is revealed.
        progressBar.setVisibility(View.GONE);
        vidSurface.setVisibility(View.VISIBLE);
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        ViewGroup.LayoutParams videoLayout =vidSurface.getLayoutParams();
        videoLayout.width = screenWidth;
        // Height keeps the video's aspect ratio at full screen width. For example, a 1280x720
        // video on a 1080-pixel screen gives 720/1280*1080 = 607.5, truncated to 607. For a stream
        // with no video, both sizes are 0, 0f/0f is NaN, and the cast gives 0.
        videoLayout.height= (int) (((float)videoHeight/(float)videoWidth)* (float)screenWidth);
        vidSurface.setLayoutParams(videoLayout);
        // Binding only now means the controller's calls to getDuration and getCurrentPosition
        // reach a prepared player.
        controller.setMediaPlayer(this);
        controller.setAnchorView(vidSurface);
        controller.setEnabled(true);
        mediaPlayer.start();
        Handler handler = new Handler();
        // Posted to the main thread's queue, so the controller is shown on a later turn rather
        // than inside this callback.
        handler.post(new Runnable() {
            public void run() {
                controller.show();
            }
        });
    }

    /**
     * The Bitmap parameters are unused. The URL comes from the outer thumb field as it is when
     * doInBackground runs.
     */
    class getThumb extends AsyncTask<Bitmap, Void, Bitmap> {
        /**
         * Stays null on any failure, which onPostExecute turns into the logo fallback.
         */
        Bitmap bitmap=null;
        @Override
        protected Bitmap doInBackground(Bitmap... arg0) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(thumb);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // For error statuses, getInputStream throws IOException, which is caught below, so
                // the task returns null instead of decoding an error body.
                int status=connection.getResponseCode();
                InputStream input = connection.getInputStream();
                if (status == HttpURLConnection.HTTP_OK) {
                    if (input != null) {
                        // decodeStream returns null for data it cannot decode, which is handled
                        // the same way as a failed download.
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. Falling back to the logo means setUI always receives a
            // bitmap.
            if (result != null) {
                setUI(result);
            } else {
                setUI(getBitmapLogo());
            }
        }
    }

    public void setUI(Bitmap result) {
        // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is its strongest blur.
        Bitmap blurred = blurImage(result, 25f);
        backgroundImage.setImageBitmap(blurred);
        // Fades the blurred image from fully opaque to half opacity over one second. setFillAfter
        // keeps it at 0.5 afterwards.
        AlphaAnimation animation1 = new AlphaAnimation((float) 1.0, (float) 0.5);
        animation1.setDuration(1000);
        animation1.setFillAfter(true);
        backgroundImage.startAnimation(animation1);
        // Palette runs off the main thread and delivers onGenerated back on it, so the bar colours
        // change a moment after the background.
        Palette.from(result).generate(
                new Palette.PaletteAsyncListener() {
                    public void onGenerated(Palette palette) {
                        // Black is used when the image yields no muted swatch.
                        int mutedColor = palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black));
                        // Keeps the colour but scales its alpha to 90 percent. For example, an
                        // opaque 255 becomes round(229.5) = 230.
                        int alphaColor = Color.argb(Math.round(Color.alpha(mutedColor) * 0.9F), Color.red(mutedColor), Color.green(mutedColor), Color.blue(mutedColor));
                        ColorDrawable colorDrawable = new ColorDrawable(mutedColor);
                        actionBar.setBackgroundDrawable(colorDrawable);
                        // Status and navigation bar colours can only be set from API 21 on. Older
                        // devices get just the action bar tint.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(alphaColor);
                            getWindow().setNavigationBarColor(alphaColor);
                        }
                    }
                }
        );
    }

    private Bitmap blurImage(Bitmap input,float radius) {
        // The output bitmap has the input's size in ARGB_8888, four bytes per pixel, to match the
        // U8_4 element of the blur script.
        Bitmap outBitmap = Bitmap.createBitmap(input.getWidth(),input.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(MoviePlayer.this);
        Allocation inAlloc = Allocation.createFromBitmap(rs, input);
        Allocation outAlloc = Allocation.createFromBitmap(rs, outBitmap );
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        theIntrinsic.setInput(inAlloc);
        theIntrinsic.setRadius(radius);
        theIntrinsic.forEach(outAlloc);
        // The blur result lives in the allocation until copyTo writes it into outBitmap.
        outAlloc.copyTo(outBitmap);
        // A RenderScript context is created for each blur and destroyed here once its result is
        // copied out.
        rs.destroy();
        return outBitmap;
    }
}
