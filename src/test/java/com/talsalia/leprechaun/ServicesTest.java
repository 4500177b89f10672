/*
 * Drives the launched game through GameDevice to check interstitial and rewarded ads, Google
 * sign-in and the leaderboard, music across activity pause and resume, a lost drawing surface, and
 * the saving of time played. Settings are gathered in one editor from setUp onward and written
 * only when launch() runs, so a test must put its own values before it calls menu() or game();
 * game() builds on menu(), which builds on launch(). Every launched device is kept so that
 * tearDown can stop it. The ad and Play services stubs call back through the main looper, so their
 * results show only after the test lets the game run.
 */
package com.talsalia.leprechaun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.google.android.gms.games.LeaderboardsClient;
import com.talsalia.engine.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Ads, Play Games, pause and resume, and time played, through the launched game. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    // MainMenuScreen's button ids, MessageDialog's yes and IngameMenu's quit.
    private static final int CONTINUE = 2, HIGHSCORES = 3, COINS = 6, GPG = 7, YES = 1, QUIT = 2;

    /**
     * Holds uncommitted settings: setUp adds consent, each test and game() add more, and launch()
     * commits them.
     */
    private SharedPreferences.Editor mPrefs;
    private final List<GameDevice> mDevices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Consent given, so no consent dialog covers the menu; signed out; no scores submitted.
        mPrefs = GameDevice.prefs().edit()
                .putBoolean("consent", true);
        // The sign-in and leaderboard stubs keep their account and best scores in static fields
        // for the whole process, so each test starts from the state set here rather than from the
        // test before.
        GameDevice.signOutAndClearScores();
    }

    /** Ends the game loops, so that none runs on into the next test. */
    @After
    public void tearDown() {
        mDevices.forEach(GameDevice::stop);
    }

    // Item 7

    @Test
    public void quittingAfterFiveMinutesShowsTheInterstitialBeforeTheMenu() {
        // 301 seconds played is one past five minutes; the test at 300 shows no ad, so only time
        // above 300 seconds brings the interstitial.
        GameDevice d = game(301);
        List<String> screens = quitToMenu(d);
        assertEquals(List.of("GameScreen", "InterstitialAdScreen", "MainMenuScreen"), screens);
        assertTrue(adOpened());
    }

    @Test
    public void losingALifeAfterFiveMinutesShowsTheInterstitialBeforeTheNextTry() {
        // Room 9: a Flame Hog runs into the player standing at the start until no heart is left.
        mPrefs.putInt("level", 9).putBoolean("tut_firehog", true);
        GameDevice d = game(301);
        // The GetReadyScreen is first in state AD, and 20 ms later, once the posted ad callbacks
        // have run, in state IN.
        assertEquals(List.of("GameScreen", "GetReadyScreen"), screensUntil(d, GetReadyScreen.class));
        assertEquals("AD", GameDevice.field(d.screen(), "mState").toString());
        d.run(20);
        assertTrue(adOpened());
        assertEquals("IN", GameDevice.field(d.screen(), "mState").toString());
    }

    @Test
    public void atFiveMinutesQuittingGoesStraightToTheMenu() {
        GameDevice d = game(300);
        assertEquals(List.of("GameScreen", "MainMenuScreen"), quitToMenu(d));
        assertFalse(adOpened());
    }

    // Item 8

    @Test
    public void signInButtonSignsInThenOut() {
        GameDevice d = menu();
        Screen menu = d.screen();
        d.press(menu, GPG);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", d.startedForResult().getAction());
        d.answer(true);
        // The button's cel is 2 after a successful sign-in and goes back to 0 after the second
        // press signs out.
        assertEquals(2, GameDevice.field(menu.getButton(GPG), "mNormalCel"));
        d.press(menu, GPG);
        d.run(20);
        assertEquals(0, GameDevice.field(menu.getButton(GPG), "mNormalCel"));
    }

    @Test
    public void highscoresWhileSignedOutAsksThenSignsInAndShowsTheStoredScore() {
        mPrefs.putInt("highscore", 1234);
        GameDevice d = menu();
        d.press(d.screen(), HIGHSCORES);
        Screen ask = d.dialog();
        d.until(() -> GameDevice.field(ask, "mState").equals(0));
        assertEquals("Would you like to sign in with Google?",
                String.join(" ", (String[]) GameDevice.field(ask, "mLines")));
        d.press(ask, YES);
        d.until(() -> d.startedForResult() != null);
        d.answer(true);
        // The first wait is for the sign-in intent. This one is for the leaderboard intent started
        // after the sign-in succeeds.
        d.until(() -> d.startedForResult() != null);
        Intent board = d.startedForResult();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, board.getAction());
        // The leaderboard stub reports only scores submitted to it, so 1234 here shows that the
        // stored highscore was submitted after sign-in.
        assertEquals(1234L, board.getLongExtra("score", 0));
    }

    @Test
    public void cancelledSignInShowsTheErrorAndCanBeTriedAgain() {
        GameDevice d = menu();
        Screen menu = d.screen();
        d.press(menu, GPG);
        // Answering with no data makes the sign-in stub fail with code 12501, and ApiException
        // prefixes the code to the message, giving the text checked below.
        d.answer(false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("12501: Sign-in was cancelled", shadowOf(alert).getMessage().toString());
        assertEquals(0, GameDevice.field(menu.getButton(GPG), "mNormalCel"));
        d.press(menu, GPG);
        assertNotNull(d.startedForResult());
    }

    // Item 9

    @Test
    public void activityPauseStopsTheMusicAndResumeContinuesWhereItStopped() {
        GameDevice d = menu();
        MediaPlayer music = music(d);
        assertTrue(music.isPlaying());
        d.controller.pause();
        assertFalse(music.isPlaying());
        // The position is taken while paused and must be the same after a further second of game
        // time and the resume.
        int stoppedAt = music.getCurrentPosition();
        d.run(1000);
        d.controller.resume();
        assertTrue(music.isPlaying());
        assertEquals(stoppedAt, music.getCurrentPosition());
    }

    @Test
    public void musicTheGamePausedForAnAdStaysPausedThroughTheActivityResume() {
        mPrefs.putBoolean("started", true).putBoolean("tut_1up", true);
        GameDevice d = menu();
        MediaPlayer music = music(d);
        d.press(d.screen(), COINS);
        d.press(d.dialog(), YES);
        // The dialog slides out, the menu pauses the music and asks for the rewarded ad; the ad
        // activity then covers the game: it pauses and resumes the activity.
        d.until(() -> !music.isPlaying());
        d.controller.pause().resume();
        assertFalse(music.isPlaying());
        // The stubbed rewarded ad posts its open, reward and close callbacks to the main looper;
        // running 20 ms lets them through, after which the music plays again.
        d.run(20);
        assertTrue(music.isPlaying());
    }

    @Test
    public void surfaceGoneIdlesTheGameUntilItComesBack() {
        GameDevice d = launch();
        d.destroySurface();
        // With no surface, five seconds are not enough to leave the logo screen; once the surface
        // is back, the game goes on to the menu.
        d.run(5000);
        assertTrue(d.screen() instanceof TalsaLiaScreen);
        d.createSurface();
        d.until(() -> d.screen() instanceof MainMenuScreen);
    }

    // Item 10

    @Test
    public void timePlayedInTheGameIsSavedWhenTheScreenChangesAndReadOnTheNextLaunch() {
        GameDevice d = game(0);
        assertEquals(0, Screen.timePlayed());
        d.run(3000);
        int played = Screen.timePlayed();
        // Three seconds of play are checked only as at least 2 seconds, since timePlayed counts
        // whole seconds.
        assertTrue(played >= 2);
        assertEquals(0, Screen.loadInteger("_tp"));
        quitToMenu(d);
        assertEquals(played, Screen.loadInteger("_tp"));
        d.destroySurface();
        // launch() commits mPrefs again, but an Android editor drops its changes once committed,
        // so the _tp of 0 from game(0) does not overwrite the saved time.
        launch();
        assertEquals(played, Screen.timePlayed());
    }

    // Helpers

    private GameDevice launch() {
        mPrefs.commit();
        GameDevice d = GameDevice.launch();
        mDevices.add(d);
        return d;
    }

    /** Launches the game with the stored settings and waits for the idle main menu. */
    private GameDevice menu() {
        GameDevice d = launch();
        d.until(() -> d.screen() instanceof MainMenuScreen
                && GameDevice.field(d.screen(), "mState").equals(0));
        return d;
    }

    /** Continues a started game in room 0, past its tutorials, with timePlayed seconds played. */
    private GameDevice game(int timePlayed) {
        mPrefs.putInt("_tp", timePlayed).putBoolean("started", true)
                .putBoolean("tut_intro", true).putBoolean("tut_move", true);
        GameDevice d = menu();
        d.press(d.screen(), CONTINUE);
        // The tap that starts play comes only once the get-ready countdown in mTimer has reached
        // 0.
        d.until(() -> d.screen() instanceof GetReadyScreen
                && GameDevice.field(d.screen(), "mTimer").equals(0));
        d.tap(Screen.getWidth() / 2, Screen.getHeight() / 2);
        // The game is ready only when no dialog covers it, such as a tutorial.
        d.until(() -> d.screen() instanceof GameScreen && d.dialog() == null);
        return d;
    }

    /** Back, then Quit in the in-game menu: the screens shown until the main menu. */
    private static List<String> quitToMenu(GameDevice d) {
        d.back();
        Screen ingame = d.dialog();
        // The in-game menu is pressed only once its mState is 0, the value menu() waits for on the
        // main menu.
        d.until(() -> GameDevice.field(ingame, "mState").equals(0));
        d.press(ingame, QUIT);
        return screensUntil(d, MainMenuScreen.class);
    }

    /** The screens shown, each once, until one of the class last. */
    private static List<String> screensUntil(GameDevice d, Class<?> last) {
        List<String> seen = new ArrayList<>();
        d.until(() -> {
            String name = d.screen().getClass().getSimpleName();
            // Only repeats in a row are dropped, so a screen that comes back after another is
            // listed again.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(name)) {
                seen.add(name);
            }
            return last.isInstance(d.screen());
        });
        return seen;
    }

    private static MediaPlayer music(GameDevice d) {
        return (MediaPlayer) GameDevice.field(d.activity, "mMusicPlayer");
    }

    private static boolean adOpened() {
        // An interstitial shown by the stub calls onAdOpened at once; the ad counts as opened only
        // if that text was logged under the tag ENGINE.
        return ShadowLog.getLogsForTag("ENGINE").stream().anyMatch(l -> l.msg.equals("onAdOpened"));
    }
}
