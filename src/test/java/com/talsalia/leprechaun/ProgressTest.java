/*
 * Plays rooms with simulated touches to check lives and checkpoints, the room-complete tally and
 * saving, first-visit tutorials, boss fights and the ending. setUp makes every asset's media data
 * source read "asset@" plus its start offset, so playing() can tell which music file the
 * activity's player holds by opening that asset and comparing offsets. Walking uses pointer 0 on a
 * left or right zone, held through hold and release, which share mHeld; buttons are tapped with
 * pointer 1, so the player can attack while walking. Progress is read from private fields through
 * GameDevice.field and from saved preferences through Screen's load methods. stopGame clears the
 * static checkpoint and the transform before stopping the device.
 */
package com.talsalia.leprechaun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Button;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Zone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 7, items 6-9: lives and checkpoints, completing rooms, tutorials and bosses. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ProgressTest {
    // MainMenuScreen's new game, continue and sign-in, GameScreen's attack, IngameMenu's quit.
    private static final int NEW_GAME = 1, CONTINUE = 2, GPG = 7, ATTACK = 4, QUIT = 2;
    /**
     * Names of the room screen's private zone fields, looked up on the current screen by hold.
     */
    private static final String LEFT = "mLeftButton", RIGHT = "mRightButton";

    private GameDevice d;
    /**
     * Where hold pressed, so that release lifts pointer 0 at the same point; hold must come before
     * release.
     */
    private int[] mHeld;

    @Before
    public void setUp() throws Exception {
        // Signed out, no score submitted, and each music asset named by where it starts.
        GameDevice.signOutAndClearScores();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stopGame() {
        GameScreen.clearCheckPoint();
        DataSource.reset();
        if (d != null) {
            d.stop();
        }
    }

    // Item 6

    @Test
    public void losingALifeRestartsAtTheCheckpointAndLosingTheLastEndsTheGame() {
        // One life and 700 points in room 13.
        GameScreen game = play(13, "lives", 1, "score", 700);
        // Left: a jewel, then a boomerang breaks the brick in the way; right: the checkpoint.
        hold(LEFT);
        // The jewel is what raises the score from 700 to 800.
        d.until(() -> f(game, "mScore").equals(800));
        tap(game.getButton(ATTACK));
        // Once the boomerang has broken the brick, the cell at column 2, row 11 reads below zero.
        d.until(() -> game.getTilemap().getCel(2, 11) < 0);
        release();
        hold(RIGHT);
        // Walking right stops once the static checkpoint has been set.
        d.until(() -> f(game, "sCheckPoint") != null);
        release();
        // Held against the spikes on the far left wall until the last stamina point goes.
        hold(LEFT);
        d.until(() -> d.screen() instanceof GetReadyScreen);
        release();
        // The last life is spent, so both the get-ready screen and the save show 0 lives.
        assertEquals(0, f(d.screen(), "mLives"));
        assertEquals(0, Screen.loadInteger("lives"));

        GameScreen again = start();
        // The restart puts the player at tile column 5, with the brick still broken, the jewel
        // gone and the score of 800 kept.
        assertEquals(5, again.getTilemap().toTileX(again.getPlayer().centerX()));
        assertTrue(again.getTilemap().getCel(2, 11) < 0);
        assertFalse(items(again).contains("RED_JEWEL@3"));
        assertEquals(800, f(again, "mScore"));
        hold(LEFT);
        // Dying with 0 lives goes to the game over screen instead of another get-ready screen.
        d.until(() -> d.screen() instanceof GameOverScreen);
        release();
        Screen over = d.screen();
        assertEquals(800, f(over, "mScoreDisplay"));
        // Game over saves 3 lives and a score of 0; the -1 default would expose a missing score.
        assertEquals(List.of(3, 0), List.of(Screen.loadInteger("lives"), Screen.loadInteger("score", -1)));
        assertNull(f(again, "sCheckPoint"));
        // Taps only once the screen is open and its score display has counted down to 0.
        d.until(() -> f(over, "mState").equals(0) && f(over, "mScoreDisplay").equals(0));
        d.tap(Screen.getWidth() / 2, Screen.getHeight() / 2);
        d.until(() -> d.dialog() instanceof TutorialDialog);
        assertTrue(d.screen() instanceof MainMenuScreen);
        // Back on the menu, a tutorial dialog opens with this first line.
        assertEquals("You may continue", lines(d.dialog())[0]);
    }

    // Item 7

    @Test
    public void completingARoomTalliesSavesAndSubmitsTheScoreThenGetsTheNextRoomReady() throws IOException {
        launch(1, "score", 1000, "highscore", 500, "tut_rat", true);
        // Signs in through the sign-in button, answers the request with success, then continues
        // the save.
        d.press(d.screen(), GPG);
        d.answer(true);
        d.press(d.screen(), CONTINUE);
        GameScreen game = start();
        // Walks right throwing boomerangs: both rats, both coins, both jewels, the key, the door.
        hold(RIGHT);
        boolean danced = false;
        // Each pass throws a boomerang and steps the game; danced records whether the exit
        // animation was seen at any point while the room-complete music was playing.
        while (d.screen() == game) {
            tap(game.getButton(ATTACK));
            d.run(200);
            danced |= game.getPlayer().getState() == Player.State.EXIT_ANIMATION && playing("music/room_complete.ogg");
        }
        release();
        assertTrue(danced);
        Screen done = d.screen();
        // 4200 is the 1000 held before the room, the 3000 bonus for three complete categories, and
        // 200 earned in the room.
        d.until(() -> f(done, "mScoreDisplay").equals(4200));
        assertEquals(List.of("2/2", "2/2", "2/2", 3000), List.of(f(done, "mEnemiesText"), f(done, "mJewelsText"),
                f(done, "mCoinsText"), f(done, "mBonusDisplay")));
        // The new score beats the saved high score of 500, the level moves on to 2 and both coins
        // are kept.
        assertEquals(List.of(4200, 4200, 2, 2), List.of(Screen.loadInteger("score"), Screen.loadInteger("highscore"),
                Screen.loadInteger("level"), Screen.loadInteger("coins")));
        Screen.showGPGLeaderboard();
        d.run(20);
        // The leaderboard request started for a result carries the submitted score.
        assertEquals(4200L, d.startedForResult().getLongExtra("score", 0));
        d.tap(Screen.getWidth() / 2, Screen.getHeight() / 2);
        d.until(() -> d.screen() instanceof GetReadyScreen);
        // Level 2 is shown as "ROOM 1 - 3".
        assertEquals("ROOM 1 - 3", f(d.screen(), "mLevelString"));
    }

    // Item 8

    @Test
    public void aTutorialRoomShowsItsDialogOnTheFirstVisitOnly() {
        GameScreen game = play(1);
        d.until(() -> d.dialog() instanceof TutorialDialog);
        assertEquals("Rats", f(d.dialog(), "mImageHeadline"));
        dismiss();
        // Dismissing the tutorial returns to the same room with no dialog on top.
        assertTrue(d.dialog() == null && d.screen() == game);
        quit();
        d.press(d.screen(), CONTINUE);
        start();
        d.run(1500);
        // On the second visit the tutorial is already stored as seen, so nothing shows after some
        // time.
        assertNull(d.dialog());
    }

    @Test
    public void everyTutorialRoomShowsItsOwnDialogOnce() {
        launch(0);
        // Pairs of room level and expected headline; where a dialog has no image headline, its
        // first text line is compared instead.
        Object[] rooms = {1, "Rats", 2, "Bats", 3, "Bouncers", 4, "Switches", 6, "Skippers", 7, "Fire",
            8, "Pots", 9, "Flame Hogs", 12, "Iron Faces", 14, "Red Eyes", 18, "Block Switches",
            19, "Skulls", 23, "You fool!"};
        for (int i = 0; i < rooms.length; i += 2) {
            int level = (Integer) rooms[i];
            enter(level);
            d.until(() -> d.dialog() instanceof TutorialDialog);
            Object headline = f(d.dialog(), "mImageHeadline");
            // Each room is entered directly, in order, within one launch.
            assertEquals(rooms[i + 1], headline != null ? headline : lines(d.dialog())[0]);
            // The second visit has nothing pending.
            assertNull("room " + level, f(enter(level), "mShouldShowTutorial"));
        }
    }

    // Item 9

    @Test
    public void bossRoomsShowTheStaminaBarThatHitsLowerAndTheDefeatDropsJewelsCoinsAndTheKey()
            throws IOException {
        launch(0);
        for (int level : new int[] {5, 11, 17}) {
            GameScreen game = enter(level);
            assertTrue(playing("music/boss.ogg"));
            Boss boss = (Boss) f(game, "mBoss");
            defeat(game, boss);
            // The defeated boss is taken out of the enemy array.
            assertFalse(Arrays.asList((Enemy[]) f(game, "mEnemies")).contains(boss));
            List<String> loot = new ArrayList<>();
            for (Item item : (List<Item>) f(game, "mItems")) {
                // Only items with a negative id are counted as loot; every type other than coin
                // and key is grouped as a jewel.
                if (item != null && item.getId() < 0) {
                    loot.add(item.getType() == Item.Type.COIN || item.getType() == Item.Type.KEY ? item.getType().name() : "JEWEL");
                }
            }
            // Sorting makes the check independent of drop order: five coins, five jewels and one
            // key per boss.
            loot.sort(null);
            assertEquals("room " + level, List.of("COIN", "COIN", "COIN", "COIN", "COIN", "JEWEL", "JEWEL", "JEWEL",
                    "JEWEL", "JEWEL", "KEY"), loot);
        }
    }

    @Test
    public void finishingTheLastRoomPlaysTheEndingThenTheMenuStartsAFreshGame() {
        // The last room, with its death tutorial marked seen, 5000 points and 2 lives.
        GameScreen game = play(23, "tut_death", true, "score", 5000, "lives", 2);
        defeat(game, (Boss) f(game, "mBoss"));
        hold(RIGHT);
        d.until(() -> d.dialog() instanceof TutorialDialog);
        release();
        // Walking right after the boss falls opens two tutorial pages in turn before the tally.
        assertEquals("That was nothing!", lines(d.dialog())[0]);
        dismiss();
        d.until(() -> d.dialog() instanceof TutorialDialog);
        assertEquals("Thanks for helping", lines(d.dialog())[0]);
        dismiss();
        d.until(() -> d.screen() instanceof RoomCompleteScreen);
        Screen done = d.screen();
        // Waits until counting has ended and the display has reached the final score.
        d.until(() -> f(done, "mDoneCounting").equals(true) && f(done, "mScoreDisplay").equals(f(done, "mScore")));
        assertEquals("1/1", f(done, "mEnemiesText"));
        // The final score is also stored under its own name.
        assertEquals(f(done, "mScore"), Screen.loadInteger("cmpscore"));
        // Before the tap the save is already reset to a new game: level 0, 3 lives, score 0, not
        // started.
        assertEquals(List.of(0, 3, 0, false), List.of(Screen.loadInteger("level"), Screen.loadInteger("lives"),
                Screen.loadInteger("score"), Screen.loadBoolean("started")));
        d.tap(Screen.getWidth() / 2, Screen.getHeight() / 2);
        d.until(() -> d.screen() instanceof GameCompleteScreen);
        d.until(() -> d.screen() instanceof MainMenuScreen && f(d.screen(), "mState").equals(0));
        // Since started was cleared, the menu offers no continue.
        assertNull(d.screen().getButton(CONTINUE));
        d.press(d.screen(), NEW_GAME);
        d.until(() -> d.screen() instanceof GetReadyScreen);
        assertEquals(List.of("ROOM 1 - 1", 3), List.of(f(d.screen(), "mLevelString"), f(d.screen(), "mLives")));
    }

    // Rules: scoring

    @Test
    public void roomBonusNeedsEveryOneOfANonEmptyCategoryAndTheHighScoreKeepsTheBest() {
        launch(0, "highscore", 9999);
        // 3 of 2 enemies count as 2 of 2; 1 of 3 jewels and 0 of 0 coins earn nothing.
        Screen done = new RoomCompleteScreen(false, 500, 3, 2, 1, 3, 0, 0);
        d.screen().setScreen(done);
        // Saved when the screen is set: 500 + 1000 bonus for the enemies = 1500, while the high
        // score stays 9999 because 1500 is lower.
        assertEquals(List.of(1500, 9999), List.of(Screen.loadInteger("score"), Screen.loadInteger("highscore")));
        d.until(() -> f(done, "mDoneCounting").equals(true) && f(done, "mScoreDisplay").equals(1500));
        assertEquals(List.of("2/2", "1/3", "0/0", 1000), List.of(f(done, "mEnemiesText"), f(done, "mJewelsText"),
                f(done, "mCoinsText"), f(done, "mBonusDisplay")));
    }

    // Rules: checkpoints

    @Test
    public void checkpointBringsBackTheRoomAsItWasAndLastsUntilTheRoomIsLeft() {
        // Room 4 with the switch tutorial seen and 300 points.
        launch(4, "tut_switch", true, "score", 300);
        GameScreen game = enter(4);
        Player p = game.getPlayer();
        Enemy[] enemies = (Enemy[]) f(game, "mEnemies");
        Bounds plate = enemies[0].getBounds();
        // On the switch, which starts the lift; the coin on the floor, the jewel and the key on
        // the ledge, a checkpoint there (as a star calls it), then the second coin.
        p.setPosition((int) plate.centerX(), (int) plate.top() - 8);
        // Waits until the lift is active and the camera is no longer following it.
        d.until(() -> enemies[1].isActive() && f(game, "mFocusEnemy") == null);
        // Each teleport is followed by a short run so the pickup or trigger there registers.
        p.setPosition(9 * 16 + 8, 192);
        d.run(20);
        p.setPosition(18 * 16, 80);
        d.run(20);
        // Created directly at tile 18, row 4 instead of by touching a star.
        game.createCheckPoint(18, 4);
        p.setPosition(11 * 16 + 8, 192);
        d.run(20);
        // Two coins, 300 + 100 = 400 points and one key at the moment the room is left.
        assertEquals(List.of(2, 400, 1), List.of(coins(game), f(game, "mScore"), f(game, "mKeys")));

        GameScreen again = enter(4);
        // Re-entering restores the checkpoint: the second coin, taken after it, is lost, while the
        // score, key, jewel and first coin are kept.
        assertEquals(List.of(1, 400, 1, 1, 1), List.of(coins(again), f(again, "mScore"), f(again, "mKeys"),
                f(again, "mJewelsPicked"), f(again, "mCoinsPicked")));
        Enemy[] restored = (Enemy[]) f(again, "mEnemies");
        // The switch is back off while the lift stays active, and the player stands at tile column
        // 18.
        assertEquals(List.of(false, true), List.of(restored[0].isActive(), restored[1].isActive()));
        assertEquals(18, again.getTilemap().toTileX(again.getPlayer().centerX()));
        // Only the second coin, at column 11, is left in the room.
        assertEquals(List.of("COIN@11"), items(again));
        quit();
        GameScreen fresh = enter(4);
        // After quitting, the checkpoint is gone and the room starts at column 2.
        assertEquals(2, fresh.getTilemap().toTileX(fresh.getPlayer().centerX()));
    }

    // Helpers

    /** Launches with a started game at room level and these preferences, to the idle menu. */
    private void launch(int level, Object... prefs) {
        // Clears all preferences, then stores consent, a started game at this level and three
        // tutorials as seen, before the caller's pairs are applied.
        GameDevice.save(GameDevice.prefs().edit().clear().putBoolean("consent", true).putBoolean("started", true).putInt("level", level)
                .putBoolean("tut_coin", true).putBoolean("tut_cp", true).putBoolean("tut_exit", true), prefs);
        d = GameDevice.launch();
        // Waits until the menu has slid in, so CONTINUE takes the press.
        d.until(() -> d.screen() instanceof MainMenuScreen && f(d.screen(), "mState").equals(0));
    }

    /** Launches and continues the game in room level. */
    private GameScreen play(int level, Object... prefs) {
        launch(level, prefs);
        d.press(d.screen(), CONTINUE);
        return start();
    }

    /** Waits for the get-ready screen to take a touch, taps it and waits for the room. */
    private GameScreen start() {
        // A touch taken before mTimer reaches 0 is ignored, so this waits for that first.
        d.until(() -> d.screen() instanceof GetReadyScreen && f(d.screen(), "mTimer").equals(0));
        d.tap(Screen.getWidth() / 2, Screen.getHeight() / 2);
        d.until(() -> d.screen() instanceof GameScreen && d.dialog() == null);
        return (GameScreen) d.screen();
    }

    /** Starts room level and waits for its dialogs to close. */
    private GameScreen enter(int level) {
        GameScreen game = d.enter(level);
        // Waits out any tutorial dialog the room opens on entry.
        d.until(() -> d.dialog() == null);
        return game;
    }

    /** The back key and Quit in the in-game menu, to the idle main menu. */
    private void quit() {
        d.back();
        Screen ingame = d.dialog();
        // The in-game menu ignores presses until it has slid in.
        d.until(() -> f(ingame, "mState").equals(0));
        d.press(ingame, QUIT);
        d.until(() -> d.screen() instanceof MainMenuScreen && f(d.screen(), "mState").equals(0));
    }

    /**
     * Throws boomerangs at the boss until it falls, each from just left of it for one update, and
     * checks that the bar shows its stamina before each throw.
     */
    private void defeat(GameScreen game, Boss boss) {
        Player p = game.getPlayer();
        Button attack = game.getButton(ATTACK);
        int x = (int) p.centerX(), y = (int) p.bottom();
        while (boss.getStamina() > 0) {
            // Each pass first steps the game so a fresh frame shows the boss bar, then checks that
            // its red slots match the stamina.
            d.run(300);
            assertEquals(boss.getStamina(), fullSlots(boss.getBaseStamina()));
            int stamina = boss.getStamina();
            p.setDirection(Direction.RIGHT);
            // Stands the player 8 px left of the boss, facing right, so the throw hits at once.
            p.setPosition((int) boss.getBounds().left() - 8, (int) boss.getBounds().centerY() + 12);
            d.down(attack.getX() + 20, attack.getY() + 20, 1);
            d.run(10);
            d.up(attack.getX() + 20, attack.getY() + 20, 1);
            // Puts the player back, away from the boss, and then requires exactly one stamina
            // point lost per throw.
            p.setPosition(x, y);
            assertEquals(stamina - 1, boss.getStamina());
        }
    }

    /** How many of the boss bar's slots (top left, 8 px apart) the last frame shows red inside. */
    private int fullSlots(int slots) {
        Bitmap frame = d.frame();
        int full = 0;
        for (int i = 0; i < slots; i++) {
            // Slot i is sampled at x 4 and y i * 8 + 27 in screen units, scaled to the frame
            // bitmap's size.
            int pixel = frame.getPixel(4 * frame.getWidth() / Screen.getWidth(), (i * 8 + 27) * frame.getHeight() / Screen.getHeight());
            // A pixel counts as full when its red channel is above 0xc0 and its green channel
            // below 0x40.
            full += (pixel >> 16 & 0xff) > 0xc0 && (pixel >> 8 & 0xff) < 0x40 ? 1 : 0;
        }
        return full;
    }

    /** Taps the tutorial dialog shown, once each page is ready, until it has slid out. */
    private void dismiss() {
        Screen dialog = d.dialog();
        while (d.dialog() == dialog) {
            // A page is ready when the dialog is open and either its image timer is 0 or, for
            // text, every line is shown; the wait also ends if the dialog has changed.
            d.until(() -> d.dialog() != dialog || f(dialog, "mState").equals(0) && (f(dialog, "mImage") != null
                    ? f(dialog, "mImageTimer").equals(0) : f(dialog, "mCurrentLine").equals(lines(dialog).length)));
            d.tap(Screen.getWidth() / 2, Screen.getHeight() / 2);
            // Steps the game after each tap so the dialog can turn its page or begin sliding out.
            d.run(500);
        }
    }

    private boolean playing(String music) throws IOException {
        MediaPlayer player = (MediaPlayer) f(d.activity, "mMusicPlayer");
        // Opening the asset gives its start offset, which the transform put into the data source
        // string; try-with-resources closes the descriptor.
        try (AssetFileDescriptor asset = d.activity.getAssets().openFd(music)) {
            // With no player, for example while music is off, nothing is playing.
            return player != null && shadowOf(player).getDataSource().equals(
                    DataSource.toDataSource("asset@" + asset.getStartOffset()));
        }
    }

    /** The room's items as TYPE@tile column. */
    private static List<String> items(GameScreen game) {
        List<String> items = new ArrayList<>();
        for (Item item : (List<Item>) f(game, "mItems")) {
            if (item != null) {
                // Each entry is the item type and the tile column of its centre, for example
                // "COIN@11".
                items.add(item.getType() + "@" + game.getTilemap().toTileX(item.getBounds().centerX()));
            }
        }
        return items;
    }

    private static String[] lines(Screen dialog) {
        return (String[]) f(dialog, "mLines");
    }

    private static int coins(GameScreen game) {
        return (Integer) f(game, "mCoins");
    }

    private static Object f(Object owner, String name) {
        return GameDevice.field(owner, name);
    }

    /** Holds the room's left or right zone with pointer 0 until release. */
    private void hold(String zone) {
        Zone z = (Zone) f(d.screen(), zone);
        // 20 px inside the zone's corner, so the touch falls within it.
        mHeld = new int[] {z.getX() + 20, z.getY() + 20};
        d.down(mHeld[0], mHeld[1], 0);
    }

    private void release() {
        d.up(mHeld[0], mHeld[1], 0);
    }

    /** A short press of a button with a second finger (pointer 1). */
    private void tap(Button b) {
        // Presses and releases at the button's centre.
        d.down(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2, 1);
        d.run(20);
        d.up(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2, 1);
    }
}
