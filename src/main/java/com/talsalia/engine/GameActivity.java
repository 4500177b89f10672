/*
 * Serves as the base Android activity for a game. It sets up a full-screen window and builds the
 * main surface view, then serves assets to game code: images cut from a sprite atlas, bitmap
 * fonts, SoundPool effects, and one MediaPlayer for music. It also downloads and stores a list of
 * other games with a tiled image, runs interstitial and rewarded ads through a small status
 * machine, and wraps Google Play Games sign-in and leaderboards. onCreate builds the resource
 * maps, onStart and onStop start and stop a sound thread, and onPause and onResume pause music and
 * retry a silent sign-in. Subclasses call one of the create…View methods to build the view before
 * using the view-related methods.
 */
package com.talsalia.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.talsalia.leprechaun.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so each concrete game subclass must supply viewCreated and choose a layout through
 * createFixedView, createPortraitView or createLandscapeView. The activity listens to its own
 * MediaPlayer for prepare and completion events.
 */
public abstract class GameActivity extends Activity
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String LOG_TAG = "ENGINE";
    /**
     * Stays null until createView runs; onBackPressed and getTimePlayed check for that, while
     * terminate and the screen methods assume it is set.
     */
    private MainSurfaceView mMainSurfaceView = null;
    /**
     * Shared bitmap behind every Image cut from assets.png; null when that asset is missing or
     * cannot be decoded.
     */
    private Bitmap mAtlasBitmap = null;
    /**
     * Atlas frames keyed by their JSON filename; created in onCreate, so getImage must not be
     * called earlier.
     */
    private HashMap<String,Image> mImages;
    /**
     * Created on the first getBitmapFont call and holds only fonts whose .txt file parsed fully.
     */
    private HashMap<String,BitmapFont> mFonts;
    /**
     * One pool with at most 8 simultaneous streams on the music stream, created in onCreate and
     * released in onDestroy; mSounds maps asset names to the ids it returned.
     */
    private SoundPool mSoundPool;
    private HashMap<String,SoundEffect> mSounds;
    /**
     * Replaced on every onStart and terminated on every onStop; playSound hands work to whichever
     * instance is current.
     */
    private SFXThread mSFXThread;
    /**
     * The single music player; null when nothing is loaded, after stopMusic, after a failed open,
     * or after a non-looping track completes.
     */
    private MediaPlayer mMusicPlayer;
    private boolean mLoopMusic;
    /**
     * Squared volume stored by playMusic and applied in onPrepared once the player is ready.
     */
    private float mMusicVolume = 1.0f;

    private InterstitialAd mInterstitialAd;
    /**
     * Holds one of the AD_ constants: NOTHING becomes LOADING in loadInterstitialAd, READY on
     * load, SHOWING in showInterstitialAd, and NOTHING again on close or load failure.
     */
    private int mInterstitialAdStatus;
    private static final int AD_NOTHING = 0;
    private static final int AD_LOADING = 1;
    private static final int AD_READY   = 2;
    private static final int AD_SHOWING = 3;
    /**
     * Set only inside the UI-thread runnable posted by initAds, so it can still be false right
     * after initAds returns on another thread.
     */
    private boolean mAdsInitialized;

    private RewardedVideoAd mRewardedAd;
    private int mRewardedAdStatus;
    /**
     * Screen to notify when the current rewarded ad closes; cleared once it has been notified.
     */
    private Screen mRewardedAdListener;
    /**
     * Reset to false when a rewarded ad is shown and set by onRewarded; it decides between
     * completed and dismissed when the ad closes.
     */
    private boolean mRewardedAdReward;

    /**
     * Aspect modes that createView passes on to setAspectMode.
     */
    public static final int ASPECT_FIXED           = 0;
    public static final int ASPECT_RELATIVE_WIDTH  = 1;
    public static final int ASPECT_RELATIVE_HEIGHT = 2;

    /**
     * SharedPreferences file holding og_time, og_seen and og_ver for the other-games list.
     */
    private static final String PREFERENCES_NAME = "EnginePreferences";

    /**
     * Filled by loadOtherGames; stays null until a stored list and its image file both open, which
     * getOtherGamesCount reports as 0.
     */
    OtherGame mOtherGames[];
    /**
     * Plain holder for one entry of the other-games list: name, description and link come from
     * games.json, and the image is a tile cut from games.png.
     */
    private class OtherGame {
        public void setName(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setURL(String url) {
            mURL = url;
        }

        public String getURL() {
            return mURL;
        }

        public void setImage(Image image) {
            mImage = image;
        }

        public Image getImage() {
            return mImage;
        }

        private String mName;
        private String mDescription;
        private String mURL;
        private Image  mImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before any content view is set, which createView does
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Created here rather than in onStart so sounds cached by getSoundEffect survive stop and
        // start; only onDestroy releases it.
        mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

        // Both maps must exist before any getImage or getSoundEffect call; mFonts is instead made
        // lazily.
        mSounds = new HashMap<>();
        mImages = new HashMap<>();

        // GPG
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        // Runs last so the image map above already exists when the atlas frames are stored.
        loadDefaultResources();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh sound thread for each start, since onStop terminates the previous one; it shares
        // the pool created in onCreate.
        mSFXThread = new SFXThread(mSoundPool);
        mSFXThread.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mSFXThread.terminate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Music is stopped before the pool is released; neither may be used after this.
        stopMusic();
        mSoundPool.release();
    }

    /**
     * Builds the game view from a layout that must contain a MainSurfaceView under surfaceViewId.
     * setContentView has to come first so findViewById can find it, the view then receives the
     * aspect settings and this activity, the static setGameActivity calls let Screen and Tilemap
     * reach this activity, and the saved play time is loaded last, once the view exists.
     */
    protected void createView(
            final int activityId,
            final int surfaceViewId,
            final int viewWidth,
            final int viewHeight,
            final int aspectMode,
            final int minSize,
            final int maxSize,
            final int divider
    ) {
        Log.d(LOG_TAG, "createView (user info)");

        // Load activity and get view
        setContentView(activityId);
        mMainSurfaceView = findViewById(surfaceViewId);
        // All six sizing values are passed through unchanged; their meaning lies in setAspectMode.
        mMainSurfaceView.setAspectMode(viewWidth, viewHeight, aspectMode, minSize, maxSize, divider);
        mMainSurfaceView.setKeepScreenOn(true);
        mMainSurfaceView.setMainActivity(this);

        // Hides the system bars right away; onResume repeats this because the system can show them
        // again.
        hideUI();

        // Tell the game activity to all classes needing it
        Screen.setGameActivity(this);
        Tilemap.setGameActivity(this);

        // Load saved time played value
        mMainSurfaceView.loadTimePlayed();
    }

    /**
     * Fixed mode passes zero for minSize, maxSize and divider.
     */
    protected void createFixedView(
            final int activityId,
            final int surfaceViewId,
            final int viewWidth, final int viewHeight)
    {
        createView(activityId, surfaceViewId,
                viewWidth, viewHeight,
                ASPECT_FIXED, 0, 0, 0);
    }

    protected void createPortraitView(
            final int activityId, final int surfaceViewId,
            final int viewWidth, final int viewHeight,
            final int maxSize, final int divider)
    {
        // Portrait keeps the order of width and height and uses viewHeight as the minimum.
        createView(activityId, surfaceViewId,
                viewWidth, viewHeight,
                ASPECT_RELATIVE_HEIGHT, viewHeight, maxSize, divider);
    }

    /**
     * Example: createLandscapeView(layout, view, 320, 480, 960, 2) calls createView with width
     * 480, height 320, minimum 320, maximum 960 and divider 2.
     */
    protected void createLandscapeView(
            final int activityId, final int surfaceViewId,
            final int viewWidth, final int viewHeight,
            final int maxSize, final int divider)
    {
        // Landscape swaps the arguments, passing viewHeight as the width and viewWidth as the
        // height, and uses viewHeight as the minimum.
        createView(activityId, surfaceViewId,
                viewHeight, viewWidth,
                ASPECT_RELATIVE_WIDTH, viewHeight, maxSize, divider);
    }

    /**
     * Each concrete game subclass must implement this hook.
     */
    public abstract void viewCreated();

    /**
     * super is not called, so the back key never finishes the activity here; before createView the
     * press is ignored, and afterwards the view handles it.
     */
    @Override
    public void onBackPressed() {
        if (mMainSurfaceView != null) {
            mMainSurfaceView.onBackPressed();
        }
    }

    /**
     * Pauses with fromActivity true so that onResume restarts only music this pause stopped, not
     * music the game paused on its own.
     */
    @Override
    protected void onPause() {
        super.onPause();

        pauseMusic(true);
    }

    /**
     * Each resume hides the system bars again, retries a silent sign-in unless one is already
     * pending, and resumes music paused by onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        hideUI();

        silentSignInToGPG();

        resumeMusic(true);
    }

    /**
     * Stops the view first, then finishAffinity finishes this activity and any below it in the
     * same task; createView must already have run.
     */
    void terminate() {
        mMainSurfaceView.terminate();
        finishAffinity();
    }

    void hideUI() {
        // Immersive full screen: the navigation and status bars stay hidden until swiped in.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Reads the sprite atlas: assets.png holds the pixels and assets.json holds a frames array
     * whose entries carry a filename and an x, y, w, h rectangle. Each frame becomes an Image over
     * the shared atlas bitmap, stored under its filename. Without a decodable atlas the JSON is
     * never read and mImages stays empty. A read or JSON error stops the loop but keeps the frames
     * stored before it.
     */
    private void loadDefaultResources() {
        AssetManager assetManager = getAssets();
        try {
            InputStream is = assetManager.open("assets.png");
            mAtlasBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException ex) {
            // decodeStream can also return null without throwing; the null check below covers both
            // cases.
            mAtlasBitmap = null;
        }
        if (mAtlasBitmap != null) {
            try {
                InputStream is = assetManager.open("assets.json");
                // The buffer size of 8 counts chars; the whole file is read into one string before
                // parsing.
                BufferedReader r = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8), 8
                );

                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }
                is.close();

                JSONObject spriteMap = new JSONObject(total.toString());
                JSONArray frameArray = spriteMap.getJSONArray("frames");

                for (int sprite = 0; sprite < frameArray.length(); sprite++) {
                    JSONObject frame = frameArray.getJSONObject(sprite);

                    String filename = frame.getString("filename");
                    JSONObject rect = frame.getJSONObject("frame");

                    int x = rect.getInt("x");
                    int y = rect.getInt("y");
                    int width = rect.getInt("w");
                    int height = rect.getInt("h");

                    // Example: a frame with filename hero.png and frame x 32, y 0, w 16, h 24
                    // becomes a 16x24 Image at (32, 0), found later by getImage("hero.png").
                    mImages.put(filename, new Image(mAtlasBitmap, filename, x, y, width, height));
                }
            } catch (JSONException | IOException ex) {
            }
        }
    }

    // Returns the image associated with given name if already loaded
    // If not already loaded, attempts to load it using the given name
    // If not already loaded but exists inside assets/, loads it here
    public Image getImage(String assetName) {
        // Atlas frames win: a name listed in assets.json is served from the atlas even if a
        // separate file with that name exists.
        Image image = mImages.get(assetName);
        if (image != null) {
            return image;
        }
        AssetManager assetManager = getAssets();
        Bitmap bitmap = null;
        try {
            InputStream is = assetManager.open(assetName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException ex) {
        }
        // Images decoded from a standalone file are not stored in mImages, so each call decodes
        // the asset again and returns a new Image covering the whole bitmap.
        if (bitmap != null) {
            return new Image(bitmap, assetName, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            // A missing or undecodable asset gives null rather than an exception.
            return null;
        }
    }

    // Returns a bitmap font associated with given asset name
    // Tries to find associated xxx.png and xxx.txt under assets/
    public BitmapFont getBitmapFont(String assetName) {
        if (mFonts == null) {
            mFonts = new HashMap<>();
        }
        BitmapFont bf = mFonts.get(assetName);
        if (bf != null) {
            return bf;
        }

        // For the name font this looks up font.png through getImage, so the texture may be an
        // atlas frame or a file, then reads the metrics from font.txt.
        Image image = getImage(assetName + ".png");
        if (image == null) {
            return null;
        }
        AssetManager assetManager = getAssets();
        int[][] widths = null;
        int fontHeight = 0;
        try {
            InputStream is = assetManager.open(assetName + ".txt");
            // Scanner splits on whitespace, so the ints may be spread over any number of lines.
            Scanner sc = new Scanner(is);

            boolean eof = false;
            // The font file must hold 224 rows of three ints followed by one font-height int, 673
            // ints in total. Any shortfall makes the whole font null. Nothing is cached in that
            // case, so the next call tries again.
            widths = new int[224][3];
            // Each row takes three ints; a shortfall sets eof and leaves both loops.
            for (int i = 0; i < 224; i++) {
                for (int j = 0; j < 3; j++) {
                    if (sc.hasNextInt()) {
                        widths[i][j] = sc.nextInt();
                    } else {
                        eof = true;
                        break;
                    }
                }
                if (eof) {
                    break;
                }
            }
            // The font height is the int right after the 224 rows; once eof is set the font stays
            // null whatever is read here.
            if (sc.hasNextInt()) {
                fontHeight = sc.nextInt();
            } else {
                eof = true;
            }

            sc.close();
            is.close();

            if (eof) {
                widths = null;
            }
        } catch(IOException ex) {
            widths = null;
        }
        if (widths == null) {
            return null;
        }
        // Only a fully parsed font is cached, keyed by the base name without extension.
        bf = new BitmapFont(image, widths, fontHeight);
        mFonts.put(assetName, bf);
        return bf;
    }
    
    /**
     * Returns the cached effect or loads the asset into the pool. openFd needs the asset stored
     * uncompressed in the APK; otherwise it throws and null is returned. SoundPool.load returns
     * its id before decoding finishes, so the sample may not be ready if played at once.
     */
    public SoundEffect getSoundEffect(String assetName) {
        if (mSounds.containsKey(assetName)) {
            return mSounds.get(assetName);
        } else {
            try {
                AssetFileDescriptor afd = getAssets().openFd(assetName);
                int soundId = mSoundPool.load(afd, 1);
                afd.close();
                SoundEffect soundEffect = new SoundEffect(soundId);
                // Only successful loads are cached, so a missing asset is tried again on each
                // call.
                mSounds.put(assetName, soundEffect);
                return soundEffect;
            } catch (IOException ex) {
                return null;
            }
        }
    }

    /**
     * Same loading as getSoundEffect, but reports only whether the asset is now cached, which
     * suits loading sounds ahead of play.
     */
    public boolean cacheSound(String assetName) {
        if (mSounds.containsKey(assetName)) {
            return true;
        }
        try {
            AssetFileDescriptor afd = getAssets().openFd(assetName);
            int soundId = mSoundPool.load(afd, 1);
            afd.close();
            SoundEffect soundEffect = new SoundEffect(soundId);
            mSounds.put(assetName, soundEffect);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Builds left and right gains from a pan clamped to -1..1 and scaled to -0.25..0.25 around a
     * base of 0.75, then multiplies by the call volume and the effect's own volume. Example: pan 2
     * clamps to 1 and becomes 0.25, so l is 0.5 and r is 1.0; with volume 0.8 and an effect volume
     * of 1 the thread gets 0.4 and 0.8. Pan 0 gives 0.75 on both sides.
     */
    void playSound(SoundEffect fx, float volume, float pan) {
        if (fx == null) {
            return;
        }
        pan = Math.max(Math.min(pan, 1), -1) * 0.25f;
        final float l = 0.75f - pan;
        final float r = 0.75f + pan;
        final float lm = l * volume * fx.getVolume();
        final float rm = r * volume * fx.getVolume();
        // Playback happens on the sound thread started in onStart.
        mSFXThread.playSound(fx, lm, rm);
    }

    /**
     * Only one track plays at a time: the old player is detached from onCompletion, stopped and
     * released before a new one is built.
     */
    void playMusic(String assetName, boolean loop, float volume) {
        if (mMusicPlayer != null) {
            mMusicPlayer.setOnCompletionListener(null);
            mMusicPlayer.stop();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }

        mMusicPlayer = new MediaPlayer();
        mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // openFd gives an offset and length inside the APK, so the player reads only this
            // asset's bytes.
            AssetFileDescriptor afd = getAssets().openFd(assetName);
            mMusicPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            mLoopMusic = loop;

            // Use a quadratic scale for the music volume
            float linearVolume = Math.min(volume, 1.0f);
            // Example: volume 0.5 gives 0.25 and 2.0 is capped to 1.0; only the upper end is
            // capped, so -0.5 also gives 0.25.
            mMusicVolume = linearVolume * linearVolume;

            mMusicPlayer.setOnPreparedListener(this);
            // A looping track never completes, so only one-shot tracks get the completion
            // listener.
            if (!mLoopMusic)
                mMusicPlayer.setOnCompletionListener(this);
            // Playback starts in onPrepared, not here; an open failure releases the player and
            // leaves no music.
            mMusicPlayer.prepareAsync();
        } catch (IOException ex) {
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    /**
     * Starts the current player with the stored looping and volume settings; a prepared player
     * that is no longer the current one is released instead.
     */
    public void onPrepared(MediaPlayer mp) {
        if (mp == mMusicPlayer) {
            mMusicPlayer.setLooping(mLoopMusic);
            mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
            mMusicPlayer.start();
        } else {
            mp.release();
        }
    }

    /**
     * A finished one-shot track is released and the field cleared, so later pause and resume calls
     * find no player.
     */
    public void onCompletion(MediaPlayer mp) {
        if (mp == mMusicPlayer) {
            mMusicPlayer.stop();
            mMusicPlayer.release();
            mMusicPlayer = null;
        } else {
            mp.stop();
            mp.release();
        }
    }

    /**
     * The completion listener is removed before stopping so onCompletion does not run for this
     * player.
     */
    void stopMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.setOnCompletionListener(null);
            mMusicPlayer.stop();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    /**
     * mMusicPaused blocks a second pause or resume, mActivityPausedMusic records whether onPause
     * did the pausing, and the position is kept for seekTo on resume.
     */
    private boolean mMusicPaused;
    private boolean mActivityPausedMusic;
    private int mMusicPlayerPausePosition;

    /**
     * Example: if the game paused music itself with false and the activity then pauses, this call
     * does nothing because music is already paused, so mActivityPausedMusic stays false and
     * onResume leaves the music paused.
     */
    void pauseMusic(boolean fromActivity) {
        if (mMusicPlayer != null && !mMusicPaused) {
            mMusicPaused = true;
            mActivityPausedMusic = fromActivity;

            mMusicPlayer.pause();
            mMusicPlayerPausePosition = mMusicPlayer.getCurrentPosition();
        }
    }

    /**
     * A resume from the activity acts only when the activity caused the pause; a resume from game
     * code restarts music whatever caused the pause.
     */
    void resumeMusic(boolean fromActivity) {
        if (mMusicPlayer != null && mMusicPaused) {
            if (fromActivity) {
                if (!mActivityPausedMusic)
                    return;
                mActivityPausedMusic = false;
            }
            mMusicPaused = false;

            // Seeks to the position captured in pauseMusic before restarting.
            mMusicPlayer.seekTo(mMusicPlayerPausePosition);
            mMusicPlayer.start();
        }
    }

    /**
     * Returns 0 until createView has attached the view.
     */
    public int getTimePlayed() {
        if (mMainSurfaceView != null) {
            return mMainSurfaceView.getTimePlayed();
        } else {
            return 0;
        }
    }

    /**
     * Starts true and turns false only after a newer list and its image are stored, or when the
     * saved og_seen flag says so.
     */
    boolean mDidSeeOtherGames = true;
    // The version of the list being downloaded, stored as og_ver once its image is in place too.
    int mNewGamesVersion;

    /**
     * Downloads the list at most once every `days` days, counting whole UTC days since the epoch
     * from the millisecond clock. Example: with days 3 and og_time 100, a call on day 102 loads
     * the stored list and a call on day 103 downloads. og_time is saved before the download
     * starts, so a failed download is not tried again until the period has passed once more. With
     * days 0 each call on or after the saved day downloads.
     */
    public void updateOtherGames(String dlURL, int days) {
        long nowMillis = System.currentTimeMillis();
        long today = nowMillis / 86400000;

        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
        long savedDay = sp.getLong("og_time", 0);
        if (today - savedDay >= days) {
            Log.e(LOG_TAG, "downloading other games");
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("og_time", today);
            editor.commit();
            // Arguments are the task name, the URL and the cache file name; the result comes back
            // through downloadSuccess or downloadFailure on the UI thread.
            new DownloadTask().execute("games", dlURL, "games.json");
        } else {
            Log.e(LOG_TAG, "loading old other games");
            // The saved seen flag is read only on this branch; on the download path
            // processNewGamesImage sets it.
            mDidSeeOtherGames = sp.getBoolean("og_seen", true);
            loadOtherGames();
        }
    }

    public boolean didSeeOtherGames() {
        return mDidSeeOtherGames;
    }

    /**
     * Persists the flag so a later updateOtherGames that skips the download reads it back.
     */
    public void setDidSeeOtherGames(boolean didSee) {
        mDidSeeOtherGames = didSee;
        SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE).edit();
        editor.putBoolean("og_seen", mDidSeeOtherGames);
        editor.commit();
    }

    /**
     * Failures change no state, and any stored list stays in place.
     */
    void downloadFailure(String dlName) {
        if (dlName.equals("games")) {
            // failed to download json file
        } else if (dlName.equals("image")) {
            // failed to download png file
        }
    }

    /**
     * Dispatches on the task name: the JSON download leads to the image download, and the image
     * download leads to storing both files.
     */
    void downloadSuccess(String dlName) {
        if (dlName.equals("games")) {
            processNewGamesFile();
        } else if (dlName.equals("image")) {
            processNewGamesImage();
        }
    }

    /**
     * Reads games.json from the cache dir and continues only when its version is higher than
     * og_ver; otherwise it loads the stored list. It checks that every game has name, dscr and
     * link and that image has cols and rows, keeps the version, then downloads the image url into
     * the cache. Any JSON problem drops the new list without loading anything.
     */
    void processNewGamesFile() {
        try {
            FileInputStream fis = new FileInputStream(getCacheDir() + "/games.json");
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(fis, StandardCharsets.UTF_8), 8);

            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            fis.close();

            int version;
            JSONObject gamesJsonObject;
            JSONArray gamesJsonArray;
            JSONObject imageJsonObject;

            try {
                gamesJsonObject = new JSONObject(total.toString());
                version = gamesJsonObject.getInt("version");
                SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
                int oldVersion = sp.getInt("og_ver", 0);
                // og_ver defaults to 0, so the first list needs version 1 or higher. Example: with
                // 4 stored, a downloaded 4 keeps the old list and a downloaded 5 goes on.
                if (version <= oldVersion) {
                    Log.e(LOG_TAG, "version not changed");
                    loadOtherGames();
                    return;
                }
                gamesJsonArray = gamesJsonObject.getJSONArray("games");
                for (int i = 0; i < gamesJsonArray.length(); i++) {
                    JSONObject gameJsonObject = gamesJsonArray.getJSONObject(i);
                    if (!gameJsonObject.has("name") || !gameJsonObject.has("dscr") || !gameJsonObject.has("link")) {
                        throw new JSONException("Missing object");
                    }
                }
                imageJsonObject = gamesJsonObject.getJSONObject("image");
                if (!imageJsonObject.has("cols") || !imageJsonObject.has("rows")) {
                    throw new JSONException("Missing object");
                }

                final String imageUrl = imageJsonObject.getString("url");
                // The version is written to preferences only once the image arrives, in
                // processNewGamesImage, so a failed image download leaves og_ver unchanged.
                mNewGamesVersion = version;
                new DownloadTask().execute("image", imageUrl, "games.png");
            } catch (JSONException jsonException) {
                return;
            }
        } catch (IOException ioException) {
        }
    }

    /**
     * Decodes the downloaded image only to check that it is a valid bitmap, then frees it. Only
     * after that check are both files copied from the cache dir to the files dir, og_seen set
     * false and og_ver set to the new version, so the stored JSON and PNG are replaced together.
     */
    void processNewGamesImage() {
        Bitmap gamesImage = null;
        try {
            FileInputStream fis = new FileInputStream(getCacheDir() + "/games.png");
            gamesImage = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException ioException) {
        }
        if (gamesImage != null) {
            Log.e(LOG_TAG, "other games successfully downloaded");
            // The bitmap was needed only for the check; loadOtherGames decodes the stored copy
            // again.
            gamesImage.recycle();
            copyFile(getCacheDir() + "/games.json", getFilesDir() + "/games.json");
            copyFile(getCacheDir() + "/games.png", getFilesDir() + "/games.png");

            mDidSeeOtherGames = false;
            SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE).edit();
            editor.putBoolean("og_seen", mDidSeeOtherGames);
            editor.putInt("og_ver", mNewGamesVersion);
            editor.commit();
            loadOtherGames();
        }
    }

    /**
     * Rebuilds mOtherGames from games.json and games.png in the files dir, giving each game one
     * tile of the image in row-major order. A read or JSON error leaves mOtherGames as it was.
     */
    void loadOtherGames() {
        JSONObject gamesJsonObject;
        JSONArray gamesJsonArray;
        JSONObject imageJsonObject;
        OtherGame[] games = null;
        int cols = 0, rows = 0;
        boolean ok = false;
        try {
            ok = true;

            FileInputStream fis = new FileInputStream(getFilesDir() + "/games.json");
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"), 8);

            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            fis.close();

            gamesJsonObject = new JSONObject(total.toString());
            // The version is read only so that its absence counts as a JSON error.
            gamesJsonObject.getInt("version");
            gamesJsonArray = gamesJsonObject.getJSONArray("games");
            games = new OtherGame[gamesJsonArray.length()];
            for (int i = 0; i < games.length; i++) {
                JSONObject gameJsonObject = gamesJsonArray.getJSONObject(i);
                games[i] = new OtherGame();
                games[i].setName(gameJsonObject.getString("name"));
                games[i].setDescription(gameJsonObject.getString("dscr"));
                games[i].setURL(gameJsonObject.getString("link"));
            }
            imageJsonObject = gamesJsonObject.getJSONObject("image");
            cols = imageJsonObject.getInt("cols");
            rows = imageJsonObject.getInt("rows");
        } catch (JSONException jsonException) {
            ok = false;
        } catch (IOException ioException) {
            ok = false;
        }
        if (ok) {
            Bitmap gamesImage = null;
            try {
                FileInputStream fis = new FileInputStream(getFilesDir() + "/games.png");
                gamesImage = BitmapFactory.decodeStream(fis);
                fis.close();
                // The list is replaced as soon as the image file opens; tiles are attached only if
                // the file also decodes.
                mOtherGames = games;
            } catch (IOException ioException) {
            }
            if (gamesImage != null) {
                for (int i = 0; i < mOtherGames.length; i++) {
                    // Example: cols 4, rows 2 and a 512x256 image give 128x128 tiles, and game 5
                    // falls in column 1, row 1, at (128, 128). All tiles share the one decoded
                    // bitmap.
                    int col = i % cols;
                    int row = i / cols;
                    int tileWidth = gamesImage.getWidth() / cols;
                    int tileHeight = gamesImage.getHeight() / rows;
                    mOtherGames[i].setImage(new Image(gamesImage, "games.png",
                            col * tileWidth, row * tileHeight, tileWidth, tileHeight));
                }
            }
        }
    }

    /**
     * Runs one HTTP download off the UI thread. Its parameters are a name, a URL and a file name
     * under the cache dir, and any exception marks failure. onPostExecute runs on the UI thread
     * and reports the result by name.
     */
    private class DownloadTask extends AsyncTask<String, String, String> {
        String mName;
        boolean mSuccess;

        protected String doInBackground(String... sa)
        {
            mName = sa[0];
            mSuccess = true;
            try {
                URL url = new URL(sa[1]);
                URLConnection connection = url.openConnection();
                // The body itself is read through url.openStream below and copied in 1024-byte
                // chunks.
                connection.connect();

                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // The target file in the cache dir is overwritten on each download.
                OutputStream output = new FileOutputStream(getCacheDir() + "/" + sa[2]);

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception ex) {
                mSuccess = false;
            }
            return null;
        }

        protected void onPostExecute(String result)
        {
            if (mSuccess) {
                downloadSuccess(mName);
            } else {
                downloadFailure(mName);
            }
        }
    }

    /**
     * Copies src to dst in 1024-byte chunks; the nested finally blocks close the output and then
     * the input even when a write fails. Errors are swallowed, so callers cannot tell whether the
     * copy happened.
     */
    void copyFile(String src, String dst) {
        try {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException ioException) {
        }
    }

    public int getOtherGamesCount() {
        return mOtherGames == null ? 0 : mOtherGames.length;
    }

    /**
     * Each accessor checks the index against the list and returns an empty string or null when the
     * list is absent or the index is out of range, so callers may pass any int.
     */
    public String getOtherGameName(int index) {
        return mOtherGames != null && index >= 0 && index < mOtherGames.length ? mOtherGames[index].getName() : "";
    }

    public String getOtherGameDescription(int index) {
        return mOtherGames != null && index >= 0 && index < mOtherGames.length ? mOtherGames[index].getDescription() : "";
    }

    public String getOtherGameLink(int index) {
        return mOtherGames != null && index >= 0 && index < mOtherGames.length ? mOtherGames[index].getURL() : "";
    }

    public Image getOtherGameImage(int index) {
        return mOtherGames != null && index >= 0 && index < mOtherGames.length ? mOtherGames[index].getImage() : null;
    }

    public OtherGame getOtherGame(int index) {
        return mOtherGames != null && index >= 0 && index < mOtherGames.length ? mOtherGames[index] : null;
    }

    public MainSurfaceView getSurfaceView() {
        return mMainSurfaceView;
    }

    /**
     * These forward to the view and need createView to have run first.
     */
    public void setScreen(Screen nextScreen) {
        mMainSurfaceView.setScreen(nextScreen);
    }

    public void setDialog(Screen dialog) {
        mMainSurfaceView.setDialog(dialog);
    }

    public void close(Screen sender, int result) {
        mMainSurfaceView.close(sender, result);
    }

    public void close(Screen sender) {
        mMainSurfaceView.close(sender);
    }

    /**
     * Initializes the Mobile Ads SDK once, on the UI thread, with the app id from resources. Until
     * the posted runnable runs, load calls are refused with a warning.
     */
    public void initAds() {
        if (mAdsInitialized) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(GameActivity.this, getString(R.string.admob_app_id));
                mAdsInitialized = true;
            }
        });
    }

    public boolean interstitialAdReady() {
        return mInterstitialAdStatus == AD_READY;
    }

    public boolean interstitialAdShowing() {
        return mInterstitialAdStatus == AD_SHOWING;
    }

    public void loadInterstitialAd() {
        if (!mAdsInitialized) {
            Log.w(LOG_TAG, "loadInterstitialAd called before initAds");
            return;
        }
        // Only the idle state may start a load, so a call while loading, ready or showing is
        // ignored.
        if (mInterstitialAdStatus != AD_NOTHING) {
            Log.w(LOG_TAG, "loadInterstitialAd called with bad ad status");
            return;
        }

        // The ad object and its listener are made once and reused for every later load.
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_ad_id));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(LOG_TAG, "onAdLoaded");
                    mInterstitialAdStatus = AD_READY;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(LOG_TAG, "onAdFailedToLoad: " + errorCode);
                    mInterstitialAdStatus = AD_NOTHING;
                }

                @Override
                public void onAdOpened() {
                    Log.d(LOG_TAG, "onAdOpened");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d(LOG_TAG, "onAdLeftApplication");
                }

                @Override
                public void onAdClosed() {
                    Log.d(LOG_TAG, "onAdClosed");
                    mInterstitialAdStatus = AD_NOTHING;
                }
            });
        }

        // The status is set before posting so a repeat call in the meantime is refused.
        mInterstitialAdStatus = AD_LOADING;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public void showInterstitialAd() {
        if (!mAdsInitialized || mInterstitialAdStatus != AD_READY) {
            Log.w(LOG_TAG, "showInterstitialAd called without any loaded ad");
            return;
        }

        // SHOWING is set at once; if the ad is no longer loaded when the runnable runs, the status
        // falls back to NOTHING.
        mInterstitialAdStatus = AD_SHOWING;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    mInterstitialAdStatus = AD_NOTHING;
                }
            }
        });
    }

    /**
     * Rewarded ads follow the same status steps as interstitials; the shared instance and its
     * listener are made on the UI thread the first time a load is posted.
     */
    public void loadRewardedAd() {
        if (!mAdsInitialized) {
            Log.w(LOG_TAG, "loadRewardedAd called before initAds");
            return;
        }
        if (mRewardedAdStatus != AD_NOTHING) {
            Log.w(LOG_TAG, "loadRewardedAd called with bad ad status");
            return;
        }

        mRewardedAdStatus = AD_LOADING;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRewardedAd == null) {
                    mRewardedAd = MobileAds.getRewardedVideoAdInstance(GameActivity.this);
                    mRewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                        @Override
                        public void onRewardedVideoAdLoaded() {
                            Log.d(LOG_TAG, "onRewardedVideoAdLoaded");
                            mRewardedAdStatus = AD_READY;
                        }

                        @Override
                        public void onRewardedVideoAdOpened() {
                            Log.d(LOG_TAG, "onRewardedVideoAdOpened");
                        }

                        @Override
                        public void onRewardedVideoStarted() {
                        }

                        // On close the listener hears completed if onRewarded fired since the ad
                        // was shown, otherwise dismissed, and is then cleared so it is told only
                        // once.
                        @Override
                        public void onRewardedVideoAdClosed() {
                            mRewardedAdStatus = AD_NOTHING;
                            if (mRewardedAdListener != null) {
                                Log.d(LOG_TAG, "onRewardedVideoAdClosed with listener");
                                if (mRewardedAdReward) {
                                    mRewardedAdListener.rewardedAdCompleted();
                                } else {
                                    mRewardedAdListener.rewardedAdDismissed();
                                }
                                mRewardedAdListener = null;
                            } else {
                                Log.d(LOG_TAG, "onRewardedVideoAdClosed without listener");
                            }
                        }

                        @Override
                        public void onRewarded(RewardItem rewardItem) {
                            Log.d(LOG_TAG, "onRewarded");
                            mRewardedAdReward = true;
                        }

                        @Override
                        public void onRewardedVideoAdLeftApplication() {
                        }

                        @Override
                        public void onRewardedVideoAdFailedToLoad(int errorCode) {
                            Log.d(LOG_TAG, "onRewardedVideoAdFailedToLoad " + errorCode);
                            mRewardedAdStatus = AD_NOTHING;
                        }

                        @Override
                        public void onRewardedVideoCompleted() {
                        }
                    });
                }
                mRewardedAd.loadAd(getString(R.string.admob_rewarded_ad_id),
                        new AdRequest.Builder().build());
            }
        });
    }

    public boolean rewardedAdLoading() {
        return mRewardedAdStatus == AD_LOADING;
    }

    public boolean rewardedAdReady() {
        return mRewardedAdStatus == AD_READY;
    }

    /**
     * When no ad is ready the listener is told dismissed at once, on the calling thread. Otherwise
     * the listener is kept until the ad closes and the reward flag is reset for this showing.
     */
    public void showRewardedAd(Screen listener) {
        if (mRewardedAdStatus != AD_READY) {
            if (listener != null) {
                listener.rewardedAdDismissed();
            }
            return;
        }

        mRewardedAdListener = listener;
        mRewardedAdStatus = AD_SHOWING;
        mRewardedAdReward = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the ad stopped being loaded before this ran, the listener is told dismissed
                // here instead.
                if (mRewardedAd.isLoaded()) {
                    mRewardedAd.show();
                } else {
                    mRewardedAdStatus = AD_NOTHING;
                    if (mRewardedAdListener != null) {
                        mRewardedAdListener.rewardedAdDismissed();
                    }
                    mRewardedAdListener = null;
                }
            }
        });
    }

    public boolean rewardedAdShowing() {
        return mRewardedAdStatus == AD_SHOWING;
    }

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int GPG_SIGN_IN_CODE = 9001;
    private static final int GPG_SHOW_LEADERBOARD_CODE = 9002;

    /**
     * True while a sign-in or sign-out is in flight; it blocks new ones as well as score and
     * leaderboard calls, and only onGPGConnected and onGPGDisconnected clear it.
     */
    private boolean mGoogleSignInPending = false;
    private GoogleSignInClient mGoogleSignInClient = null;
    private GoogleSignInAccount mGoogleSignedInAccount = null;

    /**
     * Handles the result of the interactive sign-in started by signInToGPG. A failure clears the
     * account and shows the exception message, or a fixed text when it has none. The leaderboard
     * result is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == GPG_SIGN_IN_CODE) {
            Log.d(LOG_TAG, "onActivityResult GPG_SIGN_IN_CODE");
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onGPGConnected(account);
            } catch (ApiException apiException) {
                String message = apiException.getMessage();
                if (message == null || message.isEmpty()) {
                    message = "Could not sign in, please try again later!";
                }
                onGPGDisconnected();
                new AlertDialog.Builder(GameActivity.this).setMessage(message)
                    .setNeutralButton(android.R.string.ok, null).show();
            }
        } else if (requestCode == GPG_SHOW_LEADERBOARD_CODE) {
            Log.d(LOG_TAG, "onActivityResult GPG_SHOW_LEADERBOARD_CODE");
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public boolean isConnectedToGPG() {
        return mGoogleSignedInAccount != null;
    }

    private void onGPGConnected(GoogleSignInAccount account) {
        mGoogleSignInPending = false;
        mGoogleSignedInAccount = account;
    }

    private void onGPGDisconnected() {
        mGoogleSignInPending = false;
        mGoogleSignedInAccount = null;
    }

    void silentSignInToGPG() {
        if (mGoogleSignInPending) {
            return;
        }
        mGoogleSignInPending = true;

        // Completion stores or clears the account and clears the pending flag; any failure, such
        // as having no earlier sign-in, counts as disconnected.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
            new OnCompleteListener<GoogleSignInAccount>()
        {@Override
        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
            if (task.isSuccessful()) {
                onGPGConnected(task.getResult());
            } else {
                onGPGDisconnected();
            }
        }});
    }

    /**
     * Starts the interactive flow; the pending flag stays set until onActivityResult reports back.
     */
    public void signInToGPG() {
        if (mGoogleSignInPending) {
            return;
        }
        mGoogleSignInPending = true;

        Intent intent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(intent, GPG_SIGN_IN_CODE);
    }

    /**
     * The account is cleared once the sign-out task completes, whatever its outcome.
     */
    public void signOutFromGPG() {
        if (mGoogleSignInPending) {
            return;
        }
        mGoogleSignInPending = true;

        mGoogleSignInClient.signOut().addOnCompleteListener(this,
            new OnCompleteListener<Void>()
        {@Override
        public void onComplete(@NonNull Task<Void> task) {
            onGPGDisconnected();
        }});
    }

    /**
     * Quietly skips when not signed in or while a sign-in change is pending; the leaderboard id
     * comes from resources.
     */
    public void submitGPGScore(int score) {
        if (mGoogleSignedInAccount == null || mGoogleSignInPending) {
            return;
        }

        Games.getLeaderboardsClient(this, mGoogleSignedInAccount)
            .submitScore(getString(R.string.leaderboard_leaderboard), score);
    }

    /**
     * The leaderboard screen opens only if fetching its intent succeeds; its result returns under
     * GPG_SHOW_LEADERBOARD_CODE.
     */
    public void showGPGLeaderboard() {
        if (mGoogleSignedInAccount == null || mGoogleSignInPending) {
            return;
        }

        Games.getLeaderboardsClient(this, mGoogleSignedInAccount)
            .getLeaderboardIntent(getString(R.string.leaderboard_leaderboard))
            .addOnSuccessListener(new OnSuccessListener<Intent>()
        {@Override
        public void onSuccess(Intent intent) {
            startActivityForResult(intent, GPG_SHOW_LEADERBOARD_CODE);
        }});
    }

    /**
     * Opens the system chooser with a plain-text send intent that carries the subject and message.
     */
    public void shareMessage(String subject, String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }
}
