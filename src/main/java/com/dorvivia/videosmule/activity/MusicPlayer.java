/*
 * Plays one streamed track or a saved playlist in a full-screen player whose colours follow the
 * track's artwork. onCreate reads the "audiourl" extra: the value "playlist" loads rows from
 * DownloadDB and plays their file paths in order, while any other value is streamed directly and
 * labelled from the thumb, name and info extras. Two seconds after setup, mediaPlayer() sets the
 * source and prepares asynchronously, and onPrepared then starts playback through syncronized,
 * which also starts a once-a-second progress loop on the shared handler. Artwork is fetched by
 * getThumb and handed to setUI, which blurs it for the background, crops it round and tints the
 * controls from its palette. onCompletion advances the playlist or closes the screen, and a player
 * error shows a toast and finishes.
 */
package com.dorvivia.videosmule.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicPlayer extends AppCompatActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private Resources res;
    private Context context;
    private MediaPlayer mediaPlayer;
    private FloatingActionButton playPause;
    private SeekBar seekBarProgress;
    private TextView trackName, performInfo, currentDuration, finalDuration;
    private ImageView backgroundImage, trackImage;
    /**
     * thumb is the artwork URL that getThumb reads when it runs; audiourl is the intent extra,
     * either a stream address or the literal "playlist"; audio is the current playlist row's file
     * path and is used only when isPlaylist is set.
     */
    private String thumb, audiourl, audio;
    private GlobalFunction globalfunction;
    private ProgressBar progressBar;
    /**
     * prepared is set only by onPrepared and cleared when the playlist moves to its next row, so a
     * tap toggles playback only while it is true; isPlaylist chooses audio over audiourl as the
     * data source.
     */
    private boolean prepared, isPlaylist;
    /**
     * Shared by the delayed start, the progress loop and the cleanup in onError and onDestroy,
     * which drop all of its pending callbacks at once.
     */
    private Handler handler = new Handler();
    /**
     * mediaFileLengthInMilliseconds is refreshed on every toggle and divides the position in the
     * progress loop; count is the playlist size and playNow the zero-based index of the row
     * playing, so the last row is playing when count == playNow+1.
     */
    private int mediaFileLengthInMilliseconds, count, playNow;
    private ActionBar actionBar;
    private ArrayList<HashMap<String, String>> playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);

        res = getResources();
        context = this;
        globalfunction = new GlobalFunction();
        actionBar = getSupportActionBar();

        DownloadDB downloadDB = new DownloadDB(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        seekBarProgress = (SeekBar) findViewById(R.id.seekBar);
        // Both the played progress and the buffered secondary progress are fed as percentages of
        // the track.
        seekBarProgress.setMax(99);

        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        trackImage = (ImageView) findViewById(R.id.trackImage);

        // The logo is shown in the round frame until setUI replaces it with the real artwork.
        trackImage.setImageBitmap(circleCroop(getBitmapLogo()));

        playPause = (FloatingActionButton) findViewById(R.id.playPauseButton);
        trackName = (TextView) findViewById(R.id.trackName);
        performInfo = (TextView) findViewById(R.id.performInfo);

        currentDuration = (TextView) findViewById(R.id.currentDuration);
        currentDuration.setText("00:00");
        finalDuration = (TextView) findViewById(R.id.finalDuration);
        finalDuration.setText("00:00");
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayer();
            }
        });

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        GoogleLib googleLib = Main.googleLib;
        if (googleLib != null){
            if (adView != null){
                googleLib.googleadmob(adView);
            }
            googleLib.analistycs();
        }

        Intent in = getIntent();
        if (in != null) {
            prepared = false;
            audiourl = in.getStringExtra("audiourl");

            if (audiourl != null && !audiourl.isEmpty()){

                // "playlist" is a marker, not an address: it switches to the downloaded playlist
                // and starts at row 0.
                if ("playlist".equals(audiourl)){
                    playlist = downloadDB.getPlayListAudio();
                    if (playlist != null){
                        count = playlist.size();
                        if (count > 0){
                            isPlaylist = true;

                            HashMap<String, String> listplay = playlist.get(0);
                            thumb = listplay.get("thumb");
                            // A missing or empty thumb skips the network and styles the screen
                            // from the logo at once.
                            if (thumb != null && !thumb.isEmpty()){
                                new getThumb().execute();
                            }else {
                                setUI(getBitmapLogo());
                            }

                            String filename = listplay.get("filename");
                            audio = listplay.get("filepath");
                            trackName.setText(filename);
                            actionBar.setTitle(filename);

                            playNow = 0;
                            // Playback is started two seconds later on the main thread; onDestroy
                            // clears the handler, so this cannot fire after the player is
                            // released.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mediaPlayer();
                                }
                            }, 2000);

                        }else {
                            playerError(res.getString(R.string.general_error));
                        }
                    }else {
                        playerError(res.getString(R.string.general_error));
                    }

                }else {
                    thumb = in.getStringExtra("thumb");
                    String name = in.getStringExtra("name");
                    String info = in.getStringExtra("info");

                    // Only null is checked here, so an empty thumb still starts getThumb, whose
                    // URL parse then fails and lands on the logo in onPostExecute.
                    if (thumb != null) {
                        new getThumb().execute();
                    } else {
                        setUI(getBitmapLogo());
                    }
                    trackName.setText(name);

                    if (info != null) {
                        performInfo.setText(info);
                    }

                    if (actionBar != null){
                        actionBar.setTitle(name);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mediaPlayer();
                        }
                    }, 2000);
                }

            }else {
                // A missing or empty extra ends the screen with the general error toast.
                playerError(res.getString(R.string.general_error));
            }
        }
    }

    /**
     * The first call sets the source and prepares asynchronously. Once a source is set,
     * setDataSource throws IllegalStateException, which is swallowed. Later calls therefore only
     * toggle through syncronized, and only after onPrepared has set prepared. A source that
     * cannot be opened is reported and closes the screen.
     */
    public void mediaPlayer() {
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (isPlaylist){
                mediaPlayer.setDataSource(audio);
            }else {
                mediaPlayer.setDataSource(audiourl);
            }
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
        } catch (IOException e) {
            playerError(res.getString(R.string.media_error_io));
        }

        // A tap while preparation is still running reaches here with prepared false and does
        // nothing, so the spinner stays until onPrepared.
        if (prepared){
            syncronized();
        }
    }

    /**
     * Reads the duration on every toggle and writes it to the total label, then flips between
     * start and pause and swaps the button icon to match. Example: a duration of 215000 ms gives
     * 215 seconds for the label. The progress loop is restarted after each toggle; after a pause
     * isPlaying is false, so that call stops at once.
     */
    public void syncronized(){
        mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
        int totalTime = mediaFileLengthInMilliseconds/1000;

        finalDuration.setText(globalfunction.ConvertSecondToHHMMString(totalTime));

        if(!mediaPlayer.isPlaying()){
            mediaPlayer.start();
            playPause.setImageResource(R.drawable.ic_action_pause_over_video_light);
        }else {
            mediaPlayer.pause();
            playPause.setImageResource(R.drawable.ic_action_play_over_video_light);
        }
        primarySeekBarProgressUpdater();
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Hides the spinner, marks the player ready so later taps toggle it, and starts playback
        // straight away.
        progressBar.setVisibility(View.GONE);
        prepared = true;
        syncronized();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // percent tells how much of the stream is buffered and is shown behind the played
        // progress.
        seekBarProgress.setSecondaryProgress(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (isPlaylist){
            // Closes the screen after the last row, e.g. count 3 with playNow 2.
            if (count == playNow+1){
                finish();
            }else {
                // Reset returns the player to its idle state, the only state in which
                // mediaPlayer() can set a new source for the next row.
                mediaPlayer.reset();
                // Cleared so the next mediaPlayer() call prepares the new source instead of
                // toggling the reset player.
                prepared = false;

                progressBar.setVisibility(View.VISIBLE);
                currentDuration.setText("00:00");
                finalDuration.setText("00:00");

                // The next row's artwork, title and file path are loaded before the same
                // two-second delayed start used in onCreate.
                playNow = playNow+1;
                HashMap<String, String> listplay = playlist.get(playNow);
                thumb = listplay.get("thumb");
                if (thumb != null && !thumb.isEmpty()){
                    new getThumb().execute();
                }else {
                    setUI(getBitmapLogo());
                }

                String filename = listplay.get("filename");
                audio = listplay.get("filepath");
                trackName.setText(filename);
                actionBar.setTitle(filename);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer();
                    }
                }, 2000);

            }
        }else {
            // A single track closes the screen as soon as it ends.
            finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message is chosen from extra, the detail code, except for the what codes
        // NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, SERVER_DIED and UNKNOWN.
        String msg;
        if (extra == MediaPlayer.MEDIA_ERROR_IO){
            msg = res.getString(R.string.media_error_io);
        }else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED){
            msg = res.getString(R.string.media_error_malformed);
        }else if(what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK){
            msg = res.getString(R.string.media_error_not_valid_for_progressive_playback);
        }else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED){
            msg = res.getString(R.string.media_error_server_died);
        }else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT){
            msg = res.getString(R.string.media_error_timed_out);
        }else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED){
            msg = res.getString(R.string.media_error_unsupported);
        }else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
            msg = res.getString(R.string.media_error_unknown);
        }else if (extra == MediaPlayer.MEDIA_ERROR_SYSTEM){
            msg = res.getString(R.string.media_error_2147483648);
        }else {
            msg = res.getString(R.string.general_error);
        }
        if (msg == null){
            msg = res.getString(R.string.general_error);
        }
        // The player is released here, so it cannot be used again on this screen, and the progress
        // loop must not ask it again.
        handler.removeCallbacksAndMessages(null);
        mp.release();
        playerError(msg);
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Shows the message as a long toast and closes the activity; onDestroy then clears the handler
     * and releases the player.
     */
    public void playerError(String msg){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Reschedules itself every second only while the player is playing, so a pause or completion
     * ends the loop at its next tick. Example: position 90000 of 180000 ms passes 90 seconds to
     * the label and sets progress (int)(90000/180000f*100) = 50.
     */
    private void primarySeekBarProgressUpdater() {
        if (mediaPlayer.isPlaying()){
            int intCurrentPosition = mediaPlayer.getCurrentPosition();
            int currentSecond = intCurrentPosition/1000;

            currentDuration.setText(globalfunction.ConvertSecondToHHMMString(currentSecond));
            seekBarProgress.setProgress((int)(((float)intCurrentPosition/mediaFileLengthInMilliseconds)*100)); // This math construction give a percentage of "mediaplayer song played"
            Runnable nextUpdate = new Runnable() {
                public void run() {
                    primarySeekBarProgressUpdater();
                }
            };
            handler.postDelayed(nextUpdate, 1000);
        }
    }

    /**
     * Downloads the thumb URL off the main thread and decodes it. A bad URL, an IO failure or a
     * body that does not decode leaves bitmap null, and onPostExecute then falls back to the logo,
     * so each fetch ends in exactly one setUI call.
     */
    class getThumb extends AsyncTask<Bitmap, Void, Bitmap> {
        Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(thumb);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                int status = connection.getResponseCode();
                InputStream in = connection.getInputStream();
                // For 4xx and 5xx replies getInputStream throws, so those end in the IOException
                // catch before this check is reached.
                if (status == HttpURLConnection.HTTP_OK && in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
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
        protected void onPostExecute(Bitmap backgroundBitmap) {
            if (backgroundBitmap != null){
                setUI(backgroundBitmap);
            }else {
                setUI(getBitmapLogo());
            }
        }
    }

    /**
     * Decodes the logo resource anew on every call, giving each caller its own bitmap.
     */
    public Bitmap getBitmapLogo(){
        return BitmapFactory.decodeResource(res, R.drawable.ic_logo);
    }
    
    /**
     * Styles the whole screen from one bitmap: a blurred copy becomes the background, a round crop
     * becomes the track image, and the palette's muted colour, black when none is found, tints the
     * action bar, seek bar, button and, from Lollipop on, the system bars. The palette runs
     * asynchronously, so the colours arrive after the images.
     */
    public void setUI(Bitmap bitmap){
        Bitmap backgroundBitmap = blurImage(bitmap, 25.0f);
        backgroundImage.setImageBitmap(backgroundBitmap);

        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.5F);
        alpha.setDuration(1000);
        // Keeps the background at half opacity once the one-second fade ends instead of snapping
        // back to full.
        alpha.setFillAfter(true);

        backgroundImage.startAnimation(alpha);

        trackImage.setImageBitmap(circleCroop(bitmap));

        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            public void onGenerated(Palette palette) {
                int color = palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black));
                boolean isDark = isColorDark(color);
                // A light muted colour switches the labels to the platform text appearances; a
                // dark one keeps the layout's styles, and nothing switches them back for a later
                // dark track.
                if (!isDark){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        trackName.setTextAppearance(android.R.style.TextAppearance_Large);
                        performInfo.setTextAppearance(android.R.style.TextAppearance_Small);
                        currentDuration.setTextAppearance(android.R.style.TextAppearance_Small);
                        finalDuration.setTextAppearance(android.R.style.TextAppearance_Small);
                    }else {
                        trackName.setTextAppearance(context, android.R.style.TextAppearance_Large);
                        performInfo.setTextAppearance(context, android.R.style.TextAppearance_Small);
                        currentDuration.setTextAppearance(context, android.R.style.TextAppearance_Small);
                        finalDuration.setTextAppearance(context, android.R.style.TextAppearance_Small);
                    }

                }

                // Keeps the colour and scales its alpha by 0.9, e.g. an opaque 255 becomes 230
                // (229.5 rounded), for the status and navigation bars.
                int alphaColor = Color.argb(Math.round(Color.alpha(color) * 0.9F), Color.red(color), Color.green(color), Color.blue(color));

                actionBar.setBackgroundDrawable(new ColorDrawable(color));
                seekBarProgress.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                playPause.setBackgroundTintList(ColorStateList.valueOf(color));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(alphaColor);
                    getWindow().setNavigationBarColor(alphaColor);
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret;
        // The back key stops and resets the player before finishing, so the sound ends at once
        // rather than when onDestroy runs; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            mediaPlayer.stop();
            mediaPlayer.reset();
            finish();
            ret = true;
        }else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed () {
        // Same stop, reset and finish as the back key in onKeyDown.
        mediaPlayer.stop();
        mediaPlayer.reset();
        finish();
    }

    @Override
    protected void onDestroy() {
        // A start still pending from the two-second delay or a progress tick must not reach the
        // player once it is released.
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        super.onDestroy();
    }


    /**
     * Blurs with RenderScript's intrinsic Gaussian blur into a new ARGB_8888 bitmap of the same
     * size; setUI passes 25, the largest radius the intrinsic accepts. A RenderScript context is
     * created and destroyed on each call.
     */
    private Bitmap blurImage(Bitmap src, float radius) {
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript renderScript = RenderScript.create(this);

        Allocation blurInput = Allocation.createFromBitmap(renderScript, src);
        Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setInput(blurInput);
        blur.setRadius(radius);
        blur.forEach(blurOutput);

        blurOutput.copyTo(bitmap);
        renderScript.destroy();

        return bitmap;
    }

    /**
     * Draws an opaque circle, then the bitmap with SRC_IN, so only pixels inside the circle keep
     * their colour. Example: a 200x200 bitmap gives a circle of radius 100 at (100,100), and the
     * corners outside it stay transparent.
     */
    public Bitmap circleCroop(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Weights the channels by the usual luma factors and counts darkness of 0.5 or more as dark.
     * Example: grey (128,128,128) has luma 128, darkness 1 - 128/255, about 0.498, so it is light.
     */
    public boolean isColorDark(int color){
        double darkness = 1-(0.299* Color.red(color) + 0.587* Color.green(color) + 0.114* Color.blue(color))/255;
        return !(darkness < 0.5);
    }

}
