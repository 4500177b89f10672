/*
 * Drives the whole game through GameDevice to check the main menu, the consent and privacy
 * dialogs, the quit and new-game confirmations, the in-game menu and the free-coins offer. Each
 * test seeds shared preferences as name, value pairs, launches, then alternates presses by button
 * id with polling waits. Most waits read private fields through GameDevice.field; an mState of 0
 * marks a screen or dialog as fully slid in, and presses made before that are ignored. Results are
 * checked in the saved preferences, the music player field and the sound pool's played sounds.
 * stopGame clears the static checkpoint and stops the device so nothing carries into the next
 * test.
 */
package com.talsalia.leprechaun;

import static com.talsalia.leprechaun.GameDevice.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.talsalia.engine.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collection;
import java.util.function.BooleanSupplier;

/** Issue 6, items 1-6: the main menu, its dialogs, the in-game menu and free coins. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    // Button ids as the screens number them.
    private static final int NEW_GAME = 1, CONTINUE = 2, QUIT = 5, COINS = 6, SOUND = 8, MUSIC = 9, PRIVACY = 10;
    /**
     * The ids overlap between dialogs, so press must be given the dialog that is actually open.
     */
    private static final int YES = 1, NO = 2; // MessageDialog
    private static final int ACCEPT = 1, REVOKE = 2, POLICY = 3, CANCEL = 4; // ConsentDialog
    private static final int RESUME = 1, IG_QUIT = 2, IG_SOUND = 3, IG_MUSIC = 4; // IngameMenu
    /**
     * A started, consented save at level 11 with 5 lives, 7 coins and 300 points; the continue
     * tests expect level 11 to show as "BOSS 2".
     */
    private static final Object[] SAVED = {"consent", true, "started", true, "level", 11, "lives", 5, "coins", 7, "score", 300};

    /**
     * Set by launch; it stays null if a test fails before launching, which is why stopGame checks
     * it.
     */
    private GameDevice d;

    @After
    public void stopGame() {
        // The checkpoint is static, so one created in a test (as the in-game menu test does) would
        // otherwise survive into the next.
        GameScreen.clearCheckPoint();
        if (d != null) {
            d.stop();
        }
    }

    @Test
    public void firstRunAsksConsentAndAcceptStoresItAndRequestsTheAd() {
        // With no preferences stored there is no consent, so the consent dialog is expected on the
        // idle menu.
        idle(launch());
        ConsentDialog consent = dialog(ConsentDialog.class);
        // No ad before consent: asked to show one, the engine answers at once that it was dismissed.
        boolean[] dismissed = {false};
        d.activity.showRewardedAd(new Screen() {
            @Override public void update() { }
            @Override public void rewardedAdDismissed() { dismissed[0] = true; }
        });
        // No update step runs between the request and this check, so the dismissal callback must
        // have been invoked during showRewardedAd itself.
        assertTrue(dismissed[0]);
        press(consent, POLICY);
        // Robolectric records started activities instead of running them, so the policy press
        // shows up as the next started intent.
        Intent policy = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://android.example/leprechaun_privacy_policy.html", policy.getDataString());
        // Neither the back key nor a touch outside dismisses it.
        d.back();
        d.tap(1, 1);
        // Still the same instance, so neither input closed it or replaced it.
        assertSame(consent, d.dialog());
        press(consent, ACCEPT);
        until(() -> d.dialog() == null);
        assertTrue(prefs().getBoolean("consent", false));
        // Steps the game so the ad load that accepting requested can finish before readiness is
        // checked.
        d.run(20);
        assertTrue(Screen.rewardedAdReady());
    }

    @Test
    public void privacyButtonOffersRevokeThatStoresFalseAndAsksAgain() {
        MainMenuScreen menu = menu("consent", true);
        // Cancel, the back key and a touch outside close it and keep consent.
        for (int way = 0; way < 3; way++) {
            press(menu, PRIVACY);
            ConsentDialog revoke = dialog(ConsentDialog.class);
            // The REVOKE type is the one the privacy button opens; the first-run dialog is the
            // CONSENT type.
            assertEquals(ConsentDialog.Type.REVOKE, GameDevice.field(revoke, "mType"));
            if (way == 0) {
                press(revoke, CANCEL);
            } else if (way == 1) {
                d.back();
            } else {
                d.tap(1, 1);
            }
            until(() -> d.dialog() == null);
            assertTrue(prefs().getBoolean("consent", false));
        }
        press(menu, PRIVACY);
        ConsentDialog revoke = dialog(ConsentDialog.class);
        press(revoke, REVOKE);
        // Waits for the dialog to change rather than to vanish, because revoking replaces it with
        // a fresh consent dialog.
        until(() -> d.dialog() != revoke);
        assertFalse(prefs().getBoolean("consent", true));
        assertEquals(ConsentDialog.Type.CONSENT, GameDevice.field(dialog(ConsentDialog.class), "mType"));
    }

    @Test
    public void soundAndMusicCheckboxesToggleSaveAndTakeEffect() {
        MainMenuScreen menu = menu("consent", true);
        // With no music preference stored, the menu's music player is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music()).getState());
        // Baseline count; sounds() first waits for the effects thread to play everything queued.
        int sounds = sounds();
        press(menu, SOUND); // its click sounds before the mute
        assertFalse(prefs().getBoolean("sfx", true));
        press(menu, MUSIC); // muted click
        assertFalse(prefs().getBoolean("music", true));
        // Turning music off leaves the activity's music player field null.
        assertNull(music());
        // Only one new sound: the SOUND press clicked before muting, and the MUSIC press made no
        // sound while effects were off.
        assertEquals(sounds + 1, sounds());
        press(menu, SOUND); // its click sounds after the unmute
        press(menu, MUSIC);
        // Three in all: the first SOUND click, then the second SOUND press's click after unmuting
        // and the MUSIC press's click.
        assertEquals(sounds + 3, sounds());
        assertTrue(prefs().getBoolean("sfx", false));
        assertTrue(prefs().getBoolean("music", false));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music()).getState());
    }

    @Test
    public void quitAsksFirstThenNoReturnsAndYesFadesOutAndFinishes() {
        MainMenuScreen menu = launch("consent", true);
        // The menu has not finished sliding in, so the press opens nothing.
        press(menu, QUIT); // dead while the menu slides in
        assertNull(d.dialog());
        idle(menu);
        press(menu, QUIT);
        press(quitDialog(), NO);
        until(() -> d.dialog() == null);
        // The back key asks too; while the dialog slides it is ignored, open it works as no.
        d.back();
        // The first back opens the quit dialog; it is taken while it is still sliding in.
        MessageDialog ask = (MessageDialog) d.dialog();
        d.back();
        // The second back came during the slide, so the same dialog is still there once open.
        assertSame(ask, quitDialog());
        // The third back reaches the open dialog and answers no.
        d.back();
        until(() -> d.dialog() == null);
        assertSame(menu, d.screen());
        assertFalse(d.activity.isFinishing());
        d.back();
        press(quitDialog(), YES);
        // Yes fades out and finishes the activity, after which the music player has been released
        // to null.
        until(() -> d.activity.isFinishing());
        assertNull(music());
    }

    @Test
    public void newGameOnAFreshInstallGoesToGetReadyAndATapToRoomZero() {
        MainMenuScreen menu = menu("consent", true);
        // A fresh install has no continue button, so getButton returns null.
        assertNull(menu.getButton(CONTINUE));
        press(menu, NEW_GAME);
        GetReadyScreen ready = screen(GetReadyScreen.class);
        // Level 0 is shown as "ROOM 1 - 1", starting with 3 lives, and starting marks the game as
        // started.
        assertEquals("ROOM 1 - 1", GameDevice.field(ready, "mLevelString"));
        assertEquals(3, GameDevice.field(ready, "mLives"));
        assertTrue(prefs().getBoolean("started", false));
        // A touch that begins before the screen's two seconds are up does not count.
        until(() -> GameDevice.field(ready, "mState").toString().equals("WAITING"));
        d.tap(150, 88);
        // The state stays WAITING because this touch began while the two-second timer was still
        // running.
        assertEquals("WAITING", GameDevice.field(ready, "mState").toString());
        until(() -> (int) GameDevice.field(ready, "mTimer") == 0);
        d.tap(150, 88);
        // Once mTimer is 0 the same tap opens room level 0.
        assertEquals(0, GameDevice.field(screen(GameScreen.class), "mLevel"));
    }

    @Test
    public void savedGameContinuesItsRoomAndNewGameAsksBeforeLosingIt() {
        MainMenuScreen menu = menu(SAVED);
        press(menu, NEW_GAME);
        MessageDialog ask = dialog(MessageDialog.class);
        // The first line of the text tells this confirmation apart from the other message dialogs.
        assertEquals("Your progress will", ((String[]) GameDevice.field(ask, "mLines"))[0]);
        press(ask, NO);
        until(() -> d.dialog() == null);
        // No keeps every saved value: level 11, score 300, coins 7, lives 5, in the order the
        // names are given.
        assertEquals("11 300 7 5", saved("level", "score", "coins", "lives"));
        press(menu, CONTINUE);
        GetReadyScreen ready = screen(GetReadyScreen.class);
        // Continue uses the saved level 11, shown as "BOSS 2", and the saved 5 lives.
        assertEquals("BOSS 2", GameDevice.field(ready, "mLevelString"));
        assertEquals(5, GameDevice.field(ready, "mLives"));
    }

    @Test
    public void newGameOverASavedGameResetsItOnYes() {
        MainMenuScreen menu = menu(SAVED);
        press(menu, NEW_GAME);
        press(dialog(MessageDialog.class), YES);
        GetReadyScreen ready = screen(GetReadyScreen.class);
        assertEquals("ROOM 1 - 1", GameDevice.field(ready, "mLevelString"));
        assertEquals(3, GameDevice.field(ready, "mLives"));
        // Yes resets the save to level 0, score 0, coins 0 and 3 lives before the get-ready screen
        // shows.
        assertEquals("0 0 0 3", saved("level", "score", "coins", "lives"));
    }

    @Test
    public void aFinishedGameStartsOverOnTheMenu() {
        MainMenuScreen menu = menu("consent", true, "started", true, "tut_1up", true, "level", 24, "lives", 6,
                "coins", 9, "score", 900);
        // A save at level 24 counts as finished: the menu shows neither continue nor the coins
        // button, clears started and resets the saved values.
        assertNull(menu.getButton(CONTINUE));
        assertNull(menu.getButton(COINS));
        assertFalse(prefs().getBoolean("started", true));
        assertEquals("0 0 0 3", saved("level", "score", "coins", "lives"));
    }

    @Test
    public void ingameMenuResumesTogglesSoundAndQuitsToTheMainMenu() {
        MainMenuScreen menu = menu("consent", true, "started", true, "level", 0, "tut_intro", true, "tut_move", true);
        press(menu, CONTINUE);
        GetReadyScreen ready = screen(GetReadyScreen.class);
        until(() -> (int) GameDevice.field(ready, "mTimer") == 0);
        d.tap(150, 88);
        GameScreen game = screen(GameScreen.class);
        until(() -> d.dialog() == null);
        // Creates a checkpoint so the quit below can be shown to clear the static sCheckPoint.
        game.createCheckPoint(3, 9);
        d.back();
        IngameMenu ingame = dialog(IngameMenu.class);
        int sounds = sounds();
        press(ingame, IG_SOUND);
        press(ingame, IG_MUSIC);
        assertNull(music());
        press(ingame, IG_MUSIC);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music()).getState());
        press(ingame, RESUME);
        until(() -> d.dialog() == null);
        assertSame(game, d.screen());
        // Only one sound: the IG_SOUND press clicked before muting, and the later presses were
        // silent with effects off.
        assertEquals(sounds + 1, sounds());
        assertFalse(prefs().getBoolean("sfx", true));
        assertTrue(prefs().getBoolean("music", false));
        d.back();
        press(dialog(IngameMenu.class), IG_QUIT);
        // Quitting goes through a Transition dialog before the main menu screen appears.
        until(() -> d.dialog() instanceof Transition);
        screen(MainMenuScreen.class);
        // The checkpoint is static, so reading it through the old game instance shows that
        // quitting cleared it.
        assertNull(GameDevice.field(game, "sCheckPoint"));
    }

    @Test
    public void earnFreeCoinsShowsTheAdAndCountsTenCoinsUp() {
        MainMenuScreen menu = menu("consent", true, "started", true, "tut_1up", true, "coins", 20, "lives", 3);
        press(menu, COINS);
        // Accepting runs the rewarded ad; finishing it adds 10 coins, counted up over time.
        press(offer(), YES);
        // 30 coins: 25 of them become a life.
        until(() -> prefs().getInt("lives", 0) == 4);
        // 20 + 10 = 30 coins; 25 of them buy the fourth life, leaving 5.
        assertEquals("5 4", saved("coins", "lives"));
        // The music is playing again after the ad.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music()).getState());
        // That ad is used up: the wait dialog shows while the next one loads.
        press(menu, COINS);
        // The used ad is gone, so the wait dialog shows first and gives way to the offer once the
        // next ad has loaded.
        assertTrue(d.dialog() instanceof RewardedAdDialog);
        press(offer(), YES);
        until(() -> prefs().getInt("coins", 0) == 15);
        // 5 + 10 = 15 coins, below the 25 for a life, so lives stay at 4.
        assertEquals("15 4", saved("coins", "lives"));
    }

    /** Stores the preferences given as name, value pairs, launches the game and waits for the menu. */
    private MainMenuScreen launch(Object... prefs) {
        // The pairs are written through the editor before launch, so the game reads them when it
        // starts.
        GameDevice.save(prefs().edit(), prefs);
        d = GameDevice.launch();
        return screen(MainMenuScreen.class);
    }

    /**
     * Launches and also waits for the menu to slide in, so its buttons take presses at once.
     */
    private MainMenuScreen menu(Object... prefs) {
        return idle(launch(prefs));
    }

    /** Waits until the menu has slid in. */
    private MainMenuScreen idle(MainMenuScreen menu) {
        // mState is 0 once the slide-in has ended; presses before that are ignored.
        until(() -> (int) GameDevice.field(menu, "mState") == 0);
        return menu;
    }

    private <T extends Screen> T screen(Class<T> type) {
        until(() -> type.isInstance(d.screen()));
        return type.cast(d.screen());
    }

    /** Waits until a dialog of this type is fully open (state 0 in each of them). */
    private <T extends Screen> T dialog(Class<T> type) {
        // The && short-circuit reads mState only when the dialog is present and of the right type.
        until(() -> type.isInstance(d.dialog()) && (int) GameDevice.field(d.dialog(), "mState") == 0);
        return type.cast(d.dialog());
    }

    private MessageDialog quitDialog() {
        MessageDialog ask = dialog(MessageDialog.class);
        // The first line of the text tells the quit question apart from other message dialogs.
        assertEquals("Do you really want", ((String[]) GameDevice.field(ask, "mLines"))[0]);
        return ask;
    }

    private MessageDialog offer() {
        MessageDialog offer = dialog(MessageDialog.class);
        assertEquals("Would you like to", ((String[]) GameDevice.field(offer, "mLines"))[0]);
        return offer;
    }

    private void press(Screen screen, int id) {
        d.press(screen, id);
    }

    private void until(BooleanSupplier done) {
        d.until(done);
    }

    /** The saved integers of these names, space separated. */
    private static String saved(String... names) {
        StringBuilder values = new StringBuilder();
        for (String name : names) {
            // Names that were never saved read as -1, so an absent value shows up in the compared
            // string.
            values.append(values.length() > 0 ? " " : "").append(prefs().getInt(name, -1));
        }
        return values.toString();
    }

    private MediaPlayer music() {
        // Read from the activity's private field; it is null while music is off or after release.
        return (MediaPlayer) GameDevice.field(d.activity, "mMusicPlayer");
    }

    /** Sound effects played so far, once the effects thread has played all it was given. */
    private int sounds() {
        Thread thread = (Thread) GameDevice.field(d.activity, "mSFXThread");
        Collection<?> queue = (Collection<?>) GameDevice.field(thread, "mSoundQueue");
        long deadline = System.currentTimeMillis() + 10000;
        // The count is only stable once the queue is empty and the thread is blocked waiting for
        // more work; the ten-second deadline fails the test instead of spinning forever.
        while (!queue.isEmpty() || thread.getState() != Thread.State.WAITING) {
            assertTrue("sound effects still queued", System.currentTimeMillis() < deadline);
            Thread.yield();
        }
        SoundPool pool = (SoundPool) GameDevice.field(d.activity, "mSoundPool");
        // The Robolectric shadow records each sound the pool played; its size is the running
        // count.
        return ((Collection<?>) GameDevice.field(shadowOf(pool), "playedSounds")).size();
    }
}
