package com.talsalia.leprechaun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Button;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;
import com.talsalia.engine.Zone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Issue 7, items 1 to 5: moving, throwing, items, hazards, lifts and switches, played in the real
 * rooms through the on-screen zones and buttons, and the enemies with no player. Positions are
 * game pixels; tiles are 16 px and the floor of most rooms is at y 192.
 */
@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
    private static final String[] TUTORIALS = {"intro", "move", "rat", "bat", "bounce", "switch",
            "skipper", "fire", "pot", "firehog", "ironface", "redeye", "invisible", "skull", "death",
            "exit", "coin", "1up", "heart", "cp", "bomb"};
    private GameDevice d;
    private GameScreen game;
    private Player player;

    @After
    public void stopGame() {
        if (d != null) {
            d.stop();
        }
    }

    // 1. Moving

    @Test
    public void zonesWalkJumpButtonJumpsHigherHeldAndOneWayPlatformsHoldFromAbove() {
        start(16);
        hold("mLeftButton", 400);
        assertEquals(22, player.centerX(), 0.01); // stopped by the left wall at x 16
        assertEquals(192, player.bottom(), 0.01);
        double hop = jump(50), leap = jump(700);
        assertTrue(hop + " " + leap, hop > 8 && hop < 20 && leap > 45);
        hold("mRightButton", 1000); // under the one-way platform at x 80-127, top 160
        jump(1200); // up through it, and it holds the landing
        assertEquals(160, player.bottom(), 0.01);
    }

    @Test
    public void iceSlidesBounceBlocksThrowUpAndCeilingsStopJumps() {
        start(13); // ice from x 96 to 175
        hold("mRightButton", 200);
        double x = player.centerX();
        d.run(1000);
        assertTrue(player.centerX() - x < 5); // the stone floor stops the walk at once
        walkRightTo(112);
        x = player.centerX();
        d.run(1000);
        assertTrue(player.centerX() - x > 40); // released on the ice, the player slides on

        enter(3); // bounce blocks at x 128-159, a platform above x 176-335 with its underside at 144
        double top = 192;
        press("mRightButton", 1);
        while (player.centerX() < 180) {
            d.run(10);
            top = Math.min(top, player.bottom());
        }
        assertTrue("bounce " + (192 - top), 192 - top > 15 && 192 - top < 30);
        release("mRightButton", 1);
        assertEquals(24, jump(700), 0.01); // under the platform the head stops at its underside
    }

    // 2. Throwing

    @Test
    public void actionButtonThrowsTheBoomerangWhichKnocksOutARatAndReturns() {
        start(1);
        Rat rat = enemy(Rat.class);
        Item.Type drop = rat.getItemDropType();
        int drops = count(drop);
        until(() -> rat.getBounds().centerX() - player.centerX() < 56, 5000);
        tap("mAttackButton");
        until(() -> game.getBoomerang() == null, 3000);
        assertFalse(alive(rat));
        assertEquals(drops + 1, count(drop));
        assertEquals(3, player.getStamina());
    }

    @Test
    public void wallsSendTheBoomerangBackAndEnemiesTakeTheirNumberOfHits() {
        start(6);
        tap("mLeftButton"); // face the wall at x 16
        press("mAttackButton", 2);
        until(() -> game.getBoomerang() != null, 100);
        double left = player.centerX();
        for (int ms = 0; game.getBoomerang() != null; ms += 10) {
            assertTrue(ms < 300); // a throw in the open takes a second
            left = Math.min(left, game.getBoomerang().getBounds().left());
            d.run(10);
        }
        release("mAttackButton", 2);
        assertTrue(left + "", left > 8 && left < 16);
        tap("mRightButton");
        assertEquals(2, hitsToDefeat(Runner.class));
        enter(19);
        assertEquals(3, hitsToDefeat(JumpingSkull.class));
        enter(2);
        assertEquals(1, hitsToDefeat(Bat.class));
    }

    // 3. Items

    @Test
    public void coinsCountTheStarSavesTheSpotAJewelScoresAndTheKeyOpensTheExit() {
        start(3);
        walkRightTo(100); // the coin at x 72 and the star at x 88
        assertEquals(1, value("mCoins"));
        enter(3); // a new try of the room, as after a lost life
        assertEquals(88, player.centerX(), 0.01);
        assertEquals(1, value("mCoins"));
        press("mJumpButton", 2); // held: a jump, then the bounce block throws the player high
        d.run(1200);
        press("mRightButton", 1); // onto the platform: the jewel at x 200, the key at 264, the door
        until(() -> !(Boolean) GameDevice.field(game, "mExitClosed"), 6000);
        assertEquals(100, value("mScore"));
        assertEquals(1, value("mKeys"));
        assertEquals(Player.State.MOVING_TO_EXIT, player.getState());
    }

    @Test
    public void aNewTryStartsAtTheStarWithTheRoomAsItWasThen() {
        start(13);
        walkRightTo(250); // the star at x 88, a coin at 136, the key at 200, a jewel at 248
        assertEquals(1, value("mCoins"));
        assertEquals(1, value("mKeys"));
        assertEquals(100, value("mScore"));
        enter(13);
        assertEquals(88, player.centerX(), 0.01);
        assertEquals(0, value("mCoins") + value("mKeys") + value("mScore"));
        assertEquals(Arrays.asList(0, 1, 1, 1), Arrays.asList(count(Item.Type.CHECKPOINT),
                count(Item.Type.COIN), count(Item.Type.KEY), count(Item.Type.GREEN_JEWEL)));
    }

    @Test
    public void the25thCoinGivesALifeAndAHeartRestoresStaminaUpToThree() {
        launch();
        Screen.saveInteger("coins", 24);
        enter(2); // a heart at x 72, a coin at 104, bats above
        walkRightTo(110);
        assertEquals(0, value("mCoins"));
        assertEquals(4, value("mLives"));
        assertEquals(1, count(Item.Type.HEART)); // passed over at full stamina
        until(() -> player.getStamina() == 2, 10000); // a bat dives at the player
        press("mLeftButton", 1);
        until(() -> count(Item.Type.HEART) == 0, 3000);
        assertEquals(3, player.getStamina());
    }

    @Test
    public void aCarriedBombIsThrownAndBlowsUpFragileBlocksWhichReleaseTheirItem() {
        start(10); // a bomb on the floor left of fragile blocks at x 272-287, a key in the lowest
        int bombX = (int) item(Item.Type.BOMB).getBounds().centerX();
        player.setPosition(bombX - 24, 192);
        walkRightTo(bombX + 8);
        assertEquals(Item.Type.BOMB, player.carries());
        tap("mAttackButton"); // thrown against the blocks
        assertNull(player.carries());
        hold("mLeftButton", 800); // out of the blast
        Tilemap map = game.getTilemap();
        until(() -> map.getCel(17, 11) < 0 && map.getCel(17, 10) < 0, 4000);
        assertEquals(1, count(Item.Type.KEY));
        assertEquals(3, player.getStamina());
        walkRightTo(bombX + 8); // the bomb is back at its spot
        assertEquals(Item.Type.BOMB, player.carries());
    }

    // 4. Hazards

    @Test
    public void crusherAndSpikesCostStaminaAndTheLastPointPlaysTheDeathFall() {
        start(10);
        standAt(enemy(Crusher.class));
        until(() -> player.getStamina() == 2, 3000);
        d.run(1000);
        for (Enemy e : enemies()) {
            if (e instanceof Spikes && e.getBounds().bottom() == 192) {
                standAt(e); // on the spikes in the floor
            }
        }
        until(() -> player.getStamina() == 1, 4000);
        until(() -> player.isDead(), 4000);
        assertNull(GameDevice.field(d.activity, "mMusicPlayer"));
        until(() -> player.top() > 192, 3000); // falls through the floor
    }

    @Test
    public void anEnemysTouchAndFireCostAPoint() {
        start(1);
        until(() -> player.getStamina() == 2, 8000); // the first rat runs into the player
        enter(7);
        standAt(enemy(TopSpitter.class)); // under a fire spitter in the ceiling
        until(() -> player.getStamina() == 2, 3000);
    }

    // 5. Lifts and switches

    @Test
    public void aSwitchStartsItsLiftWhileTheCameraLooksAndTheLiftCarriesThePlayer() {
        start(4); // a switch at x 96-111, linked to a lift at x 208-255
        LiftSwitch button = enemy(LiftSwitch.class);
        VerticalLift lift = enemy(VerticalLift.class);
        assertFalse(lift.isActive());
        walkRightTo(100);
        jump(300); // down onto the switch
        assertTrue(player.getCarrier() == button);
        Tilemap map = game.getTilemap();
        int cameraX = map.getCameraX(), farthest = cameraX;
        until(() -> GameDevice.field(game, "mFocusEnemy") == lift, 1000);
        while (GameDevice.field(game, "mFocusEnemy") != null) {
            d.run(10);
            farthest = Math.max(farthest, map.getCameraX());
        }
        assertTrue(lift.isActive());
        assertEquals(map.getWidth() - Screen.getWidth(), farthest);
        assertEquals(cameraX, map.getCameraX());
        walkRightTo(226);
        until(() -> lift.getBounds().top() >= 184, 6000);
        jump(1000);
        assertTrue(player.getCarrier() == lift);
        until(() -> player.bottom() <= 80, 4000); // up to the ledge at y 80
    }

    @Test
    public void aFallingLiftSinksUnderThePlayerAndBlockSwitchesShowAndHideBlocks() {
        start(13);
        FallingLift lift = enemy(FallingLift.class);
        double top = lift.getBounds().top();
        player.setPosition((int) lift.getBounds().centerX(), (int) top - 1);
        until(() -> player.getCarrier() == lift, 500);
        d.run(500);
        assertTrue(lift.getBounds().top() > top + 20);
        assertEquals(lift.getBounds().top(), player.bottom(), 0.01);

        enter(18); // a block switch at x 80-95; a hidden block at tile (7, 10)
        Tilemap map = game.getTilemap();
        assertFalse(map.hasObstacle(7, 10));
        tap("mAttackButton");
        until(() -> map.hasObstacle(7, 10), 1000);
        until(() -> game.getBoomerang() == null, 2000);
        d.run(300);
        tap("mAttackButton");
        until(() -> !map.hasObstacle(7, 10), 1000);
        // A box in the left wall with room only to its right is moved right, out of the wall.
        Bounds box = new Bounds(2, 176, 12, 16);
        game.fixPositionHack(box);
        assertEquals(16, box.mX, 0.01);
    }

    // With no player

    @Test
    public void enemiesBossesAndAFlyingBoomerangGoOnWithNoPlayer() throws ReflectiveOperationException {
        launch();
        for (int level = 0; level < 24; level++) {
            enter(level);
            for (Enemy e : enemies()) {
                for (int i = 0; e != null && i < 600; i++) {
                    e.update(null); // patrols, hovers, walks and attacks with nobody to aim at
                }
                // The bat boss pauses and the hog boss charges at the player, who then goes.
                String state = e instanceof BigBat ? "PAUSING" : e instanceof BigFireHog ? "RUNNING" : null;
                for (int i = 0; state != null && !state.equals(GameDevice.field(e, "mState").toString()); i++) {
                    assertTrue(i < 3000);
                    int ahead = GameDevice.field(e, "mDirection") == Direction.LEFT ? -40 : 40;
                    player.setPosition((int) e.getBounds().centerX() + ahead, (int) player.bottom());
                    e.update(player);
                }
                for (int i = 0; state != null && i < 200; i++) {
                    e.update(null);
                }
            }
        }
        enter(1);
        tap("mAttackButton");
        until(() -> game.getBoomerang() != null, 100);
        Field playerField = GameScreen.class.getDeclaredField("mPlayer");
        playerField.setAccessible(true);
        playerField.set(game, null);
        for (int i = 0; i < 100; i++) {
            game.getBoomerang().update();
        }
        playerField.set(game, player);
    }

    // Helpers

    /** Launches the game past its logo with every tutorial seen, then starts room level. */
    private void start(int level) {
        launch();
        enter(level);
    }

    private void launch() {
        GameScreen.clearCheckPoint();
        SharedPreferences.Editor prefs = GameDevice.prefs()
                .edit().putBoolean("consent", true);
        for (String name : TUTORIALS) {
            prefs.putBoolean("tut_" + name, true);
        }
        prefs.commit();
        d = GameDevice.launch();
        until(() -> d.screen() instanceof MainMenuScreen, 30000);
    }

    /** Starts room level the way GetReadyScreen does, and waits for its fade-in. */
    private void enter(int level) {
        game = d.enter(level);
        player = game.getPlayer();
        d.run(500);
    }

    private int[] spot(String control) {
        Object c = GameDevice.field(game, control);
        if (c instanceof Zone) {
            Zone z = (Zone) c;
            return new int[] {z.getX() + z.getWidth() / 2, z.getY() + z.getHeight() / 2};
        }
        Button b = (Button) c;
        return new int[] {b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2};
    }

    private void press(String control, int finger) {
        d.down(spot(control)[0], spot(control)[1], finger);
    }

    private void release(String control, int finger) {
        d.up(spot(control)[0], spot(control)[1], finger);
    }

    private void tap(String control) {
        d.tap(spot(control)[0], spot(control)[1]);
    }

    private void hold(String control, int ms) {
        press(control, 1);
        d.run(ms);
        release(control, 1);
    }

    private void walkRightTo(double x) {
        press("mRightButton", 1);
        until(() -> player.centerX() >= x, 10000);
        release("mRightButton", 1);
    }

    /** Holds the jump button for ms, waits for the landing and returns the height reached. */
    private double jump(int ms) {
        double ground = player.bottom(), top = ground;
        press("mJumpButton", 2);
        for (int t = 0; t < ms || !player.isOnGround(); t += 10) {
            assertTrue(t < 5000);
            d.run(10);
            top = Math.min(top, player.bottom());
            if (t + 10 == ms) {
                release("mJumpButton", 2);
            }
        }
        return ground - top;
    }

    private void until(BooleanSupplier condition, int ms) {
        for (int t = 0; !condition.getAsBoolean(); t += 10) {
            assertTrue("gave up after " + ms + " ms", t < ms);
            d.run(10);
        }
    }

    /**
     * Keeps throwing at the nearest enemy of type when it is in reach (a bat only at the bottom of
     * its dive), and counts the throws that hit it until it is gone.
     */
    private int hitsToDefeat(Class<? extends Enemy> type) {
        Enemy e = enemy(type);
        int hits = 1, counted = Boomerang.getId();
        for (int t = 0; alive(e); t += 10) {
            assertTrue(t < 15000);
            if (e.getLastBoomerangHitId() == Boomerang.getId() && counted != Boomerang.getId()) {
                counted = Boomerang.getId();
                hits++;
            }
            double dx = e.getBounds().centerX() - player.centerX();
            boolean inReach = type == Bat.class ? e.getBounds().centerY() > 160 && Math.abs(dx) < 24 : dx > 0 && dx < 56;
            if (game.getBoomerang() == null && inReach) {
                tap("mAttackButton");
            } else {
                d.run(10);
            }
        }
        return hits;
    }

    private List<Enemy> enemies() {
        return Arrays.asList((Enemy[]) GameDevice.field(game, "mEnemies"));
    }

    /** The enemy of type nearest to the player. */
    private <T extends Enemy> T enemy(Class<T> type) {
        T found = null;
        for (Enemy e : enemies()) {
            if (type.isInstance(e) && (found == null || Math.abs(e.getBounds().centerX() - player.centerX())
                    < Math.abs(found.getBounds().centerX() - player.centerX()))) {
                found = type.cast(e);
            }
        }
        return found;
    }

    private void standAt(Enemy e) {
        player.setPosition((int) e.getBounds().centerX(), 192);
    }

    private boolean alive(Enemy e) {
        return enemies().contains(e);
    }

    @SuppressWarnings("unchecked")
    private List<Item> items() {
        return (List<Item>) GameDevice.field(game, "mItems");
    }

    private Item item(Item.Type type) {
        for (Item item : items()) {
            if (item != null && item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    private int count(Item.Type type) {
        int n = 0;
        for (Item item : items()) {
            n += item != null && item.getType() == type ? 1 : 0;
        }
        return n;
    }

    private int value(String field) {
        return (Integer) GameDevice.field(game, field);
    }
}
