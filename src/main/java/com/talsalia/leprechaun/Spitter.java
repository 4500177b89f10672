/*
 * A turret fixed on a blocked tile that runs a six-frame firing animation on a timer. On frame 3
 * it launches a SpitterFire from the side it faces. Each shot is linked back with
 * setConnectedEnemy, and connectedEnemyRemoved decrements mSpawns. That count caps live shots at
 * two, so the cap relies on those callbacks arriving. Drawing and the shadow follow mFrame.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

/**
 * Enemy spitting fireballs
 */
public class Spitter extends Enemy {

	/** Ticks between attacks */
	private static final int ATTACK_DELAY = 200;

	/** Image showing animation frames */
	private Image mImage;
	
	/** Image showing shadow and animation frames */
	private Image mShadowImage;

	/** Coordinats in tiles */
	private int mTileX;
	private int mTileY;
	
	/** Timer used for frame animation */
	private int mFrameTimer;
	
	/** Sound performed when shooting */
	private SoundEffect mShootSound;
	
	/** Ticks until next attack. When this is zero, the attack is initiated, 
	 * followed by ATTACK_DELAY ticks spacing longer. */
	private int mAttackTimer;
	
	/** Looking direction */
	private Direction mDirection;
	
	/** Current animation frame */
	private int mFrame;
	
	/** Number of active spawns */
	private int mSpawns;
	
	/** Constructor */
	Spitter(GameScreen gameScreen, int tileX, int tileY, Direction direction) {
		super(gameScreen);

		Tilemap tilemap = gameScreen.getTilemap();
		mTileX = tileX;
		mTileY = tileY;
		mDirection = direction;
		// Marks the tile blocked in the tilemap so tile collision treats the spitter's cell as
		// solid.
		tilemap.setBlocked(mTileX, mTileY, true);
		
		if (mDirection == Direction.LEFT) {
			mImage = Screen.getImage("enemy_6_gray_left.png", 6, 1);
			mShadowImage = Screen.getImage("enemy_6_gray_left_shadow.png", 6, 1);
		} else {
			mImage = Screen.getImage("enemy_6_gray_right.png", 6, 1);
			mShadowImage = Screen.getImage("enemy_6_gray_right_shadow.png", 6, 1);
		}
		mShootSound = Screen.getSoundEffect("sfx/enemy_shoot.ogg");

		mBounds = new Bounds(mImage, mTileX * tilemap.getCelWidth(), 
				mTileY * tilemap.getCelHeight());
		
		// Flag A on the tile staggers the first shot by 100 ticks per unit. A flag of 1 gives 300
		// ticks.
		mAttackTimer = ATTACK_DELAY + 
				tilemap.getFlagA(mTileX, mTileY) * 100;
	}

	@Override
	void connectedEnemyRemoved(Enemy connectedEnemy) {
		--mSpawns;
	}

	@Override
	boolean update(Player player) {
		Tilemap tilemap = mGameScreen.getTilemap();
		
		// Countdown ticks until next attack
		if (mAttackTimer-- <= 0) {
			if (mSpawns < 2) {
				mAttackTimer += ATTACK_DELAY;
				mFrame = 1;
				mFrameTimer = 0;
			}
		}
		
		if (mFrame > 0) {
			// Frames advance every 15 ticks, from 1 to 5, then wrap to the idle frame 0. Frame 3,
			// the shot, comes 30 ticks after the trigger.
			mFrameTimer = (mFrameTimer + 1) % 15;
			if (mFrameTimer == 0) {
				mFrame = (mFrame + 1) % 6;
				if (mFrame == 3) {
					// The sound only plays while on screen, but the shot spawns either way.
					if (tilemap.visible(mBounds)) {
						Screen.playSoundAtX(mShootSound, 
								(int) tilemap.toScreenX(mBounds.centerX()), 
								0.6f);
					}
					
					Enemy fire = null;
					if (mDirection == Direction.RIGHT) {
						// The shot starts at the facing edge, one pixel below centre. A smoke puff
						// appears 6 pixels further out.
						fire = new SpitterFire(mGameScreen, mBounds.right(), 
								mBounds.centerY() + 1, Direction.RIGHT);
						mGameScreen.addSmoke(mBounds.right() + 6, 
								mBounds.centerY() + 1, true);
					} else {
						fire = new SpitterFire(mGameScreen, mBounds.left(), 
								mBounds.centerY() + 1, Direction.LEFT);
						mGameScreen.addSmoke(mBounds.left() - 6, 
								mBounds.centerY() + 1, true);
					}
					fire.setConnectedEnemy(this);
					mGameScreen.addEnemy(fire);
					// This is matched by the decrement in connectedEnemyRemoved when the shot goes
					// away.
					++mSpawns;
				}
			}
		}
		return true;
	}

	@Override
	void draw(Graphics g, boolean shadow) {
		if (shadow) {
			g.drawImageCel(mShadowImage, (int) mBounds.mX + 6, 
					(int) mBounds.mY + 6, mFrame);
		} else {
			g.drawImageCel(mImage, (int) mBounds.mX, 
					(int) mBounds.mY, mFrame);
		}
	}

}
