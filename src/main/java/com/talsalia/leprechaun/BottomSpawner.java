/*
 * Spawns enemies of one type on top of a tile, keeping at most one living jumping skull or two of
 * the other types. A countdown starts at 200 updates and resets to 400 after each spawn. Smoke
 * appears 50 updates before each enemy, and facing alternates between spawns. Spawned enemies are
 * linked back through setConnectedEnemy, and connectedEnemyRemoved decrements the count, freeing a
 * slot.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

/** A tile enemy that spawns other enemies on top of itself. */
public class BottomSpawner extends Enemy {
	enum Type {
		RAT,
		RUNNER,
		FIREHOG,
		JUMPING_SKULL
	}

	private static final int SPAWN_DELAY = 400;
	
	/** Number of living enemies spawned by this spawner, and the maximum allowed. */
	private int mSpawns, mMaxSpawns;
	private int mSpawnTimer;
	private int mTileX, mTileY;
	private int mSpawnCenterX, mSpawnBottomY;
	private Type mType;
	private boolean mSpawnLeft;
	private Image mImage;
	private SoundEffect mSound;
	
	BottomSpawner(GameScreen gameScreen, int tileX, int tileY, Type type) {
		super(gameScreen);
		Tilemap tilemap = gameScreen.getTilemap();
		mTileX = tileX;
		mTileY = tileY;
		mType = type;
		if (mType == Type.JUMPING_SKULL) {
			mMaxSpawns = 1;
		}
		else {
			mMaxSpawns = 2;
		}
		// The spawn point is the tile's horizontal center at its top edge, so new enemies start
		// standing on the spawner.
		mSpawnCenterX = tileX * tilemap.getCelWidth() + tilemap.getCelWidth() / 2;
		mSpawnBottomY = tileY * tilemap.getCelHeight();
		mImage = gameScreen.getTilemap().getImage();
		mBounds = new Bounds(mImage, tileX * tilemap.getCelWidth(), tileY * tilemap.getCelHeight());
		mSound = Screen.getSoundEffect("sfx/enemy_spawn.ogg");
		mSpawnTimer = SPAWN_DELAY / 2;
		mSpawnLeft = Screen.randomBoolean();
	}

	/**
	 * The argument is unused; any connected removal frees one slot.
	 */
	void connectedEnemyRemoved(Enemy enemy) {
		mSpawns--;
	}

	boolean update(Player player) {
		// The countdown pauses while the player is within 32 pixels horizontally, not below the
		// spawner, and last grounded no more than 32 pixels above its top. It does not pause once
		// the timer is below 50, so a spawn announced by smoke always completes.
		if (mSpawns < mMaxSpawns && (player == null || mSpawnTimer < SPAWN_DELAY/8 || Math.abs(player.centerX() - mBounds.centerX()) >= 32 || player.top() > mBounds.bottom() || player.lastGroundY() < mBounds.top() - 32)) {
			mSpawnTimer--;
			if (mSpawnTimer == SPAWN_DELAY/8) {
				mGameScreen.addSmoke(mBounds.centerX(), mBounds.top() - 8, true);
			}
			else if (mSpawnTimer == 0) {
				mSpawnTimer = SPAWN_DELAY;
				Enemy enemy = null;
				// Each case builds the enemy, sets its facing, calls spawn, links it back and
				// counts it before it is added.
				switch (mType) {
					case RAT:
						enemy = new Rat(mGameScreen, mSpawnCenterX, mSpawnBottomY);
						((Rat)enemy).setDirection(mSpawnLeft ? Direction.LEFT : Direction.RIGHT);
						((Rat)enemy).spawn();
						enemy.setConnectedEnemy(this);
						mSpawns++;
						break;
					case RUNNER:
						enemy = new Runner(mGameScreen, mSpawnCenterX, mSpawnBottomY);
						((Runner)enemy).setDirection(mSpawnLeft ? Direction.LEFT : Direction.RIGHT);
						((Runner)enemy).spawn();
						enemy.setConnectedEnemy(this);
						mSpawns++;
						break;
					case FIREHOG:
						enemy = new FireHog(mGameScreen, mSpawnCenterX, mSpawnBottomY);
						((FireHog)enemy).setDirection(mSpawnLeft ? Direction.LEFT : Direction.RIGHT);
						((FireHog)enemy).spawn();
						enemy.setConnectedEnemy(this);
						mSpawns++;
						break;
					case JUMPING_SKULL:
						enemy = new JumpingSkull(mGameScreen, mSpawnCenterX, mSpawnBottomY);
						((JumpingSkull)enemy).setDirection(mSpawnLeft ? Direction.LEFT : Direction.RIGHT);
						((JumpingSkull)enemy).spawn();
						enemy.setConnectedEnemy(this);
						mSpawns++;
						break;
				}
				mGameScreen.addEnemy(enemy);
				mSpawnLeft = !mSpawnLeft;
				final Tilemap tilemap = mGameScreen.getTilemap();
				// The spawn sound plays only when the spawner is visible, panned to its screen x
				// at volume 0.4.
				if (tilemap.visible(mBounds)) {
					Screen.playSoundAtX(mSound, (int)tilemap.toScreenX(mBounds.centerX()), 0.4f);
				}
			}
		}
		// Always true, so this spawner never removes itself.
		return true;
	}

	void draw(Graphics g, boolean shadow) {
		if (!shadow) {
			// Draws fixed cel 4*37 = 148 of the tilemap image at the tile; the shadow pass draws
			// nothing.
			g.drawImageCel(mImage, (int)mBounds.mX, (int)mBounds.mY, 4 * 37);
		}
	}
}
