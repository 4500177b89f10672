/*
 * A ceiling enemy driven by a three-state machine. In WAITING it watches for a player below it
 * within 40 pixels horizontally, while no drip is alive. OPENING steps frames up every 5 ticks and
 * drops a FireDrip at frame 9. CLOSING steps frames back every 10 ticks until frame 0. The hit box
 * height follows the frame. Touching it hurts the player, and it takes three boomerang hits with a
 * short pause between them.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class TopSpitter extends Enemy {

	/** Possible enemy states */
	private enum State {
		WAITING,
		OPENING,
		CLOSING
	}

	/** Current state */
	private State mState;
	
	/** Imafges representing enemy state */
	private Image mImage;
	private Image mShadowImage;
	
	/** Sound played when shooting */
	private SoundEffect mShootSound;
	
	/** Current animation frame */
	private int mFrame;
	
	/** Animation frame timer, used to control animation speed */
	private int mFrameTimer;

	/** Number of active spawns */
	private int mSpawns;
	
	/** Y coordinate of the ground below the spitter */
	private double mGroundY;
	
	/**
	 * Ticks left during which boomerangs pass through. While it is above zero, the hurt cels in
	 * the strip's second row are shown.
	 */
	private int mHitTimer;
	/**
	 * Boomerang hits remaining. The third hit whacks it.
	 */
	private int mStamina;
	
	/**
	 * Creates new instance of TopSpitter
	 * @param tileY y coordinate of the spitter's tile
	 */
	TopSpitter(GameScreen gameScreen, int tileX, int tileY) {
		super(gameScreen);
		
		Tilemap tilemap = gameScreen.getTilemap();

		mImage = Screen.getImage("enemy_3.png", 9, 2);
		mShadowImage = Screen.getImage("enemy_3_shadow.png", 9, 1);
		mShootSound = Screen.getSoundEffect("sfx/enemy_fire.ogg");

		// The hit box sits on the tile, raised 3 pixels.
		mBounds = new Bounds(mImage, tilemap.getCelWidth() * tileX, 
				tilemap.getCelHeight() * tileY - 3);

		// Find which tile ground is on
		while (!tilemap.hasObstacle(tileX, tileY)) {
			++tileY;
		}
		mGroundY = tileY * tilemap.getCelHeight();
		
		// Start in waiting state
		mState = State.WAITING;
		mStamina = 3;
	}

	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		// While the hit timer runs, the boomerang passes with no effect.
		if (mHitTimer > 0) {
			return BoomerangResult.NOTHING;
		}
		boomerang.forceBack();
		--mStamina;
		// Stamina goes 3 to 2 (JUST_HIT), 2 to 1 (JUST_HIT), then 1 to 0 (WHACKED).
		if (mStamina > 0) {
			mHitTimer = 25;
			return BoomerangResult.JUST_HIT;
		}
		return BoomerangResult.WHACKED;
	}

	@Override
	double itemDropX() {
		return mBounds.centerX();
	}

	@Override
	double itemDropY() {
		return mBounds.top() + 16;
	}

	@Override
	boolean hitByBomb(double dirX, double dirY) {
		return false;
	}

	@Override
	void connectedEnemyRemoved(Enemy connectedEnemy) {
		--mSpawns;
	}

	@Override
	boolean update(Player player) {
		if (player != null) {
			if (player.getBounds().intersects(mBounds)) {
				// Pushes the player away from the centre: −1 if the player is left of it, 1
				// otherwise.
				player.hit(player.centerX() < mBounds.centerX() ?
						-1 : 1, -1);
			}
		}
		
		if (mHitTimer > 0) {
			--mHitTimer;
		}

		if (mState == State.WAITING) {
			if (player != null && mSpawns == 0) {
				// The player's centre must be below the spitter and their top above the ground
				// line.
				if (player.centerY() > mBounds.bottom() &&
					player.top() < mGroundY) {
					if (Math.abs(player.centerX() - mBounds.centerX()) < 40) {
						mState = State.OPENING;
						mFrame = 0;
						mFrameTimer = 0;
					}
				}
			}
		} else if (mState == State.OPENING) {
			// It takes 45 ticks to reach frame 9.
			mFrameTimer = (mFrameTimer + 1) % 5;
			if (mFrameTimer == 0) {
				++mFrame;
			}
		
			// Frame 9 is dropped to 8 in the same tick, so it is never drawn. The spawn only
			// counts if addEnemy accepts the drip.
			if (mFrame == 9) {
				FireDrip fireDrip = new FireDrip(mGameScreen, 
						mBounds.centerX(), mBounds.bottom() - 4);
				fireDrip.setConnectedEnemy(this);
				if (mGameScreen.addEnemy(fireDrip)) {
					++mSpawns;
				}
				mFrame = 8;
				mState = State.CLOSING;
				Screen.playSoundAtX(mShootSound, 
						(int) mGameScreen.getTilemap().toScreenX(
						mBounds.centerX()), 0.3f);
			}
		} else if (mState == State.CLOSING) {
			// Closing from 8 to 0 takes 80 ticks, after which it waits again.
			mFrameTimer = (mFrameTimer + 1) % 10;
			if (mFrameTimer == 0) {
				--mFrame;
			}
			
			if (mFrame == 0) {
				mState = State.WAITING;
			}
		}
		
		// The box grows downward with the opening: 9 pixels at frame 0, up to 16 at frame 4 and
		// beyond.
		switch (mFrame) {
		case 0 : mBounds.mHeight = 9; break;
		case 1 : mBounds.mHeight = 12; break;
		case 2 : mBounds.mHeight = 14; break;
		case 3 : mBounds.mHeight = 15; break;
		default : mBounds.mHeight = 16; break;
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
					(int) mBounds.mY, mFrame + (mHitTimer > 0 ? 9 : 0));
		}
	}

}
