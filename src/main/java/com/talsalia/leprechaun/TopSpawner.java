/*
 * A ceiling tile that releases one enemy of its Type below itself at a time. The countdown runs
 * only while no spawn is alive. While the timer is 50 or more, it pauses when the player is near
 * and below. A smoke puff appears at 50, and the enemy is created at 0. connectedEnemyRemoved
 * lowers the count and restarts the 400-tick delay, which closes the cycle.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class TopSpawner extends Enemy {

	private static final int SPAWN_DELAY = 400;

	enum Type {
		BAT,
		VERTICAL_EYE,
		HORIZONTAL_EYE
	}

	private Type mType;
	private int mSpawns;
	private int mSpawnTimer;
	private boolean mSpawnLeft;
	private boolean mSpawnClose;

	private int mTileX;
	private int mTileY;
	private int mCenterX;
	private int mBottomY;
	private int mMaxSpawns;
	
	private Image mImage;
	
	private SoundEffect mSound;
	
	TopSpawner(GameScreen gameScreen, int tileX, int tileY, Type type) {
		super(gameScreen);
		
		Tilemap tilemap = gameScreen.getTilemap();

		mType = type;
		mTileX = tileX;
		mTileY = tileY;
		
		mImage = tilemap.getImage();
		
		// The centre uses integer division and the bottom is the lower edge of the tile. Both are
		// spawn anchors.
		mCenterX = mTileX * tilemap.getCelWidth() + tilemap.getCelWidth() / 2;
		mBottomY = (mTileY + 1) * tilemap.getCelHeight();

		// These bounds use the tilemap image's cel size, while the anchors above use the tilemap's
		// cel size.
		mBounds = new Bounds(mImage, mTileX * mImage.getCelWidth(), 
				mTileY * mImage.getCelHeight());
		
		mSound = Screen.getSoundEffect("sfx/enemy_spawn.ogg");

		// The first spawn comes after 200 ticks, sooner than the 400-tick delay used afterwards.
		mSpawnTimer = 200;
		mSpawnLeft = Screen.randomBoolean();
		mMaxSpawns = 1;
	}

	/**
	 * This only affects HORIZONTAL_EYE, giving it a closer start (16 instead of 24) and 24 instead
	 * of 32 passed to spawn.
	 */
	void setSpawnClose(boolean close) {
		mSpawnClose = close;
	}

	@Override
	void connectedEnemyRemoved(Enemy connectedEnemy) {
		--mSpawns;
		mSpawnTimer = SPAWN_DELAY;
	}

	@Override
	boolean update(Player player) {
		if (mSpawns == 0) {
			// The timer ticks unless all of these hold: a player exists, the timer is at least 50,
			// the player is within 32 pixels horizontally, the player's top is no more than 24
			// below the bottom, and the player's last ground is at or below the top. Once under
			// 50, the countdown always finishes.
			if (player == null || mSpawnTimer < 50 || 
					Math.abs(player.centerX() - mBounds.centerX()) >= 32 ||
					player.top() > mBounds.bottom() + 24 ||
					player.lastGroundY() < mBounds.top()) {
				--mSpawnTimer;
				// Smoke warns 50 ticks ahead, 8 pixels below the tile.
				if (mSpawnTimer == 50) {
					mGameScreen.addSmoke(mBounds.centerX(), 
							mBounds.bottom() + 8, true);
				} else if (mSpawnTimer == 0) {
				
					Enemy newEnemy = null;
					mSpawnTimer = SPAWN_DELAY;
					switch (mType) {
					case BAT :
						// A bat starts 18 pixels below the tile's bottom edge, and a VerticalEye
						// starts right at that edge.
						newEnemy = new Bat(mGameScreen, 
								mCenterX, mBottomY + 18);
						((Bat) newEnemy).spawn();
						newEnemy.setConnectedEnemy(this);
						++mSpawns;
						break;
					case VERTICAL_EYE :
						newEnemy = new VerticalEye(mGameScreen, 
								mCenterX, mBottomY);
						((VerticalEye) newEnemy).spawn();
						newEnemy.setConnectedEnemy(this);
						++mSpawns;
						break;
					case HORIZONTAL_EYE :
						if (mSpawnClose) {
							newEnemy = new HorizontalEye(mGameScreen, mCenterX, 
									mBottomY + 16, 8);
							((HorizontalEye) newEnemy).spawn(24);
						} else {
							newEnemy = new HorizontalEye(mGameScreen, mCenterX, 
									mBottomY + 24);
							((HorizontalEye) newEnemy).spawn(32);
						}
						newEnemy.setConnectedEnemy(this);
						++mSpawns;
						break;
					default : break; 
					}
					
					// The new enemy is registered before the sound. The sound plays only if the
					// spawner is visible.
					mGameScreen.addEnemy(newEnemy);
					
					Tilemap tilemap = mGameScreen.getTilemap();
					if (tilemap.visible(mBounds)) {
						Screen.playSoundAtX(mSound, (int) 
								tilemap.toScreenX(mBounds.centerX()), 0.4f);
					}
				}
			}
		}
		
		return true;
	}

	@Override
	void draw(Graphics g, boolean shadow) {
		if (!shadow) {
			// Only a tile cel is drawn, with no shadow.
			g.drawImageCel(mImage, (int) mBounds.mX, (int) mBounds.mY, 147);
		}
	}

}
