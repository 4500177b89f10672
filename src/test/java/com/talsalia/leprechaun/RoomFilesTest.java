/*
 * Checks that each of the 24 rooms loads with the player on a tile whose flag B is 1, an exit and
 * at least one key, and stays on screen through a second of play; then plays room 0 to its end by
 * walking right, jumping and waiting until the room is complete. Both tests call launch() first,
 * and stopGame stops the device after each test.
 */
package com.talsalia.leprechaun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;
import com.talsalia.engine.Zone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Issue 5: the room files 0.txt ... 23.txt. */
@RunWith(RobolectricTestRunner.class)
public class RoomFilesTest {
    private GameDevice d;

    @After
    public void stopGame() {
        if (d != null) {
            d.stop();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyRoomLoadsWithStartExitAndKey() {
        launch();
        for (int level = 0; level < 24; level++) {
            GameScreen game = d.enter(level);
            Tilemap map = game.getTilemap();
            Bounds player = game.getPlayer().getBounds();
            // bottom() - 1 probes one pixel above the box's bottom edge, so when that edge lies on
            // a tile boundary the tile checked is the one the player overlaps, not the one below.
            assertEquals("room " + level, 1, map.getFlagB(map.toTileX(player.centerX()), map.toTileY(player.bottom() - 1)));
            assertNotNull("room " + level, GameDevice.field(game, "mExitBounds"));
            // A key may be in any of three places: a loose item, an enemy's drop, or a tile with
            // cel 149 or 151 and flag A 2. Null list entries are skipped.
            boolean key = false;
            for (Item item : (List<Item>) GameDevice.field(game, "mItems")) {
                key |= item != null && item.getType() == Item.Type.KEY;
            }
            for (Enemy enemy : (Enemy[]) GameDevice.field(game, "mEnemies")) {
                key |= enemy != null && enemy.getItemDropType() == Item.Type.KEY;
            }
            for (int x = 0; x < map.getCols(); x++) {
                for (int y = 0; y < map.getRows(); y++) {
                    key |= (map.getCel(x, y) == 149 || map.getCel(x, y) == 151) && map.getFlagA(x, y) == 2;
                }
            }
            assertTrue("room " + level, key);
            // After a second of play the device must still show the same screen object, so the
            // room neither ended nor was replaced.
            d.run(1000);
            assertTrue("room " + level, d.screen() == game);
        }
    }

    @Test
    public void roomZeroWalksJumpsTakesTheKeyAndLeavesThroughTheDoor() {
        launch();
        GameScreen game = d.enter(0);
        d.run(500);
        Player player = game.getPlayer();
        Tilemap map = game.getTilemap();
        double startX = player.centerX(), ground = player.bottom();
        Zone right = (Zone) GameDevice.field(game, "mRightButton");
        // The press lands 20 px inside the right button's zone, as pointer 0, and stays down while
        // the player walks.
        d.down(right.getX() + 20, right.getY() + 20, 0);
        d.run(300);
        assertTrue(player.centerX() > startX);
        // A second pointer at the bottom-right corner must lift the player more than 16 px within
        // 300 ms.
        d.down(Screen.getWidth() - 20, Screen.getHeight() - 20, 1);
        d.run(300);
        assertTrue(player.bottom() < ground - 16);
        d.up(Screen.getWidth() - 20, Screen.getHeight() - 20, 1);
        boolean opened = false;
        // Polls in 50 ms steps for at most 20 s, noting whether the exit was ever open, until the
        // room's screen is replaced.
        for (int ms = 0; d.screen() == game; ms += 50) {
            assertTrue(ms < 20000);
            opened |= !(Boolean) GameDevice.field(game, "mExitClosed");
            d.run(50);
        }
        assertTrue(map.getCameraX() > 0);
        assertTrue(opened);
        assertEquals(1, GameDevice.field(game, "mKeys"));
        assertTrue(d.screen() instanceof RoomCompleteScreen);
        assertEquals(1, Screen.loadInteger("level", 0));
    }

    /** Launches the game past its logo, with the intro, move tutorial and consent seen. */
    private void launch() {
        GameDevice.prefs().edit()
                .putBoolean("consent", true).putBoolean("tut_intro", true).putBoolean("tut_move", true).commit();
        d = GameDevice.launch();
        d.until(() -> d.screen() instanceof MainMenuScreen);
    }
}
