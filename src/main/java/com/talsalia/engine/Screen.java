package com.talsalia.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.LinkedList;
import java.util.Random;

/**
 * A screen that can be set as the current screen of the game.
 * This class is abstract and must be extended.
 * Other classes in the framework send events to the current screen.
 */
public abstract class Screen {

    // Default preferences name
    private static final String PREFERENCES_NAME = "MyGame";

    // Main activity
    private static GameActivity sActivity;

    // Screen dimensions
    private static int sWidth;
    private static int sHeight;

    // Sound settings
    private static boolean sSoundEnabled = true;
    private static boolean sMusicEnabled = true;

    // Random object
    private static Random sRandom = new Random();


    // Set the main activity
    static void setGameActivity(GameActivity activity) {
        sActivity = activity;
    }

    // Set the screen dimensions
    static void setSize(int width, int height) {
        sWidth = width;
        sHeight = height;
    }

    /**
     * Return the width of the screen.
     * @return The width of the screen.
     */
    public static int getWidth() {
        return sWidth;
    }

    /**
     * Return the height of the screen.
     * @return The height of the screen.
     */
    public static int getHeight() {
        return sHeight;
    }

    /**
     * Return the image associated with the resource id.
     * @param id The identifier of the resource to find associated values.
     * @return The associated values that make the loaded image, or null if not found.
     */
    public static Image getImage(String id) {
        if (sActivity != null) {
            return sActivity.getImage(id);
        } else {
            return null;
        }
    }

    /**
     * Return the image associated with the resource id, and set its number of columns and rows.
     * @param id The identifier of the resource to find associated values.
     * @param cols The number of columns in the animated image.
     * @param rows The number of rows in the animated image.
     * @return The associated values that make the loaded image, or null if not found.
     */
    public static Image getImage(String id, int cols, int rows) {
        if (sActivity != null) {
            Image image = sActivity.getImage(id);
            if (image != null) {
                image.setCols(cols);
                image.setRows(rows);
            }
            return image;
        } else {
            return null;
        }
    }

    /**
     * Return the bitmap font associated with the resource id and that can be used to display some text on the screen.
     * @param id The identifier of the resource to find associated values.
     * @return The associated values that make the loaded bitmap font, or null if not found.
     */
    public static BitmapFont getBitmapFont(String id) {
        if (sActivity != null) {
            return sActivity.getBitmapFont(id);
        } else {
            return null;
        }
    }

    /**
     * Return the sound associated with the resource id.
     * The sound can be played with the Screen.playSound() methods.
     * @param id The identifier of the resource to find associated values.
     * @return The associated values that make the loaded sound, or null if not found.
     */
    public static SoundEffect getSoundEffect(String id) {
        if (sActivity != null) {
            return sActivity.getSoundEffect(id);
        } else {
            return null;
        }
    }

    /**
     * Return the sound associated with the resource id, and set its volume.
     * The sound can be played with the Screen.playSound() methods.
     * @param id The identifier of the resource to find associated values.
     * @param volume Value between 0.0 and 1.0, which is the volume of the sound.
     * @return The associated values that make the loaded sound, or null if not found.
     */
    public static SoundEffect getSoundEffect(String id, float volume) {
        SoundEffect effect = getSoundEffect(id);
        if (effect != null) {
            effect.setVolume(volume);
        }
        return effect;
    }

    /**
     * Play the sound associated with the given sound.
     * @param sound The sound to play.
     * @param volume Value between 0.0 and 1.0, which is the volume of the sound (loudness).
     * @param pan Value between -1.0 and +1.0, which is the pan of the sound (right or left balance.)
     */
    public static void playSound(SoundEffect sound, float volume, float pan) {
        if (sSoundEnabled && sActivity != null) {
            // Only the upper bound is enforced here. Negative values pass through, and the two-
            // and one-argument overloads below do not clamp at all.
            volume = Math.min(volume, 1.0f);  // Volume must not be larger than one
            sActivity.playSound(sound, volume, pan);
        }
    }

    /**
     * Play the sound associated with the given sound.
     * @param sound The sound to play.
     * @param volume Value between 0.0 and 1.0, which is the volume of the sound (loudness).
     */
    public static void playSound(SoundEffect sound, float volume) {
        if (sSoundEnabled && sActivity != null) {
            sActivity.playSound(sound, volume, 0.0f);
        }
    }

    /**
     * Play the sound associated with the given sound.
     * @param sound The sound to play.
     */
    public static void playSound(SoundEffect sound) {
        if (sSoundEnabled && sActivity != null) {
            sActivity.playSound(sound, 1.0f, 0.0f);
        }
    }

    /**
     * Play the sound associated with the given sound and set pan according to the x position.
     * If x is at the center of the screen, the pan is zero; at the left edge it is -1 and at the
     * right edge it is +1.
     * @param sound The sound to play.
     * @param x The horizontal screen position that determines the pan.
     */
    public static void playSoundAtX(SoundEffect sound, int x) {
        if (sSoundEnabled && sActivity != null) {
            // The pan is the pointer's offset from mid-screen divided by half the width. For
            // example, with a width of 800 the center is 400, so x = 200 gives -0.5 and x = 800
            // gives +1.0. Nothing clamps the result, so x outside the screen gives a pan beyond
            // -1..+1. This assumes setSize has already stored a nonzero width.
            float center = sWidth * 0.5f;
            float pan = (x - center) / center;
            sActivity.playSound(sound, 1.0f, pan);
        }
    }

    /**
     * Play the sound associated with the given sound and set pan according to the x position.
     * If x is at the center of the screen, the pan is zero; at the left edge it is -1 and at the
     * right edge it is +1.
     * @param sound The sound to play.
     * @param x The horizontal screen position that determines the pan.
     * @param volume Value between 0.0 and 1.0, which is the volume of the sound (loudness).
     */
    public static void playSoundAtX(SoundEffect sound, int x, float volume) {
        if (sSoundEnabled && sActivity != null) {
            // Same pan formula as playSoundAtX(sound, x). Only the volume differs, and it is
            // passed through without the clamp used in playSound(sound, volume, pan).
            float center = sWidth * 0.5f;
            float pan = (x - center) / center;
            sActivity.playSound(sound, volume, pan);
        }
    }

    /**
     * Enable or disable sound effects.
     * @param enabled true if sound effects should be enabled.
     */
    public static void setSoundEnabled(boolean enabled) {
        sSoundEnabled = enabled;
    }

    /**
     * Play the given music as the background music.
     * @param sound The name of the music to play.
     * @param repeat If the music should be played continuously or only once.
     */
    public static void playMusic(String sound, boolean repeat) {
        if (sMusicEnabled && sActivity != null) {
            sActivity.playMusic(sound, repeat, 1.0f);
        }
    }

    /**
     * Play the given music as the background music.
     * @param sound The name of the music to play.
     * @param repeat If the music should be played continuously or only once.
     * @param volume Value between 0.0 and 1.0, which is the volume of the background music (loudness).
     */
    public static void playMusic(String sound, boolean repeat, float volume) {
        if (sMusicEnabled && sActivity != null) {
            sActivity.playMusic(sound, repeat, volume);
        }
    }

    /**
     * Stop the background music.
     */
    public static void stopMusic() {
        if (sActivity != null) {
            sActivity.stopMusic();
        }
    }

    /**
     * Pause the background music.
     */
    public static void pauseMusic() {
        if (sActivity != null) {
            sActivity.pauseMusic(false);
        }
    }

    /**
     * Resume the previously paused background music.
     */
    public static void resumeMusic() {
        if (sActivity != null) {
            sActivity.resumeMusic(false);
        }
    }

    /**
     * Enable or disable background music.
     * @param enabled true if background music should be enabled.
     */
    public static void setMusicEnabled(boolean enabled) {
        // Disabling also stops any music that is playing now. Enabling does not restart it, so a
        // later playMusic call is needed.
        sMusicEnabled = enabled;
        if (! sMusicEnabled) {
            sActivity.stopMusic();
        }
    }

    /**
     * Terminate the application.
     */
    public static void terminate() {
        sActivity.terminate();
    }

    /**
     * Open an URL in a web browser.
     * @param url The URL to open.
     */
    public static void openURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        sActivity.startActivity(intent);
    }

    /**
     * Share a message from your app to other apps.
     * @param subject The subject to send.
     * @param text The text to send.
     */
    public static void shareMessage(String subject, String text) {
        sActivity.shareMessage(subject, text);
    }

    /**
     * Save an integer to disk.
     * @param id The name of the value to save.
     * @param value The value to save on disk.
     */
    public static void saveInteger(String id, int value) {
        // Every save and load method uses the same preferences file, so all ids share one key
        // space whatever the value type. Reading a key with a different getter than the one that
        // stored it makes SharedPreferences throw ClassCastException. apply() updates the
        // in-memory copy at once and writes to disk in the background.
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(id, value);
        editor.apply();
    }

    /**
     * Save an integer if it is larger than the current saved value with the same name.
     * @param id The name of the value to save.
     * @param value The value to save on disk.
     * @return true if a new maximum is achieved.
     */
    public static boolean saveMaxInteger(String id, int value) {
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key counts as 0, so a first value of 0 or below is never stored and returns
        // false. Equal values also return false; only a strictly larger value is written.
        int oldValue = preferences.getInt(id, 0);
        if (oldValue < value) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(id, value);
            editor.apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Load a saved integer from disk.
     * @param id The name of the value to load.
     * @param defaultValue The default value of the value to find, which is used if it is not found.
     * @return The value if found, or the default value if not found.
     */
    public static int loadInteger(String id, int defaultValue) {
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(id, defaultValue);
    }

    /**
     * Load a saved integer from disk.
     * @param id The name of the value to load.
     * @return The value if found, or zero if not found.
     */
    public static int loadInteger(String id) {
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(id, 0);
    }

    /**
     * Save a boolean to disk.
     * @param id The name of the value to save.
     * @param value The value to save on disk.
     */
    public static void saveBoolean(String id, boolean value) {
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(id, value);
        editor.apply();
    }

    /**
     * Load a saved boolean from disk.
     * @param id The name of the value to load.
     * @param defaultValue The default value of the value to find, which is used if it is not found.
     * @return The value if found, or the default value if not found.
     */
    public static boolean loadBoolean(String id, boolean defaultValue) {
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(id, defaultValue);
    }

    /**
     * Load a saved boolean from disk.
     * @param id The name of the value to load.
     * @return The value if found, or false if not found.
     */
    public static boolean loadBoolean(String id) {
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(id, false);
    }

    /**
     * Save a string to disk.
     * @param id The name of the value to save.
     * @param value The value to save on disk.
     */
    public static void saveString(String id, String value) {
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id, value);
        editor.apply();
    }

    /**
     * Load a saved string from disk.
     * @param id The name of the value to load.
     * @param defaultValue The default value of the value to find, which is used if it is not found.
     * @return The value if found, or the default value if not found.
     */
    public static String loadString(String id, String defaultValue) {
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(id, defaultValue);
    }

    /**
     * Load a saved string from disk.
     * @param id The name of the value to load.
     * @return The value if found, or an empty string if not found.
     */
    public static String loadString(String id) {
        SharedPreferences preferences = sActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(id, "");
    }

    /**
     * Set the seed of the random number generator.
     * @param seed The seed of the random number generator.
     */
    public static void randomize(int seed) {
        // Reseeding with the same value replays the same sequence from randomInt, randomDouble and
        // randomBoolean.
        sRandom.setSeed(seed);
    }

    /**
     * Return a uniformly distributed random pseudorandom integer between 0 (inclusive) and {@code max} (exclusive).
     * @param max The max value of the random integer to generate.
     * @return A random integer between 0 (inclusive) and {@code max} (exclusive).
     */
    public static int randomInt(int max) {
        // Random.nextInt throws IllegalArgumentException when max is zero or negative.
        return sRandom.nextInt(max);
    }

    /**
     * Return a uniformly distributed random pseudorandom number between 0.0 (inclusive) and 1.0 (exclusive).
     * @return A random number between 0.0 (inclusive) and 1.0 (exclusive).
     */
    public static double randomDouble() {
        return sRandom.nextDouble();
    }

    /**
     * Return a uniformly distributed random pseudorandom boolean.
     * @return A random boolean.
     */
    public static boolean randomBoolean() {
        return sRandom.nextBoolean();
    }

    /**
     * Return the number of frames per second.
     * @return The number of frames per second.
     */
    public static int getFPS() {
        if (sActivity != null) {
            return sActivity.getSurfaceView().getFPS();
        } else {
            return 0;
        }
    }

    /**
     * Return the number of touches now. For example, a multitouch gesture has a touch count
     * larger than 1.
     * @return The number of touches now.
     */
    public static int getTouchCount() {
        if (sActivity != null) {
            return sActivity.getSurfaceView().getTouchCount();
        } else {
            return 0;
        }
    }

    /**
     * Initialize ads.
     */
    public static void initAds() {
        if (sActivity != null) {
            sActivity.initAds();
        }
    }

    /**
     * Load an interstitial ad.
     */
    public static void loadInterstitialAd() {
        if (sActivity != null) {
            sActivity.loadInterstitialAd();
        }
    }

    /**
     * Check if the interstitial ad is ready to be displayed.
     * @return true if the interstitial ad is ready to be displayed.
     */
    public static boolean interstitialAdReady() {
        if (sActivity != null) {
            return sActivity.interstitialAdReady();
        } else {
            return false;
        }
    }

    /**
     * Show the interstitial ad.
     */
    public static void showInterstitialAd() {
        if (sActivity != null) {
            sActivity.showInterstitialAd();
        }
    }

    /**
     * Check if the interstitial ad is showing.
     * @return true if the interstitial ad is showing.
     */
    public static boolean interstitialAdShowing() {
        if (sActivity != null) {
            return sActivity.interstitialAdShowing();
        } else {
            return false;
        }
    }

    /**
     * Load a rewarded ad.
     */
    public static void loadRewardedAd() {
        if (sActivity != null) {
            sActivity.loadRewardedAd();
        }
    }

    /**
     * Check if the rewarded ad is loading.
     * @return true if the rewarded ad is loading.
     */
    public static boolean rewardedAdLoading() {
        if (sActivity != null) {
            return sActivity.rewardedAdLoading();
        } else {
            return false;
        }
    }

    /**
     * Check if the rewarded ad is ready to be displayed.
     * @return true if the rewarded ad is ready to be displayed.
     */
    public static boolean rewardedAdReady() {
        if (sActivity != null) {
            return sActivity.rewardedAdReady();
        } else {
            return false;
        }
    }

    /**
     * Show the rewarded ad and call the respective functions on the given screen.
     * @param callbackScreen The screen that receives the functions rewardedAdCompleted() and rewardedAdDismissed().
     */
    public static void showRewardedAd(Screen callbackScreen) {
        if (sActivity != null) {
            sActivity.showRewardedAd(callbackScreen);
        }
    }

    /**
     * Tell if the player is signed in to Google Play Games.
     * @return true if the player is signed in to Google Play Games.
     */
    public static boolean isConnectedToGPG() {
        if (sActivity != null) {
            return sActivity.isConnectedToGPG();
        } else {
            return false;
        }
    }

    /**
     * Sign the player into Google Play Games.
     */
    public static void signInToGPG() {
        if (sActivity != null) {
            sActivity.signInToGPG();
        }
    }

    /**
     * Sign out the player from Google Play Games.
     */
    public static void signOutFromGPG() {
        if (sActivity != null) {
            sActivity.signOutFromGPG();
        }
    }

    /**
     * Submit a score to the Google Play Games leaderboard.
     * @param score The player score to submit.
     */
    public static void submitGPGScore(int score) {
        if (sActivity != null) {
            sActivity.submitGPGScore(score);
        }
    }

    /**
     * Show the Google Play Games leaderboard.
     */
    public static void showGPGLeaderboard() {
        if (sActivity != null) {
            sActivity.showGPGLeaderboard();
        }
    }

    /**
     * Per-screen flag with a public setter and getter. Nothing in this class reads it.
     */
    private boolean mShouldCountTime;
    public final void setShouldCountTime(boolean shouldCountTime) {
        mShouldCountTime = shouldCountTime;
    }
    public final boolean shouldCountTime() {
        return mShouldCountTime;
    }
    /**
     * Returns 0 when no activity is set.
     */
    public static int timePlayed() {
        if (sActivity != null) {
            return sActivity.getTimePlayed();
        } else {
            return 0;
        }
    }

    /**
     * Return the number of other games suggested.
     * @return The number of other games suggested, or zero if there is no activity.
     */
    public int getOtherGamesCount() {
        if (sActivity != null) {
            return sActivity.getOtherGamesCount();
        } else {
            return 0;
        }
    }

    /**
     * Return the name to display for one of the other games suggested.
     * @param index The index of the other game suggested to find the game name.
     * @return The game name, or an empty string if there is no activity.
     */
    public String getOtherGameName(int index) {
        if (sActivity != null) {
            return sActivity.getOtherGameName(index);
        } else {
            return "";
        }
    }

    /**
     * Return the game description for one of the other games suggested.
     * @param index The index of the other game suggested to find the game description.
     * @return The game description for the index, or an empty string if there is no activity.
     */
    public String getOtherGameDescription(int index) {
        if (sActivity != null) {
            return sActivity.getOtherGameDescription(index);
        } else {
            return "";
        }
    }

    /**
     * Return the game link for one of the other games suggested.
     * @param index The index of the other game suggested to find the game link.
     * @return The game link for the index, or an empty string if there is no activity.
     */
    public String getOtherGameLink(int index) {
        if (sActivity != null) {
            return sActivity.getOtherGameLink(index);
        } else {
            return "";
        }
    }

    /**
     * Return the image of one of the other games suggested.
     * @param index The index of the other game suggested to find its image.
     * @return The other game image, or null if there is no activity.
     */
    public Image getOtherGameImage(int index) {
        if (sActivity != null) {
            return sActivity.getOtherGameImage(index);
        } else {
            return null;
        }
    }

    /**
     * Tell if the user ever saw the other games suggested.
     * @return true if the user ever saw the other games suggested, or if there is no activity.
     */
    public boolean didSeeOtherGames() {
        // Without an activity this reports true, so the suggested games are treated as already
        // seen.
        if (sActivity != null) {
            return sActivity.didSeeOtherGames();
        } else {
            return true;
        }
    }

    /**
     * Set whether the user saw the other games suggested.
     */
    public void setDidSeeOtherGames(boolean didSeeOtherGames) {
        if (sActivity != null) {
            sActivity.setDidSeeOtherGames(didSeeOtherGames);
        }
    }

    // Buttons and zones
    private LinkedList<Button> mButtons = new LinkedList<>();
    /**
     * Zones keep their addition order. isZonePressed answers from the first zone with a matching
     * id.
     */
    private LinkedList<Zone> mZones = new LinkedList<>();

    private boolean mButtonsEnabled = true;
    /**
     * A pressed index of 0 means the button is held by no pointer, so pointer indices passed to
     * the touch methods must be nonzero. Disabling resets the index but leaves the press-visible
     * flag as it is.
     */
    public final void setButtonsEnabled(boolean enabled) {
        mButtonsEnabled = enabled;
        if (! mButtonsEnabled) {
            for (Button button : mButtons) {
                button.setPressedIndex(0);
            }
        }
    }
    public final boolean getButtonsEnabled() {
        return mButtonsEnabled;
    }
    public final void addButton(Button button) {
        mButtons.addLast(button);
    }
    /**
     * Returns the first button with this id, or null if there is none. Buttons later in the list
     * that share the id are never returned.
     */
    public final Button getButton(int id) {
        for (Button button : mButtons) {
            if (button.getId() == id) {
                return button;
            }
        }
        return null;
    }
    public final void drawButtons(Graphics graphics) {
        for (Button button : mButtons) {
            button.draw(graphics);
        }
    }

    private boolean mZonesEnabled = true;
    /**
     * Disabling releases every zone at once. The touchBegan and touchMoved handlers then skip
     * zones, but touchEnded still runs over them.
     */
    public final void setZonesEnabled(boolean enabled) {
        mZonesEnabled = enabled;
        if (! mZonesEnabled) {
            for (Zone zone : mZones) {
                zone.setPressedIndex(0);
            }
        }
    }
    public final void addZone(Zone zone) {
        mZones.addLast(zone);
    }

    /**
     * Update the screen. This method is implemented in the child class and is called by the game engine.
     */
    public abstract void update();

    /**
     * Update the screen while idle. This method does nothing by default.
     */
    public void updateIdle() {}

    /**
     * Draw the screen. By default this draws the buttons of the screen.
     * @param graphics The graphics object to draw on the screen.
     */
    public void draw(Graphics graphics) {
        drawButtons(graphics);
    }

    /**
     * Respond to a push of the screen.
     * By default, enabled zones under the pointer become pressed, and the first enabled button
     * under the pointer that is not already pressed becomes pressed and buttonPressed() is called.
     *
     * @param pointerX The X coordinate of the screen in the pixels of the device.
     * @param pointerY The Y coordinate of the screen in the pixels of the device.
     * @param pointerIndex The identification of the newly pushed pointer.
     * @return true if a button was pressed, false otherwise.
     */
    public boolean touchBegan(int pointerX, int pointerY, int pointerIndex) {
        // Every enabled zone under the pointer takes this pointer, so overlapping zones can all be
        // pressed by one touch. A zone already held by another pointer is taken over.
        if (mZonesEnabled) {
            for (Zone zone : mZones) {
                if (zone.isOver(pointerX, pointerY)) {
                    zone.setPressedIndex(pointerIndex);
                    zone.setPressedPosition(pointerX, pointerY);
                }
            }
        }
        // Zones are handled before buttons, so they are updated even when a button press makes
        // this method return early.
        if (mButtonsEnabled) {
            for (Button button : mButtons) {
                // Only a button no pointer holds can be pressed, so a second finger cannot
                // re-press a held button. The loop stops at the first match, so one touch presses
                // at most one button.
                if (button.getPressedIndex() == 0) {  // Button not already pressed
                    if (button.isOver(pointerX, pointerY)) {
                        button.setPressedIndex(pointerIndex);
                        button.setPressVisible(true);
                        buttonPressed(button.getId());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Respond to a move on the screen.
     * By default, zones follow the pointer, and the press of a button held by this pointer is
     * shown only while the pointer is over it.
     *
     * @param pointerX The X coordinate of the screen in the pixels of the device.
     * @param pointerY The Y coordinate of the screen in the pixels of the device.
     * @param pointerIndex The identification of the pointer that moved.
     * @return true if a button is held by this pointer, false otherwise.
     */
    public boolean touchMoved(int pointerX, int pointerY, int pointerIndex) {
        // A zone held by this pointer drops the press once the pointer leaves it. A zone the
        // pointer moves onto is claimed by it, even if another pointer held it.
        if (mZonesEnabled) {
            for (Zone zone : mZones) {
                if (zone.getPressedIndex() == pointerIndex) {
                    if (zone.isOver(pointerX, pointerY)) {
                        zone.setPressedPosition(pointerX, pointerY);
                    } else {
                        zone.setPressedIndex(0);
                    }
                } else {
                    if (zone.isOver(pointerX, pointerY)) {
                        zone.setPressedIndex(pointerIndex);
                        zone.setPressedPosition(pointerX, pointerY);
                    }
                }
            }
        }
        if (mButtonsEnabled) {
            for (Button button : mButtons) {
                // The button stays held by this pointer while it is dragged off. Only the visible
                // press follows the pointer, so sliding back onto the button before release still
                // counts.
                if (button.getPressedIndex() == pointerIndex) {
                    button.setPressVisible(button.isOver(pointerX, pointerY));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Respond to a pointer release on the screen.
     * By default, zones held by this pointer are released, and a button held by this pointer is
     * released, calling buttonDepressed() if the pointer is still over it.
     *
     * @param pointerX The X coordinate of the screen in the pixels of the device.
     * @param pointerY The Y coordinate of the screen in the pixels of the device.
     * @param pointerIndex The identification of the now released pointer.
     * @return true if a button was held by this pointer, false otherwise.
     */
    public boolean touchEnded(int pointerX, int pointerY, int pointerIndex) {
        // This runs regardless of the enabled flags, so presses taken before a disable are still
        // released.
        for (Zone zone : mZones) {
            if (zone.getPressedIndex() == pointerIndex) {
                zone.setPressedIndex(0);
            }
        }
        // buttonDepressed fires only if the pointer is still over the button on release, so
        // dragging off cancels the action. The press is cleared either way, and only the first
        // button held by this pointer is handled.
        for (Button button : mButtons) {
            if (button.getPressedIndex() == pointerIndex) {
                if (button.isOver(pointerX, pointerY)) {
                    buttonDepressed(button.getId());
                }
                button.setPressedIndex(0);
                button.setPressVisible(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Respond to a button being pressed on the screen.
     * This method does nothing by default, but can be overridden to respond to buttons being
     * pressed on the current screen.
     * @param id The identifier of the button pressed on the current screen.
     */
    public void buttonPressed(int id) {}

    /**
     * Respond to a button being released while the pointer is still over it.
     * This method does nothing by default, but can be overridden to respond to buttons being
     * depressed on the current screen.
     * @param id The identifier of the button depressed on the current screen.
     */
    public void buttonDepressed(int id) {}

    /**
     * A zone counts as pressed whenever a nonzero pointer index holds it. An unknown id returns
     * false.
     */
    final boolean isZonePressed(int id) {
        for (Zone zone : mZones) {
            if (zone.getId() == id) {
                return zone.getPressedIndex() > 0;
            }
        }
        return false;
    }

    // Release all presses and switch to the given screen
    public final void setScreen(Screen screen) {
        for (Zone zone : mZones) {
            zone.setPressedIndex(0);
        }
        for (Button button : mButtons) {
            button.setPressedIndex(0);
            button.setPressVisible(false);
        }
        sActivity.setScreen(screen);
    }

    // Release all presses and show the given screen as a dialog
    public final void setDialog(Screen dialog) {
        for (Zone zone : mZones) {
            zone.setPressedIndex(0);
        }
        for (Button button : mButtons) {
            button.setPressedIndex(0);
            button.setPressVisible(false);
        }
        sActivity.setDialog(dialog);
    }

    /**
     * Respond to the back button being pressed. This method does nothing by default.
     */
    public void backButtonPressed() {}

    /**
     * Close this screen with the result code zero.
     */
    public final void close() {
        // dialogClosed receives the code given here. This overload always sends 0.
        sActivity.close(this, 0);
    }

    public final void close(int result) {
        sActivity.close(this, result);
    }

    public final void silentClose() {
        // Uses the activity's close overload that takes no result code.
        sActivity.close(this);
    }

    /**
     * Respond to a dialog being closed.
     * This method does nothing by default, but can be overridden to respond to a dialog returned
     * to the current screen.
     * @param dialogCode The result code the dialog was closed with.
     */
    public void dialogClosed(int dialogCode) {}

    /**
     * Respond to the application being paused.
     * This method does nothing by default.
     */
    public void paused() {}

    /**
     * Respond to the application being unpaused.
     * This method does nothing by default.
     */
    public void unpaused() {}

    /**
     * Respond to the rewarded ad being dismissed.
     * This method does nothing by default, but can be overridden to respond to the user being finished
     * with the rewarded ad.
     */
    public void rewardedAdDismissed() {}

    /**
     * Respond to the rewarded ad being completed.
     * This method does nothing by default, but can be overridden to reward the user for
     * completely seeing the rewarded ad.
     */
    public void rewardedAdCompleted() {}
}
